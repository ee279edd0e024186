package com.talrobex.dualspaceprox.updatemgr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talrobex.dualspaceprox.network.ApiRequest;
import com.talrobex.dualspaceprox.network.NetworkManager;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import sharedpref.SharedPrefStore;

/**
 * Self update: asks the API server (checkUpdate) for the latest version and keeps the answer in
 * prefs, compares it with this app's version, and holds the settings red-dot state. Also marks
 * the clones of a host app that changed for re-install ({@link CloneUpdateManager}).
 */
public final class UpdateHelper {
    private static final String TAG = "UpdateHelper";
    private static final String FILE = "update_prefs";

    private UpdateHelper() {
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        PackageInfo pi = ownPackage();
        return pi != null ? pi.versionCode : 0;
    }

    public static String getAppVersionName() {
        PackageInfo pi = ownPackage();
        return pi != null && pi.versionName != null ? pi.versionName : "";
    }

    private static PackageInfo ownPackage() {
        Context context = ContextHolder.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Asks the server for the latest version; the answer replaces the stored info. */
    public static void checkUpdate() {
        NetworkManager.getInstance().send(new ApiRequest() {
            @Override
            public boolean onResult(boolean success, JSONObject json) {
                if (!success) {
                    Logger.w(TAG, "update check failed: " + json);
                    return false;
                }
                UpdateInfo info = UpdateInfo.fromJson(json.optJSONObject("data"));
                SharedPrefStore.setString("latest_info", info == null ? null : info.toJson().toString(), FILE);
                return true;
            }

            @Override
            public String getMethodName() {
                return "checkUpdate";
            }

            @Override
            public JSONObject buildPayload() {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("packageName", ContextHolder.getContext().getPackageName())
                            .put("versionCode", getAppVersionCode()).put("versionName", getAppVersionName());
                } catch (JSONException e) {
                    Logger.error(TAG, e);
                }
                return payload;
            }
        });
    }

    /** The latest version the server announced, or null when none is known. */
    public static UpdateInfo getLatestInfo() {
        String stored = SharedPrefStore.getString("latest_info", null, FILE);
        try {
            return stored == null ? null : UpdateInfo.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Same as {@link #getLatestInfo()}. */
    public static UpdateInfo getUpdateInfo() {
        return getLatestInfo();
    }

    /**
     * The info names a newer version than this app's; with includeOptional false only a forced
     * one counts.
     */
    public static boolean isUpdateAvailable(UpdateInfo info, boolean includeOptional) {
        return info != null && info.versionCode > getAppVersionCode() && (includeOptional || info.force);
    }

    /** The red dot was dismissed for the latest announced version. */
    public static boolean isRedDotDismissed() {
        UpdateInfo info = getLatestInfo();
        return info != null && SharedPrefStore.getInt("red_dot_dismissed", 0, FILE) == info.versionCode;
    }

    public static void setRedDotDismissed(boolean dismissed) {
        UpdateInfo info = getLatestInfo();
        SharedPrefStore.setInt("red_dot_dismissed", dismissed && info != null ? info.versionCode : 0, FILE);
    }

    /** The host app pkg was installed or updated: its clones with an older APK wait for re-install. */
    public static void refreshPackage(String pkg) {
        if (pkg != null) {
            CloneUpdateManager.getInstance().refresh(pkg);
        }
    }
}
