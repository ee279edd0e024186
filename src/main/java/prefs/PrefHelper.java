/*
 * Forwards primitive reads and writes on a named prefs file to SharedPrefStore, with put mapped to
 * set.
 */
package prefs;

import sharedpref.SharedPrefStore;

/**
 * Prefs by (key, value, file name); a thin front of {@link SharedPrefStore}.
 */
public final class PrefHelper {

    private PrefHelper() {
    }

    /**
     * The primitive default boxes to a non-null value, so the store's null-default fallback never
     * applies here.
     */
    public static boolean getBoolean(String key, boolean def, String fileName) {
        return SharedPrefStore.getBoolean(key, def, fileName);
    }

    public static int getInt(String key, int def, String fileName) {
        return SharedPrefStore.getInt(key, def, fileName);
    }

    /**
     * Values boxed here are never null, so these puts always write and never remove the key.
     */
    public static void putBoolean(String key, boolean value, String fileName) {
        SharedPrefStore.setBoolean(key, value, fileName);
    }

    public static void putInt(String key, int value, String fileName) {
        SharedPrefStore.setInt(key, value, fileName);
    }

    public static void putLong(String key, long value, String fileName) {
        SharedPrefStore.setLong(key, value, fileName);
    }
}
