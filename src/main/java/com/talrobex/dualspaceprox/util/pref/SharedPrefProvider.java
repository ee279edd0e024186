/*
 * Forwards typed shared-preference reads and writes through a ContentProvider, so the actual store
 * access happens in whichever process hosts the provider. Static getters pack a type code, key,
 * default value and file name into ContentValues and call insert. The provider's insert reads the
 * value from SharedPrefStore and returns it as the last path segment of a Uri built on contentUri,
 * which the getter strips with uriPrefixLength and parses back. Static setters pack the same
 * fields and call update, which writes through SharedPrefStore. The column names and type codes
 * are the contract between both sides.
 */
package com.talrobex.dualspaceprox.util.pref;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.talrobex.dualspaceprox.application.SuperBoostApplication;

import sharedpref.SharedPrefStore;

/**
 * 通过ContentProvider转发sp的读写操作
 */

public class SharedPrefProvider extends ContentProvider {

    /**
     * Authority is the application package name plus ".main.SharedPrefProvider". It is evaluated
     * when the class loads, so the application context must already be available the first time
     * this class is touched.
     */
    public static final Uri contentUri = Uri.parse("content://" + SuperBoostApplication.getAppContext().getPackageName() + ".main.SharedPrefProvider");

    /**
     * The +1 skips the "/" that insert places between contentUri and the value. For example, if
     * contentUri's string is 45 characters, the value starts at index 46.
     */
    private static final int uriPrefixLength = contentUri.toString().length() + 1;

    /**
     * Keys inside ContentValues; the static helpers write them and insert/update read them back,
     * so a rename must happen on both sides.
     */
    private static String columnType = "type";
    private static String columnKey = "key";
    private static String columnValue = "value";
    private static String columnFileName = "file_name";

    /**
     * The type code picks which typed SharedPrefStore call insert and update make. A code outside
     * 1..5 matches no branch in either method.
     */
    private static final int typeBoolean = 1;
    private static final int typeInt = 2;
    private static final int typeLong = 3;
    private static final int typeString = 4;
    private static final int typeFloat = 5;


    /**
     * Reads through insert rather than query, because the reply value can be carried back inside
     * the returned Uri.
     */
    public static boolean getBoolean(String key, boolean defaultValue, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeBoolean);
        contentValues.put(columnKey, key);
        // The default travels to the provider so it can be handed to the store as the fallback,
        // and it is returned locally if the call fails.
        contentValues.put(columnValue, defaultValue);
        contentValues.put(columnFileName, fileName);

        Uri uri = null;
        try {
            uri = getResolver().insert(contentUri, contentValues);
        } catch (Throwable e) {
            return defaultValue;
        }
        // Boolean.valueOf yields true only for "true" in any letter case; any other suffix,
        // including an empty one, gives false.
        return  (uri == null) ? defaultValue : Boolean.valueOf(uri.toString().substring(uriPrefixLength));
    }

    private static ContentResolver getResolver() {
        return SuperBoostApplication.getAppContext().getContentResolver();
    }

    /**
     * Same insert round trip as getBoolean, but it checks the reply before parsing so an empty
     * suffix returns the default instead of reaching Float.valueOf.
     */
    public static float getFloat(String key, float defaultValue, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeFloat);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, defaultValue);
        contentValues.put(columnFileName, fileName);

        Uri uri = null;
        try {
            uri = getResolver().insert(contentUri, contentValues);
        } catch (Exception e) {
            return defaultValue;
        }
        if (uri == null) {
            return defaultValue;
        }
        String stringFloat = uri.toString();
        if (TextUtils.isEmpty(stringFloat)) {
            return defaultValue;
        }
        // A reply no longer than the prefix carries no value. This is what insert produces for an
        // unrecognised type code: contentUri + "/" with nothing after it.
        if (stringFloat.length() <= uriPrefixLength) {
            return defaultValue;
        }
        // Parses the text the provider made by string concatenation, e.g. "0.5" becomes 0.5f.
        return Float.valueOf(uri.toString().substring(uriPrefixLength));
    }

    public static int getInt(String key, int defaultValue, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeInt);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, defaultValue);
        contentValues.put(columnFileName, fileName);

        Uri uri = null;
        try {
            uri = getResolver().insert(contentUri, contentValues);
        } catch (Exception e) {
            return defaultValue;
        }
        // For example, a reply of contentUri + "/42" gives 42.
        return (uri == null) ? defaultValue : Integer.valueOf(uri.toString().substring(uriPrefixLength));
    }

    /**
     * Mirrors getFloat: the default is returned on resolver failure, a null Uri, or an empty
     * suffix.
     */
    public static long getLong(String key, long defaultValue, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeLong);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, defaultValue);
        contentValues.put(columnFileName, fileName);
        Uri uri = null;
        try {
            uri = getResolver().insert(contentUri, contentValues);
        } catch (Exception e) {
            return defaultValue;
        }
        if (uri == null) {
            return defaultValue;
        }
        String stringLong = uri.toString();
        if (TextUtils.isEmpty(stringLong)) {
            return defaultValue;
        }
        if (stringLong.length() <= uriPrefixLength) {
            return defaultValue;
        }
        return Long.valueOf(uri.toString().substring(uriPrefixLength));
    }

    public static String getString(String key, String defaultValue, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeString);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, defaultValue);
        contentValues.put(columnFileName, fileName);

        Uri uri = null;
        try {
            if (getResolver() == null) {
                return defaultValue;
            }
            uri = getResolver().insert(contentUri, contentValues);
        } catch (Exception e) {
            return defaultValue;
        }
        // Everything after the prefix is the value, including any further "/" characters. A null
        // Uri, which insert returns for a null stored string, gives the caller's default.
        return uri == null ? defaultValue : uri.toString().substring(uriPrefixLength);
    }

    /**
     * Writes go through update.
     * Failures are only printed, so the caller never learns whether the write happened.
     */
    public static void setBoolean(String key, boolean value, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeBoolean);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, value);
        contentValues.put(columnFileName, fileName);
        try {
            getResolver().update(contentUri, contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update path as setBoolean; the provider reads the value back with getAsFloat.
     */
    public static void setFloat(String key, float value, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeFloat);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, value);
        contentValues.put(columnFileName, fileName);
        try {
            getResolver().update(contentUri, contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update path as setBoolean; the provider reads the value back with getAsInteger.
     */
    public static void setInt(String key, int value, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeInt);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, value);
        contentValues.put(columnFileName, fileName);
        try {
            getResolver().update(contentUri, contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update path as setBoolean; the provider reads the value back with getAsLong.
     */
    public static void setLong(String key, long value, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeLong);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, value);
        contentValues.put(columnFileName, fileName);
        try {
            getResolver().update(contentUri, contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update path as setBoolean; the value is passed as-is, including null, to
     * SharedPrefStore.setString.
     */
    public static void setString(String key, String value, String fileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnType, typeString);
        contentValues.put(columnKey, key);
        contentValues.put(columnValue, value);
        contentValues.put(columnFileName, fileName);
        try {
            getResolver().update(contentUri, contentValues, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreate() {
        // The provider holds no state of its own; every call goes straight to SharedPrefStore.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Reads travel through insert, so query returns no cursor.
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Unboxing assumes the type column is present, which every static getter sets.
        int type = contentValues.getAsInteger(columnType);
        // Starts empty, so an unknown type code yields contentUri + "/" with an empty value.
        String result = "";
        if (type == typeBoolean) {
            // String concatenation turns the boolean into "true" or "false", which getBoolean
            // parses back.
            result += SharedPrefStore.getBoolean(contentValues.getAsString(columnKey), contentValues.getAsBoolean(columnValue), contentValues.getAsString(columnFileName));
        } else if (type == typeString) {
            String value = SharedPrefStore.getString(contentValues.getAsString(columnKey), contentValues.getAsString(columnValue), contentValues.getAsString(columnFileName));
            if (value == null) {
                // no Uri, so the reader gets its default (null) back instead of the text "null"
                return null;
            }
            result += value;
        } else if (type == typeInt) {
            result += SharedPrefStore.getInt(contentValues.getAsString(columnKey), contentValues.getAsInteger(columnValue), contentValues.getAsString(columnFileName));
        } else if (type == typeLong) {
            result += SharedPrefStore.getLong(contentValues.getAsString(columnKey), contentValues.getAsLong(columnValue), contentValues.getAsString(columnFileName));
        } else if (type == typeFloat) {
            result += SharedPrefStore.getFloat(contentValues.getAsString(columnKey), contentValues.getAsFloat(columnValue), contentValues.getAsString(columnFileName));
        }
        // For example, an int 7 becomes contentUri + "/7". The getter removes the first
        // uriPrefixLength characters to recover "7".
        return Uri.parse(contentUri.toString() + "/" + result);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Dispatches on the same type codes as insert and writes the value under the given key and
        // file name.
        int type = contentValues.getAsInteger(columnType);
        if (type == typeBoolean) {
            SharedPrefStore.setBoolean(contentValues.getAsString(columnKey), contentValues.getAsBoolean(columnValue), contentValues.getAsString(columnFileName));
        } else if (type == typeString) {
            SharedPrefStore.setString(contentValues.getAsString(columnKey), contentValues.getAsString(columnValue), contentValues.getAsString(columnFileName));
        } else if (type == typeInt) {
            SharedPrefStore.setInt(contentValues.getAsString(columnKey), contentValues.getAsInteger(columnValue), contentValues.getAsString(columnFileName));
        } else if (type == typeLong) {
            SharedPrefStore.setLong(contentValues.getAsString(columnKey), contentValues.getAsLong(columnValue), contentValues.getAsString(columnFileName));
        } else if (type == typeFloat) {
            SharedPrefStore.setFloat(contentValues.getAsString(columnKey), contentValues.getAsFloat(columnValue), contentValues.getAsString(columnFileName));
        }
        // Reports one row for every call, whatever the type code.
        return 1;
    }


}
