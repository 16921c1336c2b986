// Stand-in for Fabric (not Fabric's code): with() starts the given kits once per process; a kit
// of a class already started is kept, as the real Fabric initializes only once.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Fabric {
    private static final Map<Class<?>, Kit> kits = new HashMap<>();

    public static synchronized void with(Context context, Kit... started) {
        for (Kit kit : started) {
            if (!kits.containsKey(kit.getClass())) {
                kits.put(kit.getClass(), kit);
            }
        }
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }

    /** For tests: forgets the started kits. */
    public static synchronized void reset() {
        kits.clear();
    }
}
