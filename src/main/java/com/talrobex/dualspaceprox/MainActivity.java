/*
 * Runs the main launcher screen for cloned apps: a draggable grid fed by InstalledAppManager,
 * where taps install, restore, update or launch clones in the virtual core, plus menus, dialogs,
 * ads and update prompts. onCreate checks the host and builds ViewHelper and the helpers, while
 * the grid, list and intent handling are set up once in the BasePermissionActivity callback
 * proceedAfterPermissions. A tap flows through openApp, launchAppItem, checkLaunchHint and
 * onAppItemSelected, then through StartupHelper or updateApp, and finally to reinstallApp or
 * launchVirtualApp. isLaunching blocks further taps while that chain runs, and its steps clear the
 * flag when they finish or stop. AccountPrefs' dialog-showing flag keeps the update and free-trial
 * prompts from stacking; it is cleared in onPause and onDestroy.
 */
package com.talrobex.dualspaceprox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.stub.HiddenForeNotification;
import com.elrozo.virtual.client.stub.Plugin32;
import com.talrobex.dualspaceprox.ads.AdConstants;
import com.talrobex.dualspaceprox.ads.AdHelper;
import com.talrobex.dualspaceprox.ads.AdMgr;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.base.BasePermissionActivity;
import com.talrobex.dualspaceprox.dualspace.adapter.AppAdapter;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.dualspace.model.MenuItemModel;
import com.talrobex.dualspaceprox.network.NetworkInitializer;
import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.AppSnapshotManager;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.share.ShareDialog;
import com.talrobex.dualspaceprox.share.ShareUtils;
import com.talrobex.dualspaceprox.ui.activity.CloneAppActivity;
import com.talrobex.dualspaceprox.ui.activity.FreeTrialActivity;
import com.talrobex.dualspaceprox.ui.activity.PurchaseVipActivity;
import com.talrobex.dualspaceprox.ui.activity.SettingActivity;
import com.talrobex.dualspaceprox.ui.activity.SpeedModeActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockSettingActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.SelectLockTypeActivity;
import com.talrobex.dualspaceprox.ui.dialog.ConfirmDialog;
import com.talrobex.dualspaceprox.ui.dialog.DisableAppDialog;
import com.talrobex.dualspaceprox.ui.dialog.Install32BitDialog;
import com.talrobex.dualspaceprox.ui.dialog.InviteDialog;
import com.talrobex.dualspaceprox.ui.dialog.LoadingDialog;
import com.talrobex.dualspaceprox.ui.dialog.MainMenuDialog;
import com.talrobex.dualspaceprox.ui.dialog.OverlayDialog;
import com.talrobex.dualspaceprox.ui.dialog.UpgradeDialog;
import com.talrobex.dualspaceprox.ui.widget.DragGridView;
import com.talrobex.dualspaceprox.ui.widget.LauncherItemView;
import com.talrobex.dualspaceprox.ui.widget.MenuPopup;
import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;
import com.talrobex.dualspaceprox.updatemgr.UpdateInfo;
import com.talrobex.dualspaceprox.updatemgr.UpdateManager;
import com.talrobex.dualspaceprox.updatemgr.CloneUpdateManager;
import com.talrobex.dualspaceprox.util.AdIntervalChecker;
import com.talrobex.dualspaceprox.util.AppInitUtil;
import com.talrobex.dualspaceprox.util.AppStateUtils;
import com.talrobex.dualspaceprox.util.AppStoreUtil;
import com.talrobex.dualspaceprox.util.BitmapUtils;
import com.talrobex.dualspaceprox.util.InstallUtils;
import com.talrobex.dualspaceprox.util.LaunchHintHelper;
import com.talrobex.dualspaceprox.util.StartupHelper;
import com.talrobex.dualspaceprox.util.ToastUtil;
import com.talrobex.dualspaceprox.util.shortcut.ShortcutHelper;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.dualspaceprox.va.VappLoadingActivity;
import com.talrobex.dualspaceprox.va.VirtualAppChecker;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.DensityUtils;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import java.util.List;

public class MainActivity extends BasePermissionActivity implements InstalledAppManager.Listener, VipManager.PayListener,
        MenuPopup.Listener, AdMgr.Listener {
    public static final String TAG = "MainActivity";

    /**
     * Intent extra read by showInterstitialAd: when it is true, no interstitial is shown for that
     * start.
     */
    public static final String KEY_FIRST_INIT = "key_first_init";
    /**
     * Intent extra that start fills with the caller's from string.
     */
    public static final String EXTRA_MAIN_FROM = "main_from";

    public static final String MAIN_FROM_LAUNCHER = "main_from_launcher";
    public static final String MAIN_FROM_SHORTCUT = "main_from_shortcut";

    public static final String MAIN_FROM_BROWSER = "main_from_browser";

    /**
     * Request code handed to ShortcutHelper when it is created in onCreate.
     */
    private static final int REQUEST_SHORTCUT_PERMISSION = 1;

    /**
     * A RESULT_OK for this request code finishes this activity in onActivityResult.
     */
    private static final int REQUEST_CLONE_APP = 2;

    /**
     * Extras set by startDisableApp. onCreate reads them and opens the disabled-app dialog for
     * that package.
     */
    public static final String EXTRA_SHORTCUT_DISABLE_APP = "is_shortcut_launcher_disable_app";
    public static final String EXTRA_DISABLE_PACKAGE = "disable_app_package_name";

    protected LaunchHintHelper launchHintHelper;
    /**
     * Alias limit enforced by isAliasValid: 20 characters pass and 21 are rejected.
     */
    private static final int MAX_ALIAS_LENGTH = 20;

    /**
     * True while a tap is being handled. itemClickListener ignores taps until a step of the launch
     * chain clears it.
     */
    private boolean isLaunching = false;
    /**
     * Set once the list has first been shown. Before that, onPause neither saves the order nor
     * resets the dialog flag.
     */
    private boolean isAppListShown = false;
    /**
     * Guards proceedAfterPermissions, so the grid and list are built only once even if the
     * callback runs again.
     */
    private boolean isInitialized = false;

    private boolean isStarting = false;
    /**
     * Shared with GridDragListener: set by each move, then read and cleared when the drag ends.
     */
    boolean isReordering = false;

    /**
     * Delay in milliseconds before loadAds initialises ads when AdMgr is not ready yet.
     */
    private static final int POST_DELAY_MS = 400;
    private PopupWindow popupMenu;
    private InviteDialog inviteDialog = null;
    private ShareDialog shareDialog = null;

    private UpdateManager updateManager;
    private UpgradeDialog updateDialog;
    /**
     * Long-press menu, built in initMainMenu and used by GridDragListener and MenuCallback. It is
     * null after onDestroy.
     */
    MainMenuDialog mainMenuDialog;
    ViewHelper viewHelper;
    private StartupHelper startupHelper;
    private ShortcutHelper shortcutHelper;

    private LoadingDialog loadingDialog;

    private AppAdapter appAdapter;
    private OverlayDialog overlayDialog;
    private Install32BitDialog install32BitDialog;

    /**
     * Receives CloneUpdateManager events. It is registered in onCreate, removed and nulled in
     * onDestroy.
     */
    private UpdateListener updateCallback = new UpdateListener();


    /**
     * Handles grid taps: the plus tile opens the clone picker, an installed clone is opened, and a
     * missing one is restored first.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
            // A second tap while a launch is running is dropped.
            if (isLaunching) {
                return;
            }

            AppItemModel model = (AppItemModel) parent.getAdapter().getItem(pos);
            // The plus tile is recognised by the view tag, not by the model.
            if (view.getTag(R.id.plus_sign_tag) == Boolean.TRUE) {
                StaticsReporter2.getInstance().report("main_click", "add_item_click", false);
                openCloneApp();
            } else {
                // Set before any branch runs. Each branch's later step clears it, for example
                // onAppReady after a restore.
                isLaunching = true;
                // If the clone is not installed for this user, it is restored, and onAppReady only
                // hides the progress view. The user has to tap again to launch it.
                if (VirtualCore.get().isAppInstalledAsUser(model.userId, model.getPackageName())) {
                    if (AppStateUtils.isDisabled(model.getPackageName())) {
                        showDisableAppDialog(model.getPackageName());
                    } else {
                        StaticsReporter2.getInstance().report("main_click", "app_item_click", false);
                        openApp(model);
                    }
                } else {
                    viewHelper.showInstallProgress(model.getAppName());
                    VirtualAppManager.getInstance().restore(model, new VirtualAppManager.Callback() {
                        @Override
                        public void onFailed() {
                            onAppReady();
                        }

                        @Override
                        public void onSuccess(AppItemModel existApp) {
                            onAppReady();
                        }
                    });
                }
            }
        }
    };

    /**
     * Ends the launch state and hides the progress view unless isStarting is set. It then replays
     * a pending shortcut launch from the intent, which may set isLaunching again.
     */
    private void onLaunchFinished() {
        if (!isStarting) {
            isLaunching = false;
            if (viewHelper != null) {
                viewHelper.hideProgress();
            }
        }
        handleShortcutIntent();
    }

    /**
     * Cancel only closes the dialog. "Try anyway" sets isLaunching again, because openApp cleared
     * it after showing this dialog, and calls launchAppItem directly so the pad check is not
     * repeated.
     */
    private void showPadIncompatibleDialog(final AppItemModel model) {
        if (!canUpdateUi()) {
            return;
        }
        new ConfirmDialog.Builder(this)
                .title(getString(R.string.pad_incompatible_title))
                .message(getString(R.string.pad_incompatible_desc, model.appName))
                .negativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).positiveButton(getString(R.string.pad_incompatible_try_anyway), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isLaunching = true;
                launchAppItem(model);
            }
        }).showDialog();
    }

    private DragGridView.DragListener dragListener = new GridDragListener(this);

    /**
     * Re-emits the clone's launcher shortcut after a rename. Icons of BitmapUtils.MAX_BYTES or
     * more are compressed, and the name is replaced by the alias captured before the call.
     */
    final void refreshAppIcon(AppItemModel model) {
        final String alias = model.alias;
        VirtualCore.get().createShortcut(model.userId, model.getPackageName(), null,
                new VirtualCore.OnEmitShortcutListener() {
                    @Override
                    public Bitmap getIcon(Bitmap bitmap) {
                        if (bitmap.getByteCount() >= BitmapUtils.MAX_BYTES) {
                            return BitmapUtils.compress(bitmap);
                        }
                        return bitmap;
                    }

                    @Override
                    public String getName(String name) {
                        return alias;
                    }
                });
    }

    /**
     * Shows the deleted toast with the alias, removes the clone's launcher shortcut, then deletes
     * the model from InstalledAppManager. Views that are not LauncherItemViews, or that have no
     * model, are ignored.
     */
    final void deleteAppView(View launcherItem) {
        if (launcherItem instanceof LauncherItemView) {
            final AppItemModel model = ((LauncherItemView) launcherItem).getModel();
            if (model != null) {
                Toast.makeText(MainActivity.this, String.format(getString(R.string.app_deleted), model.getAlias()), Toast.LENGTH_SHORT).show();
                VirtualCore.get().removeShortcut(model.userId, model.getPackageName(), null,
                        new VirtualCore.OnEmitShortcutListener() {
                            @Override
                            public Bitmap getIcon(Bitmap bitmap) {
                                return bitmap;
                            }

                            @Override
                            public String getName(String name) {
                                return name + "+";
                            }
                        });
                InstalledAppManager.getInstance().delete(model);
            }
        }
    }

    /**
     * Returns false and shows a toast when the alias is empty, longer than MAX_ALIAS_LENGTH, or
     * already used by any app in the list. The item being renamed is checked too. So if an item is
     * already called "Chat 2", renaming it to "Chat 2" is rejected as a repeat.
     */
    final boolean isAliasValid(String alias) {
        if (TextUtils.isEmpty(alias)) {
            Toast.makeText(this, getString(R.string.rename_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (alias.length() > MAX_ALIAS_LENGTH) {
            Toast.makeText(this, getString(R.string.rename_length_limit), Toast.LENGTH_SHORT).show();
            return false;
        }
        for (AppItemModel model : InstalledAppManager.getInstance().getApps()) {
            if (TextUtils.equals(model.alias, alias)) {
                Toast.makeText(this, getString(R.string.rename_repeated), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * viewHelper is null before onCreate builds it, when the host check fails, and after
     * onDestroy. Late callbacks use this check to do nothing.
     */
    final boolean canUpdateUi() {
        return viewHelper != null && !isFinishing() && !isActivityDestroyed();
    }

    /**
     * When the host is not valid, starts the intent from HiddenForeNotification.getStorePageIntent if one is
     * returned, then finishes. onCreate stops before any view is built, so viewHelper stays null.
     */
    private boolean checkHostValid() {
        if (!AccountPrefs.isHostValid()) {
            Intent intent = HiddenForeNotification.getStorePageIntent(this, getPackageName());
            if (intent != null) {
                startActivity(intent);
            }
            finish();
            return false;
        }
        return true;
    }

    /**
     * Does nothing when AppSnapshotManager already has a wallpaper. Otherwise it loads and uses
     * the pending wallpaper if there is one, or the default one, and sets it as the window
     * background.
     */
    private void showWallpaper() {
        if (AppSnapshotManager.getInstance().getWallpaper() != null) {
            return;
        }
        Bitmap wallpaper;
        if (AppSnapshotManager.getInstance().hasPendingWallpaper()) {
            AppSnapshotManager.getInstance().loadPendingWallpaper();
            wallpaper = AppSnapshotManager.getInstance().getPendingWallpaper();
        } else {
            wallpaper = AppSnapshotManager.getInstance().getDefaultWallpaper();
        }
        Window mainWindow = getWindow();
        if (mainWindow != null && wallpaper != null) {
            Logger.w("Wallpaper", "show wall paper");
            mainWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), wallpaper));
        }
    }

    /**
     * Reuses the caller's intent and tags it with the source. Because the start is made from the
     * application context, FLAG_ACTIVITY_NEW_TASK is needed. CLEAR_TASK drops the activities
     * already in that task.
     */
    public static void start(Intent intent, String from) {
        intent.setClass(SuperBoostApplication.getAppContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_MAIN_FROM, from);
        SuperBoostApplication.getAppContext().startActivity(intent);
    }

    /**
     * Starts a fresh main screen that opens the disabled-app dialog for packageName in onCreate.
     */
    public static void startDisableApp(String packageName) {
        Intent intent = new Intent();
        intent.setClass(SuperBoostApplication.getAppContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_SHORTCUT_DISABLE_APP, true);
        intent.putExtra(EXTRA_DISABLE_PACKAGE, packageName);
        SuperBoostApplication.getAppContext().startActivity(intent);
    }

    /**
     * Confirming the dialog goes through DisableListener to removeApp, which also clears
     * isLaunching.
     */
    private void showDisableAppDialog(String packageName) {
        DisableAppDialog disableAppDialog = new DisableAppDialog(MainActivity.this, packageName);
        disableAppDialog.setListener(new DisableListener(this, packageName));
        disableAppDialog.show();
    }

    /**
     * The dialog and its two listeners are created once. The listeners read the package stored on
     * the dialog, so later calls only update the package and app name.
     */
    private void showInstall32BitDialog(final String appName, final String pkgName) {
        if (install32BitDialog == null) {
            install32BitDialog = new Install32BitDialog(this);
            install32BitDialog.setOnCloseListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (install32BitDialog != null && install32BitDialog.isShowing()) {
                        StaticsReporter2.getInstance().reportValue("32bit_plugin", "install_dialog_close",
                                install32BitDialog.getPkgName(), false);
                        install32BitDialog.dismiss();
                    }
                }
            });
            install32BitDialog.setOnInstallListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (install32BitDialog != null && install32BitDialog.isShowing()) {
                        StaticsReporter2.getInstance().reportValue("32bit_plugin", "install_dialog_click_install",
                                install32BitDialog.getPkgName(), false);
                        install32BitDialog.dismiss();
                    }
                    // The plugin install starts from this button whether or not the dialog was
                    // still showing.
                    InstallUtils.install(MainActivity.this, Plugin32.packageName, "");
                }
            });
        }

        // The names are stored even when the UI cannot be shown, so the next show uses them.
        install32BitDialog.setPkgName(pkgName);
        install32BitDialog.setAppName(appName);
        if (!canUpdateUi()) {
            return;
        }

        StaticsReporter2.getInstance().reportValue("32bit_plugin", "install_dialog_show", pkgName, false);

        install32BitDialog.show();
    }

    /**
     * Takes one of two routes. A VIP whose clone can launch directly starts it here, and
     * isLaunching is cleared in the launch callback. Everyone else goes through
     * VappLoadingActivity: the launch is recorded for ads, the clone-launched flag is set, and
     * isLaunching is cleared at once.
     */
    private void launchVirtualApp(final AppItemModel appItemModel) {

        if (appItemModel == null) {
            isLaunching = false;
            return;
        }

        if (VipManager.getInstance().isVip()
                && VirtualAppManager.getInstance().canLaunchDirectly(appItemModel.pkgName, appItemModel.userId)) {
            StaticsReporter2.getInstance().report("launch_vapp", appItemModel.getStatisPkgName(), false);
            startVirtualApp(appItemModel.pkgName, appItemModel.userId, appItemModel.alias, new Runnable() {
                @Override
                public void run() {
                    isLaunching = false;
                }
            });

        } else {
            Logger.log("AdManager", "从首页点击，记录用户是已启动过clone应用");
            AccountPrefs.setCloneLaunched(true);
            AdMgr.getInstance().recordLaunch(appItemModel.pkgName, 1);
            VappLoadingActivity.start(appItemModel.userId, appItemModel.pkgName);
            isLaunching = false;
        }
    }

    /**
     * Installs or updates a clone. isUpdate skips adding to the list, because the item is already
     * there. openAfter wins over shortcutAfter. isLaunching is cleared here unless the app is
     * opened, since openApp's path clears it itself. Both callbacks return early once the
     * activity is gone.
     */
    final void installApp(final AppItemModel model, final boolean isUpdate, final boolean openAfter, final boolean shortcutAfter) {
        isLaunching = true;
        VirtualAppManager.getInstance().install(model, isUpdate, new VirtualAppManager.Callback() {
            @Override
            public void onSuccess(AppItemModel newModel) {
                if (!canUpdateUi()) {
                    return;
                }
                if (!isUpdate) {
                    StaticsReporter2.getInstance().report("install_vapp", model.getStatisPkgName(), false);
                    InstalledAppManager.getInstance().add(newModel);
                }
                viewHelper.hideProgress();
                if (openAfter) {
                    openApp(newModel);
                } else if (shortcutAfter) {
                    createShortcut(newModel);
                    isLaunching = false;
                } else {
                    isLaunching = false;
                }
            }

            @Override
            public void onFailed() {
                if (!canUpdateUi()) {
                    return;
                }
                viewHelper.hideProgress();
                Toast.makeText(MainActivity.this, String.format(getString(R.string.app_install_failed), model.getAppName()), Toast.LENGTH_SHORT).show();
                isLaunching = false;
            }
        });

    }

    /**
     * True only when the share dialog exists, is showing and has dismissOnPause set. onPause uses
     * this to decide whether to close it.
     */
    private boolean isShareDialogShowing() {
        if (shareDialog == null) {
            return false;
        }

        if (!shareDialog.isShowing()) {
            return false;
        }

        return shareDialog.dismissOnPause;
    }

    /**
     * The share dialog is created once and reused. A call while it is showing does nothing.
     */
    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }

        if (shareDialog.isShowing()) {
            return;
        }

        shareDialog.show();
    }

    /**
     * Static entry used by DisableListener to reach the private removeApp.
     */
    public static void removeClonedApp(MainActivity activity, String packageName) {
        activity.removeApp(packageName);
    }

    /**
     * Uninstalls the clone from the virtual core, removes the package from the list, then ends the
     * launch that opened the disable dialog.
     */
    private void removeApp(String packageName) {
        VirtualAppManager.getInstance().uninstall(packageName);
        InstalledAppManager.getInstance().removePackage(packageName);
        isLaunching = false;
    }

    /**
     * A pad-incompatible package gets the warning dialog and the launch is ended. Every other
     * model goes on to launchAppItem.
     */
    private void openApp(AppItemModel model) {
        if (model != null && VirtualAppChecker.isPadIncompatible(model.getPackageName())) {
            showPadIncompatibleDialog(model);
            isLaunching = false;
            return;
        }

        launchAppItem(model);
    }

    /**
     * A package that needs the 32-bit plugin shows the plugin install dialog and ends the launch.
     * Otherwise the launch-hint check follows.
     */
    private void launchAppItem(AppItemModel model) {
        if (VirtualAppManager.getInstance().needs32BitPlugin(model.getPackageName())) {
            showInstall32BitDialog(model.appName, model.pkgName);
            isLaunching = false;

        } else {
            checkLaunchHint(model);
        }
    }

    /**
     * onDone runs after both success and failure, so callers can always clear their state. On
     * failure, a toast shows the alias.
     */
    private void startVirtualApp(final String packageName, final int userId, final String alias, final Runnable onDone) {
        VirtualAppManager.getInstance().launch(packageName, userId, new VirtualAppManager.Callback() {
            @Override
            public void onSuccess(AppItemModel model) {
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailed() {
                ToastUtil.show(String.format(getString(R.string.app_start_failed), alias));
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Refuses to launch a package that CloneUpdateManager is updating right now. A pending update is
     * installed first, and reinstallApp launches afterwards.
     */
    private void updateApp(AppItemModel model) {
        if (CloneUpdateManager.getInstance().isUpdating() && CloneUpdateManager.getInstance().isPackageUpdating(model.pkgName)) {
            isLaunching = false;
            ToastUtil.show(getString(R.string.update_app, model.appName));
            return;
        }
        // When there is an update for this package and user, it is reinstalled first, and
        // reinstallApp launches it afterwards.
        if (VirtualAppManager.getInstance().hasUpdate(model.pkgName, model.userId)) {
            StaticsReporter2.getInstance().report("main_click", "app_item_update", false);
            reinstallApp(model);
        } else {
            launchVirtualApp(model);
        }
    }

    /**
     * Prepares the package and reinstalls it from the model's source APK as an update. On success
     * it launches the clone; on failure it shows a toast and ends the launch.
     */
    private void reinstallApp(final AppItemModel model) {
        viewHelper.showUpdateProgress(model.getAppName());
        VirtualAppManager.getInstance().prepareUpdate(model.pkgName);
        VirtualAppManager.getInstance().installApk(model.getSourceDir(), true, new VirtualAppManager.Callback() {
            @Override
            public void onFailed() {
                if (!canUpdateUi()) {
                    return;
                }
                viewHelper.hideProgress();
                Toast.makeText(MainActivity.this, String.format(getString(R.string.app_install_failed), model.getAppName()), Toast.LENGTH_SHORT).show();
                isLaunching = false;
            }

            @Override
            public void onSuccess(AppItemModel newModel) {
                if (!canUpdateUi()) {
                    return;
                }
                viewHelper.hideProgress();
                // The launch uses the model from the tap; the callback's newModel is not read.
                launchVirtualApp(model);
            }
        });
    }

    private void requestNetworkCheck() {
        NetworkInitializer.init();
    }

    /**
     * Uses the snapshot wallpaper when AppSnapshotManager reports it ready, and the default
     * wallpaper otherwise. Called in onCreate right after the content view is set.
     */
    private void loadWallpaper() {
        Bitmap wallpaper;
        if (AppSnapshotManager.getInstance().wallpaperReady) {
            Logger.w(TAG, "getWallpaper ok");
            wallpaper = AppSnapshotManager.getInstance().getWallpaper();
        } else {
            Logger.w(TAG, "getWallpaper not ok");
            wallpaper = AppSnapshotManager.getInstance().getDefaultWallpaper();
        }
        Window mainWindow = getWindow();
        if (mainWindow != null && wallpaper != null) {
            Logger.w(TAG, "show wall paper");
            mainWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), wallpaper));
        }
    }

    /**
     * Prepares ads and logs how many milliseconds that took.
     */
    private void initAds() {
        Logger.w(TAG, "initAds start");
        long start = System.currentTimeMillis();
        AdMgr.getInstance().prepare(this);
        Logger.w(TAG, "initAds end " + (System.currentTimeMillis() - start));
    }

    /**
     * Sizes the list container only while the ad layout is present and not GONE. With more than 9
     * adapter items, the list wraps its content with a 20dp bottom margin. Otherwise it gets a
     * fixed height: 220dp on screens narrower than the 750dp design width, and 380dp on wider
     * ones. For example, 6 apps on a 360dp-wide phone get a 220dp list.
     */
    private void adjustListLayout() {
        if (viewHelper == null || viewHelper.listContainer == null) {
            return;
        }

        View parentView = viewHelper.adLayout;
        if (parentView == null) {
            return;
        }

        if (parentView.getVisibility() == View.GONE) {
            return;
        }

        // 636 + 114 = 750dp design width, converted to pixels for the comparison with the screen
        // width.
        int designWidth = DensityUtils.dp2px(ContextHolder.get(), 636 + 114);
        boolean isNarrowScreen = designWidth > DensityUtils.getScreenWidth(SuperBoostApplication.getAppContext());

        if (appAdapter != null && appAdapter.getCount() > 9) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = DensityUtils.dp2px(ContextHolder.get(), 20);
            viewHelper.listContainer.setLayoutParams(layoutParams);
        } else if (isNarrowScreen) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(ContextHolder.get(), 220));
            viewHelper.listContainer.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(ContextHolder.get(), 380));
            viewHelper.listContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Registers as a listener before loading so later list changes arrive here. If the manager has
     * already loaded, the list is shown now. Otherwise a spinner shows, the apps load on a
     * background thread, and the result is posted back to the UI thread.
     */
    private void loadAppList() {
        InstalledAppManager.getInstance().addListener(this);
        if (InstalledAppManager.getInstance().isLoaded()) {
            Logger.w(TAG, "show App List");
            isAppListShown = true;
            onAppListUpdated(InstalledAppManager.getInstance().getApps());
        } else {
            viewHelper.showListLoading();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final List<AppItemModel> apps = InstalledAppManager.getInstance().loadApps();
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have been destroyed while the background load ran.
                            if (!canUpdateUi()) {
                                return;
                            }
                            Logger.w(TAG, "show App List");
                            isAppListShown = true;
                            if (viewHelper != null) {
                                viewHelper.hideListLoading();
                            }
                            MainActivity.this.onAppListUpdated(apps);
                        }
                    });
                }
            });

        }
    }

    /**
     * Builds the views, then the adapter, then hands the adapter and both grid listeners to the
     * grid.
     */
    private void initAdapter() {
        viewHelper.initViews();
        appAdapter = new AppAdapter(this);
        viewHelper.setupGrid(appAdapter, dragListener, itemClickListener);
    }

    /**
     * Reports a main-screen show on every resume. If AdMgr is ready, ads are prepared now.
     * Otherwise the start loading view shows, and after POST_DELAY_MS ads are set up, shown, and
     * the launch is finished.
     */
    private void loadAds() {
        StaticsReporter.getInstance().reportMainShow();
        if (AdMgr.getInstance().isReady()) {
            AdMgr.getInstance().prepare(this);
        } else {
            viewHelper.showStartLoading();
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initAds();
                    showMainAds();
                    onLaunchFinished();
                }
            }, POST_DELAY_MS);
        }
    }

    /**
     * Two shortcut extras take precedence, and each needs from_shortcut. A VIP-expired shortcut
     * opens the free trial once, but if a prompt is already flagged it falls through to the normal
     * checks. A self-update shortcut shows the update dialog. Otherwise the launcher permission,
     * free trial and share checks run in that order; the free-trial check skips itself when an
     * earlier step claimed the dialog flag.
     */
    private void handleIntentFlags() {
        Intent intent = getIntent();

        boolean isShortcutAppUpdate = intent.getBooleanExtra("from_shortcut_dualspace_self_update_enable", false);
        boolean isShortcutVipExpired = intent.getBooleanExtra("from_shortcut_dualspace_vip_expired", false);

        if (isShortcutVipExpired && intent.getBooleanExtra("from_shortcut", false)) {
            if (!AccountPrefs.isDialogShowing()) {
                FreeTrialActivity.startFromApp(FreeTrialActivity.SOURCE_SHORTCUT_VIP_EXPIRED);
                AccountPrefs.setDialogShowing(true);
                return;
            }
        } else if (isShortcutAppUpdate && intent.getBooleanExtra("from_shortcut", false)) {
            showUpdateDialog();
            return;
        }

        checkLauncherPermission();
        showFreeTrialIfNeeded();
        checkShareDialog();
    }

    /**
     * Skipped while another prompt holds the dialog flag. When the interval checker allows it, the
     * show time is recorded before the free trial starts, and the flag is claimed.
     */
    public void showFreeTrialIfNeeded() {
        if (AccountPrefs.isDialogShowing()) {
            return;
        }
        if (AdIntervalChecker.getInstance().shouldShowVipDialog()) {
            Logger.log("AdManager", "记录主动型vip弹窗展示时间");
            AdPrefs.setVipDialogTime(System.currentTimeMillis());
            FreeTrialActivity.startFromApp("main");
            AccountPrefs.setDialogShowing(true);
        }

    }

    /**
     * From Android M on, the update dialog is shown when checkPermissionGuide returns false.
     * Before M, the overlay guide runs once: the content is hidden, and confirming or pressing
     * back brings it back and runs the permission guide. Later starts go straight to the update
     * dialog.
     */
    private void checkLauncherPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!viewHelper.checkPermissionGuide()) {
                showUpdateDialog();
            }
        } else {
            if (!AccountPrefs.isOverlayGuideShown()) {
                AccountPrefs.setOverlayGuideShown();
                viewHelper.setContentVisibility(View.GONE);
                if (overlayDialog == null) {
                    overlayDialog = new OverlayDialog(this);
                    overlayDialog.setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewHelper.setContentVisibility(View.VISIBLE);
                            overlayDialog.dismiss();
                            viewHelper.checkPermissionGuide();
                        }
                    });
                    overlayDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                                viewHelper.setContentVisibility(View.VISIBLE);
                                viewHelper.checkPermissionGuide();
                            }
                            // Returning false leaves the dialog's normal back handling in place.
                            return false;
                        }
                    });
                }
                if (!overlayDialog.isShowing()) {
                    overlayDialog.show();
                }
                // Marks the permission flow active and claims the dialog flag so other prompts
                // stay away.
                permissionFlowActive = true;
                AccountPrefs.setDialogShowing(true);
            } else {
                showUpdateDialog();
            }
        }
    }

    /**
     * For a shortcut start, the wrapped intent's package is opened if the virtual core has it
     * installed. The model is built from the host package manager's info, and the user id comes
     * from the extra, defaulting to 0. Exceptions, such as getPackageInfo not finding the package,
     * are printed and dropped.
     */
    private void handleShortcutIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                boolean isFromShortcut = intent.getBooleanExtra("from_shortcut", false);
                if (isFromShortcut) {
                    Intent realIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (realIntent != null && VirtualCore.get().isAppInstalled(realIntent.getPackage())) {
                        PackageInfo info = SuperBoostApplication.getInstance().getPackageManager()
                                .getPackageInfo(realIntent.getPackage(), 0);
                        isLaunching = true;
                        int userId = intent.getIntExtra("android.intent.extra.CC", 0);
                        openApp(new AppItemModel(info, true, userId));
                    }

                    // from_shortcut is cleared so later onLaunchFinished calls do not launch the
                    // app again.
                    intent.putExtra("from_shortcut", false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When no share dialog is showing and ShareUtils allows it, this claims the dialog flag, shows
     * the invite entry, records that it was shown, and reports it.
     */
    private void checkShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            return;
        }

        if (!ShareUtils.shouldShowShareDialog()) {
            return;
        }
        AccountPrefs.setDialogShowing(true);
        showShareEntry();
        AccountPrefs.markShareDialogShown();
        StaticsReporter2.getInstance().report("SHARE", "share_dialog_show", false);
    }

    /**
     * The menu layout is inflated without a parent and wrapped in the dialog that GridDragListener
     * shows.
     */
    private void initMainMenu() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_main_menu_layout, null);
        mainMenuDialog = new MainMenuDialog(view, this);
    }

    /**
     * Does nothing once the UI is gone. Otherwise it hides the start loading view, runs the
     * permission check, prepares ads and may show an interstitial.
     */
    private void showMainAds() {
        if (!canUpdateUi()) {
            return;
        }
        if (viewHelper != null) {
            viewHelper.hideStartLoading();
        }
        checkPermissions(false);
        AdMgr.getInstance().prepare(this);
        showInterstitialAd();
    }

    /**
     * Shows the launch hint when one is due; otherwise goes straight to onAppItemSelected. The
     * helper is created on the first hint only; its callback is set for each tapped model.
     * Dismissing the hint ends the launch.
     */
    protected void checkLaunchHint(final AppItemModel model) {
        if (model == null) {
            isLaunching = false;
            return;
        }
        if (LaunchHintHelper.shouldShowHint(model.pkgName)) {
            if (launchHintHelper == null) {
                launchHintHelper = new LaunchHintHelper();
                // Setup takes the first hinted model's package and icon. Later hints pass their
                // own to show.
                launchHintHelper.setup(MainActivity.this, model.pkgName, model.drawable);
            }
            launchHintHelper.setCallback(new LaunchHintHelper.Callback() {
                @Override
                public void onConfirm() {
                    onAppItemSelected(model);

                }

                @Override
                public void onDismiss() {
                    isLaunching = false;
                }
            });

            launchHintHelper.show(model.pkgName, model.drawable);

        } else {
            onAppItemSelected(model);
        }
    }

    /**
     * Returns true only when an update exists and the dialog path was taken. The grid is locked
     * while the dialog shows and unlocked when it is dismissed. The shown mark and the dialog flag
     * are set even if showDialog returned null.
     */
    public boolean showUpdateDialog() {
        if (AccountPrefs.isDialogShowing()) {
            return false;
        }
        if (updateManager.hasUpdate()) {
            updateManager.setSource("main_page");
            UpdateInfo updateInfo = UpdateHelper.getUpdateInfo();
            updateDialog = updateManager.showDialog(updateInfo, false, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    viewHelper.setLocked(true);
                }
            });

            if (updateDialog != null) {
                updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        viewHelper.setLocked(false);
                    }
                });
            }
            AccountPrefs.markUpdateDialogShown();
            AccountPrefs.setDialogShowing(true);
            StaticsReporter2.getInstance().report("update_dlg", "show", false);
            return true;
        }
        return false;

    }

    /**
     * A start with KEY_FIRST_INIT never shows an interstitial. Any other start leaves the choice
     * to AdHelper.
     */
    private void showInterstitialAd() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(KEY_FIRST_INIT, false)) {
            // no interstitial on first init
        } else if (AdHelper.shouldShowInterstitial()) {
            AdMgr.getInstance().showInterstitial(this, AdConstants.AdPlacement.INTERSTITIAL);
        }
    }

    /**
     * With a StartupHelper, which onCreate creates, the model goes to it, and
     * startupCallback.onUpdate later routes to updateApp. Without one, updateApp runs directly.
     */
    protected void onAppItemSelected(AppItemModel model) {
        if (startupHelper != null) {
            startupHelper.setApp(model);
            startupHelper.start();
        } else {
            updateApp(model);
        }
    }

    /**
     * The popup is created once. Being focusable and outside-touchable, it closes on a tap
     * outside. It is shown below the dots_more view.
     */
    private void showPopupMenu() {
        if (popupMenu == null) {
            MenuPopup menuContent = new MenuPopup(this);
            menuContent.setListener(this);
            popupMenu = new PopupWindow(menuContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupMenu.setOutsideTouchable(true);
        }
        if (popupMenu.isShowing()) {
            return;
        }
        popupMenu.showAsDropDown(findViewById(R.id.dots_more));
    }

    private void dismissPopupMenu() {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
    }

    /**
     * The invite dialog is created once, and its invite button opens the share dialog. A call
     * while it is showing does nothing.
     */
    private void showShareEntry() {
        if (inviteDialog == null) {
            inviteDialog = new InviteDialog(this, new InviteDialog.Listener() {
                @Override
                public void onInviteClick() {
                    // 邀请更多朋友
                    StaticsReporter2.getInstance().report("SHARE", "invite_more_friends_click", false);
                    inviteFriends();
                }
            });
        }

        if (inviteDialog.isShowing()) {
            return;
        }
        inviteDialog.show();
    }

    private void inviteFriends() {
        showShareDialog();
    }

    /**
     * dismissOnPause is cleared before dismissing, so isShareDialogShowing is false afterwards.
     */
    private void dismissShareDialog() {
        if (shareDialog == null) {
            return;
        }
        if (!shareDialog.isShowing()) {
            return;
        }
        shareDialog.dismissOnPause = false;
        shareDialog.dismiss();
    }

    /**
     * Does nothing after onDestroy has cleared the helper.
     */
    final void createShortcut(AppItemModel model) {
        if (shortcutHelper != null) {
            shortcutHelper.createShortcut(model);
        }
    }

    private void openCloneApp() {
        CloneAppActivity.startForResult(this, REQUEST_CLONE_APP);
    }

    /**
     * Runs after a restore, whether it succeeded or failed. It only ends the launch state; it does
     * not open the app.
     */
    private void onAppReady() {
        if (!canUpdateUi()) {
            return;
        }
        isLaunching = false;
        viewHelper.hideProgress();
    }

    /**
     * Runs its steps once, in order: wallpaper, grid, app list, network init, then intent flags.
     * The last step relies on the viewHelper built in onCreate.
     */
    @Override
    public void proceedAfterPermissions() {
        if (isInitialized) {
            return;
        }
        showWallpaper();
        initAdapter();
        loadAppList();
        requestNetworkCheck();
        handleIntentFlags();
        isInitialized = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // When the clone picker returns OK, this screen finishes.
        if (requestCode == REQUEST_CLONE_APP && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Back is handled by the first that takes it: a showing update dialog, the startup helper, the
     * shortcut helper, an open panel. Only then does the activity finish.
     */
    @Override
    public void onBackPressed() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.onBackKey();
            return;
        }
        if (startupHelper != null && startupHelper.onBackPressed()) {
            return;
        }

        if (shortcutHelper != null && shortcutHelper.onBackPressed()) {
            return;
        }

        if (viewHelper.isPanelShowing()) {
            viewHelper.hidePanel();
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitUtil.init();
        // A failed host check returns before any view is built, so viewHelper stays null and
        // canUpdateUi is false.
        if (!checkHostValid()) {
            return;
        }
        // Android requires the window feature request before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.viewstub_main);

        updateManager = UpdateManager.create(this);
        viewHelper = new ViewHelper(this);
        viewHelper.onCreate(savedInstanceState);

        AdMgr.getInstance().preload(AdConstants.AdPlacement.INTERSTITIAL, this);

        VipManager.getInstance().addListener(this);

        loadWallpaper();
        initMainMenu();

        startupHelper = StartupHelper.create(this, StartupHelper.Page.MAIN, startupCallback);
        shortcutHelper = ShortcutHelper.create(this, REQUEST_SHORTCUT_PERMISSION);
        // If ads are already ready they show now; otherwise loadAds in onResume waits for them.
        if (AdMgr.getInstance().isReady()) {
            showMainAds();
        }
        //主界面加载banner
        AdMgr.getInstance().addListener(AdConstants.AdPlacement.BANNER, this);

        CloneUpdateManager.getInstance().addListener(updateCallback);


        Intent intent = getIntent();
        // Set by startDisableApp.
        if (intent != null && intent.getBooleanExtra(EXTRA_SHORTCUT_DISABLE_APP, false)) {
            showDisableAppDialog(intent.getStringExtra(EXTRA_DISABLE_PACKAGE));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from every singleton it joined and nulls the helpers, so callbacks that
        // arrive late see canUpdateUi as false.
        super.onDestroy();

        InstalledAppManager.getInstance().removeListener(this);

        // The dialog flag lives in AccountPrefs, outside this activity, so it is reset here for
        // the next start.
        AccountPrefs.setDialogShowing(false);

        if (viewHelper != null) {
            viewHelper.destroy();
            viewHelper = null;
        }
        if (startupHelper != null) {
            startupHelper.destroy();
            startupHelper = null;
        }
        if (shortcutHelper != null) {
            shortcutHelper.destroy();
            shortcutHelper = null;
        }
        startupCallback = null;
        mainMenuDialog = null;
        AdMgr.getInstance().removeListener(AdConstants.AdPlacement.BANNER, this);
        AdMgr.getInstance().release();
        VipManager.getInstance().removeListener(this);
        CloneUpdateManager.getInstance().removeListener(updateCallback);
        updateCallback = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.w(TAG, "onNewIntent " + intent);
        // The new intent replaces the old one, so the shortcut and flag handlers read the new
        // extras.
        setIntent(intent);
        checkPermissions(false);
    }

    /**
     * Until the list has been shown, only the view and foreground state are updated. After that,
     * the dialog flag is reset, the grid order is saved, and a share dialog marked dismissOnPause
     * is closed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        viewHelper.onPause();
        AdMgr.mainForeground = false;
        if (!isAppListShown) {
            return;
        }

        AccountPrefs.setDialogShowing(false);
        InstalledAppManager.getInstance().save();

        if (isShareDialogShowing()) {
            dismissShareDialog();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws from the manager's current list once the grid exists, since it may have changed
        // while stopped.
        if (appAdapter != null) {
            onAppListUpdated(InstalledAppManager.getInstance().getApps());
        }
    }

    /**
     * Refreshes views, list layout and ads. With pending clone updates: if an app update is
     * waiting behind a hidden update dialog, the clone update is retried after 1000ms through
     * UpdateRetry; otherwise it starts now. With no pending clone updates, the launch is finished
     * at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        viewHelper.onResume();
        viewHelper.refresh();
        // refresh list layout
        adjustListLayout();
        AdMgr.mainForeground = true;
        loadAds();
        if(isUpdateAvailable()) {
            if (updateManager.hasUpdate() && updateDialog != null && !updateDialog.isShowing()) {
                ThreadUtils.postDelayed(new UpdateRetry(this), 1000);
            } else {
                resumeUpdateCheck();
            }
        } else {
            onLaunchFinished();
        }
    }

    /**
     * Ignored until the grid exists and while the UI cannot be updated. The layout is re-checked
     * because its height depends on the item count.
     */
    @Override
    public void onAppListUpdated(List<AppItemModel> models) {
        if (canUpdateUi()) {
            if (appAdapter != null) {
                appAdapter.setApps(models);
                viewHelper.onListChanged();
                adjustListLayout();
            }
        }
    }

    @Override
    public void onAppRemoved(String packageName) {
        //ignoring
    }

    @Override
    public void onAdShown() {

    }

    /**
     * Skips the banner when there is no ad container, while the plus-tile guide is visible, or for
     * VIP users. Both results re-run adjustListLayout. Success first makes the ad layout visible
     * with a translucent black background, which adjustListLayout needs to see.
     */
    @Override
    public void showAdInContainer(String channel) {
        if (viewHelper == null || viewHelper.adLayout == null) {
            Logger.error("AdMgr", "mViewHelper Main Ad Container is null");
            return;
        }

        if (viewHelper.plusGuideView != null && viewHelper.plusGuideView.getVisibility() == View.VISIBLE) {
            // 处于加号栏引导展示过程中，不显示列表banner广告
            Logger.log("AdMgr", "在进行加号引导不显示广告");
            return;
        }

        if (AdHelper.isVip()) {
            Logger.log("AdMgr", "vip不显示原生广告");
            return;
        }
        //展示banner广告
        AdMgr.getInstance().showBanner(this, AdConstants.AdPlacement.BANNER, viewHelper.adContainer,
                new AdMgr.AdCallback() {
                    @Override
                    public void onFailed() {
                        adjustListLayout();
                    }

                    @Override
                    public void onSuccess() {
                        viewHelper.setAdVisibility(View.VISIBLE);
                        viewHelper.adContainer.setBackground(null);
                        viewHelper.adContainer.setBackgroundColor(Color.parseColor("#66000000"));
                        adjustListLayout();
                    }
                });

    }

    /**
     * The loading dialog is created once. The show is reported only while the main screen is in
     * the foreground.
     */
    public void showLoading(boolean show) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }

        if (show) {
            if (AdMgr.mainForeground) {
                StaticsReporter2.getInstance().report("clone_app_auto_update", "loading_show", false);
            }
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * For the password lock, with no pattern and no PIN the user chooses a lock type. With a lock
     * already set, VIP users go to the lock settings and others to the free trial. The popup
     * closes after any item.
     */
    @Override
    public void onMenuItemClick(MenuItemModel menuItem) {
        switch (menuItem.titleId) {
            case R.string.share:
                StaticsReporter2.getInstance().report("MENU", "click_share", false);
                StaticsReporter2.getInstance().report("SHARE", "click_share_button", false);
                inviteFriends();
                break;
            case R.string.setting:
                SettingActivity.start(MainActivity.this, 2);
                StaticsReporter2.getInstance().report("MENU", "click_setting", false);
                break;
            case R.string.five_star_praise:
                StaticsReporter2.getInstance().report("MENU", "click_five_star", false);
                AppStoreUtil.openStore(MainActivity.this, "com.talrobex.dualspaceprox", "google");
                break;
            case R.string.password_lock:
                StaticsReporter2.getInstance().report("MENU", "click_passwd_lock", false);
                if (TextUtils.isEmpty(AppLockManager.getInstance().getPattern()) && TextUtils.isEmpty(AppLockManager.getInstance().getPin())) {
                    SelectLockTypeActivity.start();
                } else {
                    if (!VipManager.getInstance().isVip()) {
                        FreeTrialActivity.startFromApp("password_lock");
                    } else {
                        AppLockSettingActivity.start(MainActivity.this);
                    }
                }
                break;
            case R.string.speed_mode:
                SpeedModeActivity.start(MainActivity.this);
                StaticsReporter2.getInstance().report("MENU", "click_speed_mode", false);
                break;
        }
        dismissPopupMenu();
    }

    @Override
    public void onMenuDismissed() {
        dismissPopupMenu();
    }

    public void onMenuAction(int action) {
        // Zero and negative actions are ignored.
        if (action <= 0) {
            return;
        }
        switch (action) {
            case ViewHelper.ACTION_VIP:
                StaticsReporter2.getInstance().report("REMOVE_ADS", "main_click", false);
                startActivity(new Intent(this, PurchaseVipActivity.class));
                break;
            case ViewHelper.ACTION_MENU:
                StaticsReporter2.getInstance().report("MENU", "click_menu", false);
                showPopupMenu();
                break;
            case ViewHelper.ACTION_PROCESS_MANAGER:
                StaticsReporter2.getInstance().report("process_manager", "entrance_click", false);
                viewHelper.showProcessManager();
                break;
            default:
                break;
        }

    }

    /**
     * The VIP entry shows when it is enabled and billing is ready. A successful purchase hides the
     * ad and redraws the list.
     */
    @Override
    public void onPurchaseResult(boolean success) {
        if (AdPrefs.isVipEntryEnabled() && VipManager.getInstance().isBillingReady()) {
            viewHelper.setVipEntryVisibility(View.VISIBLE);
        }

        if (success) {
            viewHelper.setAdVisibility(View.GONE);

            onAppListUpdated(InstalledAppManager.getInstance().getApps());
        }
    }

    /**
     * Same as onPurchaseResult, except a successful restore does not redraw the list.
     */
    @Override
    public void onRestoreResult(boolean success) {
        if (AdPrefs.isVipEntryEnabled() && VipManager.getInstance().isBillingReady()) {
            viewHelper.setVipEntryVisibility(View.VISIBLE);
        }

        if (success) {
            viewHelper.setAdVisibility(View.GONE);
        }
    }

    /**
     * restartPending is set before the update starts, so onUpdateFinish also finishes the launch.
     */
    public void resumeUpdateCheck() {
        updateCallback.setRestartPending(true);
        CloneUpdateManager.getInstance().startUpdate();
    }

    /**
     * Hands a pending clone-permission request the grants as they are now, e.g. after the user came
     * back from the app settings.
     */
    private void updatePermCallbackAutoResume() {
        if (permissionCallback != null && permissionResults != null) {
            collectPermissionStates(permissionResults.keySet().toArray(new String[0]));
            finishPermissionFlow();
        }
    }

    /**
     * True while CloneUpdateManager has updates waiting. onResume uses this to choose between an
     * update run and onLaunchFinished.
     */
    public boolean isUpdateAvailable() {
        return CloneUpdateManager.getInstance().hasPendingUpdates();
    }

    /**
     * Bridge for StartupHelper: it locks the grid, routes updates to updateApp, and ends the
     * launch on reset or finish. Permission requests are forwarded with one stats report for each
     * permission, and on resume the grants are re-read.
     */
    private StartupHelper.Callback startupCallback = new StartupHelper.Callback() {
        @Override
        public void setViewLocked() {
            viewHelper.setLocked(true);
        }

        @Override
        public void onUpdate(AppItemModel model, String pkgName) {
            updateApp(model);
        }

        @Override
        public void onReset() {
            isLaunching = false;
        }

        @Override
        public void onFinish() {
            MainActivity.this.isLaunching = false;
            if (viewHelper != null) {
                viewHelper.setLocked(false);
            }
        }

        @Override
        public void requestPermissions(String[] permissions, String tag, String tip,
                                       BasePermissionActivity.PermissionResultCallback callback) {
            if (permissions != null && permissions.length > 0) {
                for (String permission : permissions) {
                    StaticsReporter2.getInstance().reportValues("VAPP_PERMISSION", "request", new String[]{permission, tip});
                }
            }
            requestPermissionsWithTag(permissions, tag, callback);
        }

        @Override
        public void onResume() {
            updatePermCallbackAutoResume();
        }

        @Override
        public boolean checkPermanentDenied(Activity activity, String permission) {
            return isPermissionPermanentlyDenied(activity, permission);
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * Shows the loading dialog while clones update and hides it when they finish. Once
     * restartPending is true, nothing here sets it back, so each later finish also runs
     * onLaunchFinished.
     */
    private class UpdateListener implements CloneUpdateManager.Listener {
        boolean restartPending = false;

        @Override
        public void onUpdateStart() {
            if (!canUpdateUi()) {
                return;
            }
            // The other loading views are hidden so only the update dialog shows.
            viewHelper.hideStartLoading();
            viewHelper.hideListLoading();
            showLoading(true);
        }

        @Override
        public void onUpdateFinish() {
            if (!canUpdateUi()) {
                return;
            }
            showLoading(false);
            if (restartPending) {
                MainActivity.this.onLaunchFinished();
            }
        }

        public void setRestartPending(boolean restartPending) {
            this.restartPending = restartPending;
        }

    }

}
