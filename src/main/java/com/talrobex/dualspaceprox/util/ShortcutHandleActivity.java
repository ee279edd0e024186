/*
 * Handles a shortcut launch of an app inside the virtual space, deciding whether to start it or
 * send the user back to MainActivity. onCreate builds the AppLauncher dialog and starts the
 * permission check, and proceedAfterPermissions then runs init, which reads the user id and target
 * URI from the shortcut intent. init branches four ways: a 32-bit plugin install prompt, a
 * disabled-app redirect, a return to MainActivity, or a launch through the guide dialog or loading
 * dialog. launchApp then waits for an update, reinstalls the app, or launches it at once on a
 * worker thread. The static selfUpdateEnabled and vipExpired flags are set in init and copied by
 * returnToMain into the intent for MainActivity.
 */
package com.talrobex.dualspaceprox.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.env.VirtualRuntime;
import com.elrozo.virtual.client.ipc.VActivityManager;
import com.elrozo.virtual.client.stub.Plugin32;
import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ads.AdMgr;
import com.talrobex.dualspaceprox.base.BasePermissionActivity;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.network.NetworkHelper;
import com.talrobex.dualspaceprox.payinapp.PayManager;
import com.talrobex.dualspaceprox.pkgmgr.AppInfoManager;
import com.talrobex.dualspaceprox.pkgmgr.AppSettings;
import com.talrobex.dualspaceprox.ui.dialog.PluginInstallDialog;
import com.talrobex.dualspaceprox.updatemgr.SelfUpdateChecker;
import com.talrobex.dualspaceprox.updatemgr.UpdateManager;
import com.talrobex.dualspaceprox.util.statics.StatisticsManager;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.LogUtil;

import java.net.URISyntaxException;

public class ShortcutHandleActivity extends BasePermissionActivity {
    /**
     * Static, so it is shared by every instance and keeps the value from the latest init until the
     * next one overwrites it; returnToMain reads it because that method is static too.
     */
    private static boolean selfUpdateEnabled = false;
    // 会员到期
    private static boolean vipExpired = false;

    /**
     * Stays empty if the package lookup in init fails; setupWindow then skips the shortcut layout,
     * and the start and update texts show the format with an empty name.
     */
    private String appLabel = "";
    private Drawable appIcon = null;

    /**
     * Created in onCreate before the permission check, so it normally exists by the time init
     * runs; when it is null, showLoading skips the dialog and launches directly.
     */
    private AppLauncher loadingDialog = null;
    private PluginInstallDialog installDialog = null;
    private LaunchGuideDialog launchGuideDialog = null;

    /**
     * Bridges AppLauncher back to this activity: a launch request goes to launchApp, a finish or a
     * permission denial ends the activity, and a cancel deliberately changes nothing.
     */
    private AppLauncher.Callback loadingListener = new AppLauncher.Callback() {
        @Override
        public boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
            return ShortcutHandleActivity.this.isPermissionPermanentlyDenied(activity, permission);
        }

        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onLaunch(AppItemModel info, String pkg) {
            launchApp(pkg);
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }

        @Override
        public void onCancel() {
            // do nothing
        }

        @Override
        public void onRequestPermissions(String[] permissions, String tag, String pkg, PermissionResultCallback callback) {
            // Each requested permission is logged as its own statistics event with the package
            // before the tagged request is made; a null or empty array logs nothing but is still
            // passed on.
            if (permissions != null && permissions.length > 0) {
                for (String permission : permissions) {
                    String[] args = {permission, pkg};
                    StatisticsManager.getInstance().recordEventWithParams("VAPP_PERMISSION", "request", args);
                }
            }
            requestPermissionsWithTag(permissions, tag, callback);
        }

        @Override
        public void onShow() {
            // do nothing
        }

        @Override
        public void onComplete() {
            // do nothing
        }
    };

    /**
     * Guards the update callbacks, which can arrive after the activity has started finishing or
     * been destroyed.
     */
    private boolean isStateValid() {
        return !(isFinishing() || isDestroyed() || isActivityDestroyed());
    }

    private void init() {
        Intent shortcut = getIntent();
        if (shortcut == null) {
            finish();
            return;
        }

        // Falls back to user 0 when the shortcut carries no user id.
        int userId = shortcut.getIntExtra("_VA_|_user_id_", 0);
        String splash = shortcut.getStringExtra("_VA_|_splash_");
        String uri = shortcut.getStringExtra("_VA_|_uri_");

        if (splash != null) {
            try {
                Intent.parseUri(splash, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        Intent intent = null;

        // A missing URI and an unparsable URI both leave intent null and end the activity below.
        if (uri != null) {
            try {
                intent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
                intent = null;
            }
        }

        if (intent == null) {
            finish();
            return;
        }

        final String pkg = intent.getPackage();
        StatisticsManager.getInstance().recordEvent("launch_shortcut", pkg, false);

        // remove the selector
        intent.setSelector(null);

        // Checked before the disabled and installed checks, so an app that needs the plugin always
        // gets the install prompt first.
        boolean needs32BitPlugin = VirtualAppManager.getInstance().requires32BitPlugin(pkg);

        // 获取app名称、应用图标
        PackageManager pm = getPackageManager();
        // If the package is not found on the device, the exception is caught here and the label
        // and icon keep their defaults.
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            if (appInfo != null) {
                appLabel = (String) appInfo.loadLabel(pm);
                appIcon = appInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 需要安装32位插件
        if (needs32BitPlugin) {
            // Returns without finishing; the install dialog's close, install and dismiss listeners
            // end the activity instead.
            showInstallDialog(appLabel, pkg);
            return;
        }

        // disabled app
        if (AppStateUtils.isDisabled(pkg)) {
            MainActivity.startDisableApp(pkg);
            finish();
            return;
        }

        // Both flags are refreshed here, before the launch decision, so returnToMain reports the
        // current state.
        selfUpdateEnabled = SelfUpdateChecker.isUpdateAvailable(SelfUpdateChecker.getLatestVersion());
        vipExpired = !(PayManager.getInstance().isVip() && !PayManager.getInstance().isVipExpired());

        // All five conditions must hold for a launch. For example, if the app is installed for
        // user 0 but vipExpired is true, the whole expression is false and the user is sent to
        // MainActivity with the expired flag set.
        boolean isInstalled = VirtualCore.get().isAppInstalledAsUser(userId, pkg)
                && !AppInfoManager.isRestricted(pkg)
                && !TextUtils.equals(pkg, AppSettings.getSelfPackage())
                && !selfUpdateEnabled
                && !vipExpired;

        if (isInstalled) {
            setupWindow();

            // The guide dialog is built once and reused; confirming it continues to the loading
            // dialog, and dismissing it ends the activity.
            if (LaunchGuideDialog.shouldShow(pkg)) {
                if (launchGuideDialog == null) {
                    launchGuideDialog = new LaunchGuideDialog();
                    launchGuideDialog.init(this, pkg, appIcon);
                    launchGuideDialog.setListener(new LaunchGuideDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            showLoading(appLabel, pkg, appIcon);
                        }

                        @Override
                        public void onDismiss() {
                            finish();
                        }
                    });
                }
                launchGuideDialog.show(pkg, appIcon);

            } else {
                showLoading(appLabel, pkg, appIcon);
            }
        } else {
            returnToMain(null, userId);
            finish();
        }
    }

    private void showLoading(String appName, String pkg, Drawable drawable) {
        if (loadingDialog != null) {
            loadingDialog.setAppName(appName);
            loadingDialog.setPackageName(pkg);
            loadingDialog.setAppIcon(drawable);
            loadingDialog.show();
        } else {
            launchApp(pkg);
        }
    }

    /**
     * Reinstalls from the source directory of the AppItemModel and launches once installation
     * succeeds; an unknown package or a failed install returns to MainActivity instead.
     */
    private void installAppThenLaunch(final int userId, final String pkg) {
        final AppItemModel info = AppInfoManager.getInstance().getAppItem(pkg);
        if (info != null) {
            setUpdateText();

            VirtualAppManager.getInstance().installApp(info.getSourceDir(), true, new VirtualAppManager.InstallCallback() {
                @Override
                public void onFailed() {
                    ToastUtil.show(String.format(getString(R.string.app_install_failed), info.getAppName()));

                    returnToMain(null, userId);
                    ShortcutHandleActivity.this.finish();
                }

                @Override
                public void onInstalled(AppItemModel info) {
                    launchVirtualApp(userId, pkg);
                }
            });
        } else {
            returnToMain(null, userId);
            finish();
        }
    }

    /**
     * Dims what lies behind the window to 0.4. The shortcut layout is only inflated when both a
     * label and an icon were loaded, so later lookups of tv_open_text may find nothing.
     */
    private void setupWindow() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.4f;
        getWindow().setAttributes(params);
        // 背景变暗
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        if (!TextUtils.isEmpty(appLabel) && appIcon != null) {
            setContentView(R.layout.activity_shortcut);
            ImageView iconView = findViewById(R.id.iv_loading);
            iconView.setImageDrawable(appIcon);
        }
    }

    /**
     * Reads the user id from the launch intent again instead of receiving it from init.
     */
    private void launchApp(String pkg) {
        Intent intent = getIntent();
        int userId = intent.getIntExtra("_VA_|_user_id_", 0);

        String uri = intent.getStringExtra("_VA_|_uri_");
        if (uri != null) {
            try {
                Intent.parseUri(uri, 0);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        }

        // 更新中处理
        if (UpdateManager.getInstance().isUpdating()) {
            waitForUpdate(userId, pkg);

            // 需要安装更新
        } else if (VirtualAppManager.getInstance().needsReinstall(pkg, userId)) {
            installAppThenLaunch(userId, pkg);

        } else {
            setStartText();
            launchVirtualApp(userId, pkg);
        }
    }

    private void prepareNetwork() {
        NetworkHelper.init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init is not called here; it runs through proceedAfterPermissions once the permission
        // check lets the activity proceed.
        AppStartHelper.init();

        loadingDialog = AppLauncher.create(this, AppLauncher.Source.SHORTCUT, loadingListener);

        prepareNetwork();

        checkPermissions(true);
    }

    @Override
    protected void proceedAfterPermissions() {
        // The app list is marked clean before init decides how to launch.
        AppSettings.setAppListDirty(false);

        init();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the install dialog, releases the launcher and unregisters the update listener
        // so that no callback reaches this destroyed activity.
        super.onDestroy();

        if (installDialog != null && installDialog.isShowing()) {
            installDialog.dismiss();
            installDialog = null;
        }

        if (loadingDialog != null) {
            loadingDialog.release();
            loadingDialog = null;
        }

        loadingListener = null;

        UpdateManager.getInstance().removeListener(updateListener);
        updateListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes payment state each time the activity comes back to the foreground, when
        // PayManager reports that a refresh is needed.
        if (PayManager.getInstance().needsRefresh()) {
            PayManager.getInstance().refresh();
        }
    }

    /**
     * The three listeners are attached only when the dialog is first created; the package and app
     * name are set again on every call. Closing, installing and any dismissal all end the
     * activity.
     */
    private void showInstallDialog(String appName, final String pkg) {
        if (installDialog == null) {
            installDialog = new PluginInstallDialog(this);
            installDialog.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (installDialog != null && installDialog.isShowing()) {
                        StatisticsManager.getInstance().recordEventWithValue("32bit_plugin", "install_dialog_close", installDialog.getPackageName(), false);
                        installDialog.dismiss();
                    }
                    finish();
                }
            });

            installDialog.setOnInstallListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (installDialog != null && installDialog.isShowing()) {
                        StatisticsManager.getInstance().recordEventWithValue("32bit_plugin", "install_dialog_click_install", installDialog.getPackageName(), false);
                        installDialog.dismiss();
                    }
                    // The market is opened for the package held in Plugin32.packageName, as it stands.
                    InstallUtils.install(ShortcutHandleActivity.this, Plugin32.packageName, "");
                    finish();
                }
            });

            installDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Covers a dismissal that did not come from the close or install buttons, such
                    // as pressing back, so the activity does not stay open behind nothing.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
        }
        installDialog.setPackageName(pkg);
        installDialog.setAppName(appName);

        // The package and name are still stored, but the show event is not recorded and the dialog
        // is not shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        StatisticsManager.getInstance().recordEventWithValue("32bit_plugin", "install_dialog_show", pkg, false);
        installDialog.show();
    }

    /**
     * Every caller in this class passes a null shortcut intent. The user id travels under
     * Intent.EXTRA_CC, and the two flags come from the static fields as the last init left them.
     */
    public static void returnToMain(Intent launchShortcut, int userId) {
        Intent intent = new Intent();
        intent.putExtra("from_shortcut", true);
        intent.putExtra(Intent.EXTRA_INTENT, launchShortcut);
        intent.putExtra(Intent.EXTRA_CC, userId);
        intent.putExtra("from_shortcut_dualspace_self_update_enable", selfUpdateEnabled);
        intent.putExtra("from_shortcut_dualspace_vip_expired", vipExpired);
        MainActivity.start(intent, MainActivity.MAIN_FROM_SHORTCUT);
    }

    private void setStartText() {
        // Does nothing when setupWindow did not inflate the shortcut layout, because the view is
        // then not found.
        TextView startTextView = this.findViewById(R.id.tv_open_text);
        if (startTextView != null) {
            startTextView.setText(String.format(getString(R.string.app_start), appLabel));
        }
    }


    private void setUpdateText() {
        TextView startTextView = this.findViewById(R.id.tv_open_text);
        if (startTextView != null) {
            startTextView.setText(String.format(getString(R.string.update_app), appLabel));
        }
    }

    /**
     * Created lazily by waitForUpdate and reused across calls, then unregistered and cleared in
     * onDestroy.
     */
    private UpdateManager.UpdateListener updateListener;

    /**
     * Registers the listener before starting the update so that no callback is missed. While the
     * update runs, the update text is shown, and when it finishes, the app is launched for the
     * same user and package.
     */
    public void waitForUpdate(final int userId, final String pkg) {
        if (updateListener == null) {
            updateListener = new UpdateManager.UpdateListener() {
                @Override
                public void onUpdating() {
                    if (!isStateValid()) {
                        return;
                    }
                    setUpdateText();
                }

                @Override
                public void onFinished() {
                    if (!isStateValid()) {
                        return;
                    }

                    setStartText();
                    launchVirtualApp(userId, pkg);
                }
            };
        }

        UpdateManager.getInstance().addListener(updateListener);
        UpdateManager.getInstance().startUpdate();
    }

    /**
     * Launches on a ThreadUtils worker and always finishes the activity afterwards. Success also
     * marks that a clone app has been launched, and the statistics event is chosen by whether the
     * package needs the 32-bit plugin or the runtime is 64-bit.
     */
    public void launchVirtualApp(final int userId, final String pkg) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                AdMgr.getInstance().recordLaunch(pkg, 2);

                try {
                    boolean launched = VActivityManager.get().launchApp(userId, pkg, false);

                    // 32位插件
                    if (VirtualCore.get().needs32BitPlugin(pkg)) {
                        // Only the plugin path records whether this launch succeeded or failed;
                        // the 64-bit and 32-bit events carry just the package and user id.
                        StatisticsManager.getInstance().recordEventWithValue("32bit_plugin", "32bit"
                                , launched ? "launch_success" : "launch_failure"
                                , false);
                        StatisticsManager.getInstance().recordEventWithParams("launch_vapp", "launch_32bit_plugin", pkg, String.valueOf(userId));
                    } else if (VirtualRuntime.is64bit()) {
                        // 64 bit
                        StatisticsManager.getInstance().recordEventWithParams("launch_vapp", "launch_64bit", pkg, String.valueOf(userId));
                    } else {
                        // 32 bit
                        StatisticsManager.getInstance().recordEventWithParams("launch_vapp", "launch_32bit", pkg, String.valueOf(userId));
                    }

                    // A failed launch, or a Throwable from the block above, returns to
                    // MainActivity.
                    if (!launched) {
                        ShortcutHandleActivity.returnToMain(null, userId);
                        ShortcutHandleActivity.this.finish();
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    ShortcutHandleActivity.returnToMain(null, userId);
                    ShortcutHandleActivity.this.finish();
                    return;
                }

                LogUtil.debug("AdManager", "从快捷方式启动，记录用户是已启动过clone应用");
                // This is reached after a successful launch only, and marks that a clone app has
                // been launched.
                AppSettings.setCloneAppLaunched(true);
                AppSettings.recordCloneLaunch();

                ShortcutHandleActivity.this.finish();
            }
        });


    }
}
