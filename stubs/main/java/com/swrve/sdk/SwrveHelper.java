// Stand-in for the Swrve SDK (not Swrve's code): the one helper the project uses.
package com.swrve.sdk;

public final class SwrveHelper {
    private SwrveHelper() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
