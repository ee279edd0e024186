/*
 * Opens the named preferences file in private mode on each call and reads or writes one key.
 * Getters turn a null boxed default into false, 0 or 0f before the lookup. Setters for boxed types
 * remove the key when the value is null, and otherwise save it with apply.
 */
package sharedpref;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrobex.framework.utils.ContextHolder;

/**
 * SharedPreferences by file name, over ContextHolder's context. Values may arrive boxed (from
 * ContentValues): a null default reads as false/0/null, and a null value removes the key.
 */
public final class SharedPrefStore {

    private SharedPrefStore() {
    }

    /**
     * No handle is cached; every getter and setter goes through here.
     */
    private static SharedPreferences prefs(String fileName) {
        return ContextHolder.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, Boolean def, String fileName) {
        // The null check runs first, so a null default gives false instead of a
        // NullPointerException from unboxing.
        return prefs(fileName).getBoolean(key, def != null && def);
    }

    public static String getString(String key, String def, String fileName) {
        return prefs(fileName).getString(key, def);
    }

    public static int getInt(String key, Integer def, String fileName) {
        // A missing key with a null default returns 0; with default 5 it returns 5.
        return prefs(fileName).getInt(key, def == null ? 0 : def);
    }

    public static long getLong(String key, Long def, String fileName) {
        return prefs(fileName).getLong(key, def == null ? 0L : def);
    }

    public static float getFloat(String key, Float def, String fileName) {
        return prefs(fileName).getFloat(key, def == null ? 0f : def);
    }

    public static void setBoolean(String key, Boolean value, String fileName) {
        if (value == null) {
            remove(key, fileName);
        } else {
            // apply updates the in-memory values at once and writes to disk in the background,
            // without reporting failure.
            prefs(fileName).edit().putBoolean(key, value).apply();
        }
    }

    /**
     * There is no null branch here: SharedPreferences treats putString with null as removing the
     * key.
     */
    public static void setString(String key, String value, String fileName) {
        prefs(fileName).edit().putString(key, value).apply();
    }

    public static void setInt(String key, Integer value, String fileName) {
        if (value == null) {
            remove(key, fileName);
        } else {
            prefs(fileName).edit().putInt(key, value).apply();
        }
    }

    public static void setLong(String key, Long value, String fileName) {
        if (value == null) {
            remove(key, fileName);
        } else {
            prefs(fileName).edit().putLong(key, value).apply();
        }
    }

    public static void setFloat(String key, Float value, String fileName) {
        if (value == null) {
            remove(key, fileName);
        } else {
            prefs(fileName).edit().putFloat(key, value).apply();
        }
    }

    private static void remove(String key, String fileName) {
        prefs(fileName).edit().remove(key).apply();
    }
}
