package com.talrobex.dualspaceprox.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.talrobex.dualspaceprox.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import permissionutil.PermissionHelper;
import sharedpref.SharedPrefStore;

/**
 * The runtime permissions the app needs and the rules over a result map (permission to 0
 * granted, -1 denied, -2 denied with "don't ask again").
 */
public final class PermissionUtils {

    static final int GRANTED = 0;
    public static final int DENIED_FOREVER = -2;

    private static final String PREF_FILE = "permission_prefs";
    private static final String KEY_DIALOG_SHOWN = "permission_dialog_shown";

    /**
     * Storage below Android 11 (from 11 on, all-files access replaces it). The notification
     * permission is asked by the splash screen on its own and is not required.
     */
    public static final List<String> permissionList;

    static {
        List<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        permissionList = Collections.unmodifiableList(list);
    }

    private PermissionUtils() {
    }

    public static boolean areAllGranted(String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String p : permissions) {
            if (!PermissionHelper.isGranted(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the system permission dialog may be raised directly: only once the app's own
     * explanation (tip dialog or guide) has been shown; until then that comes first.
     */
    public static boolean canRequestSystemDialog(String[] permissions) {
        return SharedPrefStore.getBoolean(KEY_DIALOG_SHOWN, false, PREF_FILE);
    }

    /** Records that the app's explanation was shown. */
    public static void markPermissionDialogShown() {
        SharedPrefStore.setBoolean(KEY_DIALOG_SHOWN, true, PREF_FILE);
    }

    /** True when any permission in the results is not granted. */
    public static boolean hasDenied(Map<String, Integer> results) {
        if (results != null) {
            for (Integer v : results.values()) {
                if (v == null || v != GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when a permission was denied for good, so only the settings page can grant it. */
    public static boolean shouldOpenSettings(Map<String, Integer> results) {
        if (results != null) {
            for (Integer v : results.values()) {
                if (v != null && v == DENIED_FOREVER) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rationale texts naming the denied permissions; the positive button opens settings if needed. */
    public static PermissionMessage buildMessage(Context context, Map<String, Integer> results) {
        List<String> names = new ArrayList<>();
        if (results != null) {
            for (Map.Entry<String, Integer> e : results.entrySet()) {
                String name = displayName(context, e.getKey());
                if (!Integer.valueOf(GRANTED).equals(e.getValue()) && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        boolean settings = shouldOpenSettings(results);
        PermissionMessage m = new PermissionMessage();
        m.message = context.getString(settings ? R.string.fw_permission_message_settings : R.string.fw_permission_message,
                context.getString(R.string.app_name), TextUtils.join(", ", names));
        m.negativeText = context.getString(R.string.cancel);
        m.positiveText = context.getString(settings ? R.string.settings : R.string.fw_permission_retry);
        return m;
    }

    private static String displayName(Context context, String permission) {
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return context.getString(R.string.fw_permission_storage);
        }
        return permission.substring(permission.lastIndexOf('.') + 1);
    }

    /** Whether notifications may be posted (a runtime permission from Android 13 on). */
    public static boolean isNotificationPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionHelper.isGranted(Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }
}
