/*
 * Holds one permission name string, laid out like Android's generated Manifest class.
 */
package com.talvitec.davinci;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talvitec.davinci.GoldenGoddessCasino.permission.C2D_MESSAGE";
    }
}
