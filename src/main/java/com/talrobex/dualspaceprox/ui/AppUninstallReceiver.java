/*
 * Reacts to package install and removal broadcasts from both Android and the virtual engine, and
 * keeps InstalledAppManager, AppSourceManager and update state in step. An engine removal drops
 * the cloned app once the engine no longer has it installed for that user. An engine install is
 * logged and, for copy-mode installs that pass the source checks, the app is added to the clone
 * list. A system removal either tells AppSourceManager (copy mode) or uninstalls the package from
 * the virtual space; a system install refreshes update data and notifies InstalledAppManager.
 * System replace-installs skip the first branch chain and go to a trailing block that refreshes
 * clone update info.
 */
package com.talrobex.dualspaceprox.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.ipc.VPackageManager;
import com.elrozo.virtual.server.pm.PackageSetting;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.AppSourceManager;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.updatemgr.CloneUpdateManager;
import com.talrobex.dualspaceprox.util.keylog.KeyLogger;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;
import com.talrobex.framework.utils.log.Logger;

/**
 * 监听系统应用卸载信息
 */
public class AppUninstallReceiver extends BroadcastReceiver {
    private static final String TAG = "AppUninstallReceiver";
    public static final int INVALID_USER_ID = -1;

    private int getUserId(Intent intent) {
        // Returns -1 when the extras lack "user.id". When the key exists, its int value is
        // returned, or 0 if that value is not an int.
        int userId = INVALID_USER_ID;
        BaseBundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("user.id")) {
            userId = bundle.getInt("user.id", 0);
        }
        return userId;
    }

    /**
     * Registers a receiver for the system's package added/removed events and the engine's two
     * package actions; the main process calls it once at start.
     */
    public static void register(Context context) {
        AppUninstallReceiver receiver = new AppUninstallReceiver();
        IntentFilter system = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        system.addAction(Intent.ACTION_PACKAGE_REMOVED);
        system.addDataScheme("package");
        IntentFilter engine = new IntentFilter(VirtualCore.ACTION_PACKAGE_ADDED);
        engine.addAction(VirtualCore.ACTION_PACKAGE_REMOVED);
        engine.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, runtime-registered receivers must declare whether they are
            // exported. System package broadcasts need EXPORTED to arrive, while the engine
            // actions are registered NOT_EXPORTED so other apps cannot deliver them.
            context.registerReceiver(receiver, system, Context.RECEIVER_EXPORTED);
            context.registerReceiver(receiver, engine, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, system);
            context.registerReceiver(receiver, engine);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 安装或者卸载之后广播通知
        boolean isReplaceInstall = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (intent.getAction().equals(VirtualCore.ACTION_PACKAGE_REMOVED)) {
            Logger.log(TAG, "packageName ACTION_PACKAGE_REMOVED");
            // The engine branches read the package name from the URI authority, while the system
            // branches use the scheme-specific part.
            String packageName = intent.getData().getAuthority();
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            int userId = getUserId(intent);
            BaseBundle bundle = intent.getExtras();
            int installMode = -1;
            if(bundle != null){
                installMode = bundle.getInt("apk.install.mode", -1);
            }
            Logger.log(TAG, "va remove packageName="+packageName + " model="+installMode);
            KeyLogger.log("vapp uninstall", packageName, userId, 0);

            // The clone record is removed only once the engine reports the package gone for that
            // user; userId is -1 when the extras lack it.
            if(!VirtualCore.get().isAppInstalledAsUser(userId, packageName)) {
                //如果没有 为0则删除
                InstalledAppManager.getInstance().removeClonedApp(packageName, userId,false);
            }

        } else if (VirtualCore.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getData().getAuthority();
            Logger.log(TAG, "va install packageName="+packageName);
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            // 安装回调
            boolean isUpdate = (boolean) intent.getExtras().get("apk.install.update");
            int userId = getUserId(intent);
            Integer versionCode = (Integer) intent.getExtras().get("apk.install.old_versioncode");
            if(isUpdate){
                //虚拟应用更新
                KeyLogger.log("vapp update", packageName, userId, versionCode);
            }else {
                KeyLogger.log("vapp install", packageName, userId, versionCode);
            }

            PackageInfo packageInfo = VPackageManager.get().getPackageInfo(packageName, 0, 0);
            PackageSetting ps = VirtualCore.get().getPackageSetting(packageName);
            userId = getUserId(intent);
            // Only copy-mode installs are reported and listed; other install modes are just logged
            // above.
            if (ps != null && ps.installMode == VirtualCore.MODE_COPY_APK) {
                StaticsReporter2.getInstance().report("install_googleplay", packageName, false);
                // && binds tighter than ||, so this passes when the package info is non-null and
                // either isLegal or isLegalCopy accepts it.
                if (packageInfo != null && AppSourceManager.getInstance().isLegal(packageInfo)
                        || (packageInfo != null && AppSourceManager.getInstance().isLegalCopy(packageInfo, ps.installMode))) {
                    AppItemModel appItemModel = InstalledAppManager.getInstance().getAppItem(packageName);
                    // With userId -1, the item keeps whatever user id getAppItem gave it.
                    if (userId != INVALID_USER_ID) appItemModel.setUserId(userId);
                    InstalledAppManager.getInstance().addClonedApp(appItemModel);
                } else {
                    Logger.trace(TAG, "packageName=" + packageName + " is not Legal");
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !isReplaceInstall) {
            //卸载包
            String packageName = intent.getData().getSchemeSpecificPart();
            if (InstalledAppManager.isIgnoredPackage(packageName)) {
                return;
            }

            //判断是否copy apk
            PackageSetting ps = VirtualCore.get().getPackageSetting(packageName);
            // For a copy-mode package, the clone is kept in the virtual space and only
            // AppSourceManager is told the host copy is gone.
            if (ps != null && ps.installMode == VirtualCore.MODE_COPY_APK) {
                Logger.log(TAG, "是copy apk不去卸载");
                AppSourceManager.getInstance().onCopyApkRemoved(packageName);
            } else {
                //应用包移除的时候，从虚拟空间卸载应用包
                VirtualAppManager.getInstance().uninstall(packageName);
                InstalledAppManager.getInstance().onPackageRemoved(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                && !isReplaceInstall) {
            String packageName = intent.getData().getSchemeSpecificPart();
            // The refresh runs before the ignore check, so ignored packages still get their update
            // data refreshed.
            UpdateHelper.refreshPackage(packageName);

            if (InstalledAppManager.isIgnoredPackage(packageName)) {
                return;
            }

            InstalledAppManager.getInstance().onPackageAdded(packageName);
        }


        // This is a separate if, not part of the chain above, and it runs only for system
        // replace-installs.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                && isReplaceInstall) {
            String packageName = intent.getData().getSchemeSpecificPart();
            // 更新虚拟更新列表中的版本信息
            //刷新虚拟机系统安装列表
            if (!TextUtils.isEmpty(packageName)
                    && VirtualAppManager.getInstance().isInstalled(packageName)) {//更新的是虚拟应用
                if (CloneUpdateManager.getInstance().needsRefresh()) {
                    CloneUpdateManager.getInstance().refresh();
                }
            }

            //虚拟应用更新后  统计虚拟应用列表
            try {
                String pkgName = intent.getData().getSchemeSpecificPart();
                UpdateHelper.refreshPackage(pkgName);
                if (InstalledAppManager.isIgnoredPackage(pkgName)) {
                    // This return, inside the try, only skips the kill step below.
                    return;
                }

                if ("com.whatsapp".equals(pkgName)) {
                    //判断是否copy apk
                    PackageSetting ps = VirtualCore.get().getPackageSetting(pkgName);
                    if (ps != null && ps.installMode == VirtualCore.MODE_COPY_APK) {
                        // For the one hard-coded package, a copy-mode clone is killed after its
                        // host copy is replaced.
                        VirtualCore.get().killApp(pkgName, -1);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
