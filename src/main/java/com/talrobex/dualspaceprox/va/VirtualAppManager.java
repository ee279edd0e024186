package com.talrobex.dualspaceprox.va;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.AppInfoManager;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import java.io.File;
import java.util.List;

import sharedpref.SharedPrefStore;

/**
 * The app's facade over the virtual-app engine: install (from the host's APK), restore, update,
 * launch and uninstall clones, the 32-bit plugin check and the speed-mode setting. Callbacks run on
 * the main thread. The host app's version at install time is kept per package, so an update of the
 * host app shows as an update of its clones.
 */
public class VirtualAppManager {
    private static final String TAG = "VirtualAppManager";
    private static final String PREFS = "va_manager";
    private static final String KEY_SPEED_MODE = "speed_mode_on";
    private static final String KEY_VERSION_PREFIX = "installed_version_";

    /** Result of install, restore and launch. */
    public interface Callback {
        void onSuccess(AppItemModel model);

        void onFailed();
    }

    /** Result of {@link #installApp}. */
    public interface InstallCallback {
        void onInstalled(AppItemModel model);

        void onFailed();
    }

    private static VirtualAppManager instance;

    public static synchronized VirtualAppManager getInstance() {
        if (instance == null) {
            instance = new VirtualAppManager();
        }
        return instance;
    }

    private VirtualAppManager() {
    }

    /** Brings up the engine in every process (called from Application.attachBaseContext). */
    public void attach(Context base) {
        VirtualCore.get().startup(base);
    }

    /** Main/service-process init: the engine is up since {@link #attach}; logs the speed mode. */
    public void init() {
        Logger.log(TAG, "init, speed mode " + (isSpeedModeOff() ? "off" : "on"));
    }

    /** Installs the model's host APK for model.userId in the background. */
    public void install(final AppItemModel model, final boolean isUpdate, final Callback callback) {
        ThreadUtils.runInBackground(() -> {
            if (isUpdate) {
                prepareUpdate(model.pkgName);
            }
            deliver(installNow(model), callback);
        });
    }

    /** Puts a listed clone that the engine lost back into the engine. */
    public void restore(AppItemModel model, Callback callback) {
        install(model, false, callback);
    }

    /**
     * Installs on the calling thread: the host's installed APK (the model's source dir, else the
     * host's current one). Returns the installed model (a copy with installed set), or null.
     */
    public AppItemModel installNow(AppItemModel model) {
        PackageInfo host = AppInfoManager.getHostPackage(model.pkgName);
        String apk = model.getSourceDir();
        if (host != null && (apk == null || !new File(apk).exists())) {
            apk = host.applicationInfo.sourceDir;
        }
        if (!VirtualCore.get().installPackage(model.pkgName, apk, model.userId, VirtualCore.MODE_HOST_APK)) {
            Logger.w(TAG, "install failed " + model.pkgName + " user " + model.userId);
            return null;
        }
        recordVersion(model.pkgName, host);
        AppItemModel installed = new AppItemModel(model);
        installed.installed = true;
        return installed;
    }

    /**
     * Installs an APK file. A host app's own APK is used in place (its clones of every user are
     * updated); any other APK is copied into the engine for user 0.
     */
    public void installApk(final String apkPath, final boolean isUpdate, final Callback callback) {
        ThreadUtils.runInBackground(() -> deliver(installFile(apkPath), callback));
    }

    /** {@link #installApk} with the other callback shape. */
    public void installApp(String apkPath, boolean isUpdate, final InstallCallback callback) {
        installApk(apkPath, isUpdate, new Callback() {
            @Override
            public void onSuccess(AppItemModel model) {
                callback.onInstalled(model);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    private AppItemModel installFile(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return null;
        }
        PackageInfo host = hostPackageAt(apkPath);
        PackageInfo info = host;
        if (info == null) {
            info = context().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        }
        if (info == null) {
            Logger.w(TAG, "not an apk: " + apkPath);
            return null;
        }
        int mode = host != null ? VirtualCore.MODE_HOST_APK : VirtualCore.MODE_COPY_APK;
        int[] users = VirtualCore.get().getInstalledUsers(info.packageName);
        if (users.length == 0) {
            users = new int[]{0};
        }
        for (int userId : users) {
            if (!VirtualCore.get().installPackage(info.packageName, apkPath, userId, mode)) {
                return null;
            }
        }
        recordVersion(info.packageName, info);
        if (info.applicationInfo == null) {
            info.applicationInfo = new ApplicationInfo();
        }
        info.applicationInfo.sourceDir = apkPath;
        return new AppItemModel(info, true, users[0]);
    }

    /** Starts the clone; the callback (may be null) gets the result on the main thread. */
    public void launch(String pkg, int userId, final Callback callback) {
        boolean ok = VirtualCore.get().launchApp(pkg, userId);
        if (!ok) {
            Logger.w(TAG, "launch failed " + pkg + " user " + userId);
        }
        AppItemModel model = null;
        if (ok) {
            model = new AppItemModel();
            model.pkgName = pkg;
            model.userId = userId;
            model.installed = true;
        }
        deliver(model, callback);
    }

    /** Same as {@link #launch}. */
    public void launchApp(String pkg, int userId, Callback callback) {
        launch(pkg, userId, callback);
    }

    /** Removes the package from the engine for every user. */
    public void uninstall(String pkg) {
        VirtualCore.get().uninstallPackage(pkg);
        SharedPrefStore.setString(KEY_VERSION_PREFIX + pkg, null, PREFS);
    }

    /** Removes one clone (package + user) from the engine. */
    public void uninstall(String pkg, int userId) {
        VirtualCore.get().uninstallPackageAsUser(pkg, userId);
        if (!VirtualCore.get().isAppInstalled(pkg)) {
            SharedPrefStore.setString(KEY_VERSION_PREFIX + pkg, null, PREFS);
        }
    }

    public boolean isInstalled(String pkg) {
        return VirtualCore.get().isAppInstalled(pkg);
    }

    /** Installed for that user, launchable and not waiting for the 32-bit plugin. */
    public boolean canLaunchDirectly(String pkg, int userId) {
        return VirtualCore.get().isAppInstalledAsUser(userId, pkg)
                && !needs32BitPlugin(pkg)
                && context().getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    public boolean needs32BitPlugin(String pkg) {
        return VirtualCore.get().needs32BitPlugin(pkg);
    }

    public boolean requires32BitPlugin(String pkg) {
        return needs32BitPlugin(pkg);
    }

    /**
     * The clone is installed for that user and the host app is newer (version code or update
     * time) than when the clone was installed.
     */
    public boolean hasUpdate(String pkg, int userId) {
        if (!VirtualCore.get().isAppInstalledAsUser(userId, pkg)) {
            return false;
        }
        PackageInfo host = AppInfoManager.getHostPackage(pkg);
        String recorded = SharedPrefStore.getString(KEY_VERSION_PREFIX + pkg, null, PREFS);
        if (host == null || recorded == null) {
            return false;
        }
        String[] parts = recorded.split(":");
        try {
            return host.versionCode > Integer.parseInt(parts[0])
                    || host.lastUpdateTime > Long.parseLong(parts[1]);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean needsReinstall(String pkg, int userId) {
        return hasUpdate(pkg, userId);
    }

    /** Stops the clone's running processes before its APK is replaced. */
    public void prepareUpdate(String pkg) {
        VirtualCore.get().killApp(pkg, -1);
    }

    public boolean isSpeedModeOff() {
        return !SharedPrefStore.getBoolean(KEY_SPEED_MODE, false, PREFS);
    }

    /** Stores the setting; the caller then has the engine apply it (VirtualCore.applySpeedMode). */
    public void setSpeedMode(boolean on) {
        SharedPrefStore.setBoolean(KEY_SPEED_MODE, on, PREFS);
    }

    private void recordVersion(String pkg, PackageInfo info) {
        if (info != null) {
            SharedPrefStore.setString(KEY_VERSION_PREFIX + pkg,
                    info.versionCode + ":" + info.lastUpdateTime, PREFS);
        }
    }

    private static void deliver(final AppItemModel model, final Callback callback) {
        if (callback == null) {
            return;
        }
        ThreadUtils.runOnMainThread(() -> {
            if (model != null) {
                callback.onSuccess(model);
            } else {
                callback.onFailed();
            }
        });
    }

    private static Context context() {
        return ContextHolder.getContext();
    }

    /** The host package whose installed APK is at that path, or null. */
    private static PackageInfo hostPackageAt(String apkPath) {
        List<PackageInfo> all = context().getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : all) {
            if (info.applicationInfo != null && apkPath.equals(info.applicationInfo.sourceDir)) {
                return info;
            }
        }
        return null;
    }
}
