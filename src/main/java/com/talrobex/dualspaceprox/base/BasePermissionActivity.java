/*
 * Gates a screen behind storage and runtime permissions, and calls the subclass's
 * proceedAfterPermissions once the gate passes. checkPermissions picks the route: on Android 11+
 * with the guide flag or AllFilesAccessHelper.isNotRequired, only all-files access counts, and
 * PermissionDialog sends the user to system settings. Otherwise, on M+, the PermissionUtils list
 * is checked and missing entries go through checkAndRequestPermissions, which opens the system
 * prompt, a tip dialog or the guide dialog. Answers return through onRequestPermissionsResult or
 * onActivityResult. One flow at a time shares permissionCallback and permissionResults, which
 * finishPermissionFlow hands over once and then clears.
 */
package com.talrobex.dualspaceprox.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.permission.PermissionMessage;
import com.talrobex.dualspaceprox.permission.PermissionMonitorCallback;
import com.talrobex.dualspaceprox.permission.PermissionUtils;
import com.talrobex.dualspaceprox.permission.StoragePermissionMonitor;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.ui.activity.WebActivity;
import com.talrobex.dualspaceprox.ui.dialog.GuideDialog;
import com.talrobex.dualspaceprox.ui.dialog.PermissionDialog;
import com.talrobex.dualspaceprox.ui.dialog.PermissionTipDialog;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.log.LogUtil;

import java.util.HashMap;
import java.util.Map;

import permissionutil.AllFilesAccessChecker;
import permissionutil.PermissionHelper;

/**
 * 所有需要权限检查的Activity的基类
 * 封装公共的权限检查和请求逻辑
 */
public abstract class BasePermissionActivity extends BaseActivity implements GuideDialog.GuideDialogListener {
    
    /**
     * REQUEST_ALL_FILES_ACCESS routes the return from settings in onActivityResult.
     * REQUEST_PERMISSIONS and REQUEST_SPECIAL_PERMISSION pick the branch in
     * onRequestPermissionsResult.
     */
    protected static final int REQUEST_ALL_FILES_ACCESS = 1008;
    protected static final int REQUEST_SPECIAL_PERMISSION = 3;
    protected static final int REQUEST_PERMISSIONS = 1000;

    // 权限回调接口
    public interface PermissionResultCallback {
        /**
         * Keys are permission names. Values are PERMISSION_GRANTED, PERMISSION_DENIED or
         * PermissionUtils.DENIED_FOREVER. finishPermissionFlow clears this map right after the
         * call returns, so an implementation must copy whatever it wants to keep.
         */
        void onPermissionResult(Map<String, Integer> permissionResults);
    }

    public interface PermissionToggleCallback {
        void onToggle(boolean granted);
    }

    public GuideDialog guideDialog;
    /**
     * Set to true whenever a system request, tip dialog or guide dialog starts. Nothing in this
     * class sets it back to false.
     */
    protected boolean permissionFlowActive = false;
    /**
     * Filled only by checkPermissions on M+. onStartButtonClick reads it on its pre-Android-11
     * path.
     */
    protected String[] requiredPermissions;
    /**
     * The callback and results map belong to one flow. checkAndRequestPermissions or
     * requestPermissionsWithTag sets them, and finishPermissionFlow consumes them and nulls them.
     */
    protected PermissionResultCallback permissionCallback;
    protected Map<String, Integer> permissionResults;
    
    private PermissionTipDialog permissionTipDialog;
    private PermissionDialog allFilesAccessDialog;
    private AlertDialog requestDialog;
    /**
     * Blocks a second system request while one is pending. onRequestPermissionsResult clears it
     * for either request code.
     */
    private boolean isRequesting = false;
    private StoragePermissionMonitor storagePermissionMonitor;

    /**
     * 子类实现的权限通过后的处理逻辑
     */
    protected abstract void proceedAfterPermissions();

    /**
     * 显示全部文件访问权限对话框
     */
    private void showAllFilesAccessDialog(boolean isSimpleDialog) {
        // A new monitor is made each time the dialog is shown. The action button starts it only
        // when it sends the user to settings.
        storagePermissionMonitor = new StoragePermissionMonitor();

        // The dialog is built once and reused, but the listeners below are set again on every call
        // and replace the previous ones.
        if (allFilesAccessDialog == null) {
            allFilesAccessDialog = new PermissionDialog(this, R.style.dialog_permission);
            allFilesAccessDialog.getWindow().setWindowAnimations(R.style.PermissionDialogExit);
        }

        allFilesAccessDialog.setAllFilesRequired(isSimpleDialog);
        
        allFilesAccessDialog.setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allFilesAccessDialog != null && allFilesAccessDialog.isShowing()) {
                    allFilesAccessDialog.dismiss();
                }
                // Closing always finishes the screen, whether or not access was granted. The
                // dismiss above also fires the dismiss listener, which finishes the screen too
                // when access is missing.
                finish();
            }
        });

        allFilesAccessDialog.setOnActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below Android 11 the action button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // 先检查全部文件访问权限
                    if (!AllFilesAccessChecker.isGranted()) {
                        // 全部文件访问权限未授予，跳转到设置页面
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + BasePermissionActivity.this.getPackageName()));
                        // The return from settings arrives in onActivityResult under
                        // REQUEST_ALL_FILES_ACCESS.
                        startActivityForResult(intent, REQUEST_ALL_FILES_ACCESS);
                        
                        // 埋点
                        StaticsReporter2.getInstance().report("all_files_access_permission", "click_setting", false);
                        
                        // 启动权限监听器
                        storagePermissionMonitor.start(new PermissionMonitorCallback() {
                            @Override
                            public void onFailure() {
                                LogUtil.e("storagePermissionMonitor failure");
                            }

                            @Override
                            public void success() {
                                LogUtil.e("storagePermissionMonitor success");
                                // When the monitor sees the grant, it closes the settings screen
                                // started with this request code. This brings the user back and
                                // leads to onActivityResult.
                                BasePermissionActivity.this.finishActivity(REQUEST_ALL_FILES_ACCESS);
                            }
                        });
                    } else {
                        // 全部文件访问权限已授予，直接继续后续流程
                        if (allFilesAccessDialog != null && allFilesAccessDialog.isShowing()) {
                            // It dismisses before proceeding. Because access is granted, the
                            // dismiss listener leaves the screen open.
                            allFilesAccessDialog.dismiss();
                        }
                        proceedAfterPermissions();
                    }
                }
            }
        });

        allFilesAccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // 在Android 11+，当对话框被关闭且未获得全部文件访问权限时，关闭页面
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The dismiss calls made elsewhere in this class also reach this listener. It
                    // only finishes the screen when access is still missing, so dismissing after a
                    // grant keeps the screen.
                    if (!AllFilesAccessChecker.isGranted()) {
                        StaticsReporter2.getInstance().report("all_files_access_permission", "click_exit", false);
                        finish();
                    }
                }
            }
        });
        
        // 埋点
        StaticsReporter2.getInstance().report("all_files_access_permission", "dialog_show", false);
        // Shown only after all three listeners are attached, so no user action can reach a stale
        // one.
        allFilesAccessDialog.show();
    }

    /**
     * 检查权限状态并处理权限流程
     */
    protected void checkPermissions(boolean isSimpleDialog) {
        // 在Android 11+，全部文件访问权限未授予时显示PermissionDialog，已授予则继续后续流程
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            (AccountPrefs.shouldShowGuide() || AllFilesAccessHelper.isNotRequired())) {
            // On this branch the runtime permission list is never checked; only all-files access
            // decides. Example: API 33 with the guide pending and access missing shows the dialog,
            // and with access present it proceeds at once.
            if (!AllFilesAccessChecker.isGranted()) {
                showAllFilesAccessDialog(isSimpleDialog);
            } else {
                proceedAfterPermissions();
            }
            return;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The array is kept in requiredPermissions so onStartButtonClick can request the same
            // set later.
            requiredPermissions = PermissionUtils.permissionList.toArray(new String[PermissionUtils.permissionList.size()]);

            if (PermissionUtils.areAllGranted(requiredPermissions)) {
                // 已授予权限: 判断系统权限弹窗是否可弹，可弹则进入，不可弹显示指引弹窗
                if (PermissionUtils.canRequestSystemDialog(requiredPermissions) || AllFilesAccessHelper.isNotRequired()) {
                    proceedAfterPermissions();
                } else {
                    showGuideDialog();
                }
            } else {
                // 权限状态检测
                checkAndRequestPermissions(requiredPermissions, isSimpleDialog, new PermissionResultCallback() {
                    @Override
                    public void onPermissionResult(Map<String, Integer> permissionResults) {
                        if (PermissionUtils.hasDenied(permissionResults)) {
                            finish();
                            // Any denial in the delivered map ends the whole app process, not just
                            // this screen. This includes a press of the rationale dialog's
                            // negative button.
                            Process.killProcess(Process.myPid());
                        } else {
                            proceedAfterPermissions();
                        }
                    }
                });
            }
        } else {
            // Below M, runtime permissions are granted at install, so there is nothing to ask.
            proceedAfterPermissions();
        }
    }

    /**
     * 收集权限接口状态，判断是否全部授予
     * @return true: 全部授予 false: 存在未授予
     */
    public boolean collectPermissionStates(String[] permissions) {
        // Writes into permissionResults, so the map must already exist, as
        // checkAndRequestPermissions arranges. The loop does not stop at the first denial, so
        // every permission gets an entry.
        boolean allGranted = true;

        // 0: 已授予, -1: 未授予
        for (String permission : permissions) {
            boolean isGranted = PermissionHelper.isGranted(permission);
            if (!isGranted) {
                allGranted = false;
                permissionResults.put(permission, PackageManager.PERMISSION_DENIED);
            } else {
                permissionResults.put(permission, PackageManager.PERMISSION_GRANTED);
            }
        }
        return allGranted;
    }

    /**
     * 更新权限申请状态，判断申请结果
     * @param activity 发起申请的上下文
     * @param permissions 申请的权限集合
     * @param grantResults 申请结果
     * @return true：全部允许 false：存在拒绝（包括不再提醒）
     */
    public boolean updatePermissionResults(Activity activity, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // grantResults is read by the same index as permissions, so both arrays must have
            // equal length, as the system supplies them.
            int result = grantResults[i];
            Log.d("basic", "result: " + result);
            if (result == PackageManager.PERMISSION_GRANTED) {
                permissionResults.put(permission, PackageManager.PERMISSION_GRANTED);
            } else {
                allGranted = false;
                // -1: 拒绝, -2: 拒绝且不再提醒
                boolean isPermanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                permissionResults.put(permission, isPermanentlyDenied
                        ? PermissionUtils.DENIED_FOREVER : PackageManager.PERMISSION_DENIED);
            }
        }
        return allGranted;
    }

    public boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        // This also returns true for a permission that has never been requested, because the
        // rationale flag stays false until a first denial.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    protected void finishPermissionFlow() {
        // A missing callback means no flow is pending or it has already finished. A second call
        // does nothing, so each flow delivers its results at most once.
        if (permissionCallback == null) return;
        
        // 处理权限过程
        permissionCallback.onPermissionResult(permissionResults);

        // Nulling both lets the next flow start with its own callback and a freshly allocated map.
        permissionCallback = null;
        if (permissionResults != null) {
            permissionResults.clear();
            permissionResults = null;
        }
    }

    public void requestRuntimePermissions(String[] permissions) {
        // A duplicate request while the system prompt is pending is dropped.
        if (isRequesting) return;
        
        isRequesting = true;
        permissionFlowActive = true;
        // Only this path sets the persisted AccountPrefs flag; requestPermissionsWithTag does not.
        AccountPrefs.setFlowActive(true);
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
    }

    /**
     * 权限状态检查与申请
     */
    public void checkAndRequestPermissions(String[] permissions,
                                           boolean showTipDialogFirst,
                                           PermissionResultCallback callback) {

        // While any of these dialogs is open a new flow is ignored, so the pending callback is not
        // overwritten. The new callback is never called.
        if (guideDialog != null && guideDialog.isShowing()) return;
        if (permissionTipDialog != null && permissionTipDialog.isShowing()) return;
        if (requestDialog != null && requestDialog.isShowing()) return;

        permissionCallback = callback;
        // A fresh map, sized to the request, for this flow.
        permissionResults = new HashMap<>(permissions.length);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 权限收集
            boolean isAllGranted = collectPermissionStates(permissions);

            // 全量权限已授予，直接执行后续逻辑
            if (isAllGranted) {
                finishPermissionFlow();
            } else {
                // 判断系统权限弹窗是否可用，允许直接拉起系统权限弹窗(非永久失败状态)，请求权限申请
                if (PermissionUtils.canRequestSystemDialog(permissions)) {
                    requestRuntimePermissions(permissions);
                } else {
                    if (showTipDialogFirst) {
                        showPermissionTipDialog(permissions);
                    } else {
                        showGuideDialog();
                    }
                }
            }
        } else {
            // Below M, the callback receives the empty map just allocated.
            finishPermissionFlow();
        }
    }

    public void requestPermissionsWithTag(String[] permissions, String tag, PermissionResultCallback callback) {
        // Null or empty input is ignored without calling the callback. The answer comes back under
        // REQUEST_SPECIAL_PERMISSION and goes straight to the callback, with no rationale dialog.
        if (isRequesting || permissions == null || permissions.length == 0) return;
        
        isRequesting = true;
        permissionFlowActive = true;
        permissionCallback = callback;
        pendingTag = tag;
        permissionResults = new HashMap<>(permissions.length);
        ActivityCompat.requestPermissions(this, permissions,REQUEST_SPECIAL_PERMISSION);
    }

    private String pendingTag;

    protected void showGuideDialog() {
        // Built once, with this activity as its listener, so its start, terms and privacy clicks
        // land in the methods below.
        if (guideDialog == null) {
            guideDialog = new GuideDialog(this);
            guideDialog.setListener(this);
        }
        // It skips showing on a finishing or destroyed screen, so no window is attached to a
        // screen that is going away.
        if (!isFinishing() && !isActivityDestroyed()) {
            if (guideDialog != null && !guideDialog.isShowing()) {
                guideDialog.show();
                StaticsReporter2.getInstance().report("START_GUILD", "start_guild_show", false);
                permissionFlowActive = true;
            }
        }
    }

    private void showPermissionTipDialog(String[] permissions) {
        // The confirm listener is attached only when the dialog is first built, so it keeps the
        // permissions array from that first call.
        if (permissionTipDialog == null) {
            permissionTipDialog = new PermissionTipDialog(this);
            permissionTipDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionUtils.markPermissionDialogShown();
                    if (permissionTipDialog.isShowing()) {
                        permissionTipDialog.dismiss();
                    }
                    requestRuntimePermissions(permissions);
                }
            });
        }
        // Besides the shown flag, this path also sets the persisted flow flag in AccountPrefs.
        if (!isFinishing() && !isActivityDestroyed() && permissionTipDialog != null&&!permissionTipDialog.isShowing()) {
            permissionTipDialog.show();
            permissionFlowActive = true;
            AccountPrefs.setFlowActive(true);
        }
    }

    private void showRationaleDialog(String[] permissions) {
        // The message and button texts come from the results map when the dialog is first built.
        // Later calls reuse that dialog with the same text.
        PermissionMessage messageInfo = PermissionUtils.buildMessage(this, permissionResults);
        if (requestDialog == null) {
            requestDialog = new AlertDialog.Builder(this, R.style.RequestPermissionDialogTheme)
                    .setMessage(messageInfo.message)
                    .setNegativeButton(messageInfo.negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delivers the current results, which include denials. Under
                            // checkPermissions' callback, that ends the process.
                            finishPermissionFlow();
                        }
                    })
                    .setPositiveButton(messageInfo.positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The map is read at click time. If settings are needed, the flow
                            // finishes at once with the current results instead of waiting for the
                            // user to return. Otherwise the system prompt is requested again.
                            if (PermissionUtils.shouldOpenSettings(permissionResults)) {
                                PermissionHelper.openAppSettings(BasePermissionActivity.this);
                                finishPermissionFlow();
                            } else {
                                requestRuntimePermissions(permissions);
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();

        }
        if (!isFinishing() && !isActivityDestroyed() && requestDialog != null&&!requestDialog.isShowing()) {
            // setCancelable(false) above means back cannot dismiss this dialog; one of the two
            // buttons must end or repeat the flow.
            requestDialog.show();
        }
    }
    @Override
    public void onStartButtonClick() {
        StaticsReporter2.getInstance().report("START_GUILD", "start_button_click", false);
        PermissionUtils.markPermissionDialogShown(); // 标记弹框显示过
        AccountPrefs.setGuideShown(true);
        if (guideDialog.isShowing()) {
            guideDialog.dismiss();
        }
        // The guide state is cleared only after setGuideShown(true) has been stored.
        AccountPrefs.clearGuideState();
        // 检查权限并决定下一步操作
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!AllFilesAccessChecker.isGranted()) {
                // 显示全部文件访问权限对话框
                showAllFilesAccessDialog(false);
            } else {
                proceedAfterPermissions();
            }
        } else  {
            // Relies on checkPermissions having filled requiredPermissions earlier in this
            // screen's life.
            if (PermissionUtils.areAllGranted(requiredPermissions)) {
                proceedAfterPermissions();
            } else {
                requestRuntimePermissions(requiredPermissions);
            }
        }
    }

    @Override
    public void onTermOfServiceClick() {
        StaticsReporter2.getInstance().report("START_GUILD", "click_term_of_server", false);
        // Opens the terms page in WebActivity, titled with the term_of_server string.
        startActivity(WebActivity.newIntent("https://docs.example/cms/guoji/html/terms-of-service.html",getResources().getString(R.string.term_of_server)));
    }

    @Override
    public void onPrivacyPolicyClick() {
        StaticsReporter2.getInstance().report("START_GUILD", "click_privacy_policy", false);
        // Opens the privacy page in WebActivity, titled with the privacy_policy string.
        startActivity(WebActivity.newIntent("https://docs.example/cms/guoji/html/privilege.html",getResources().getString(R.string.privacy_policy)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        LogUtil.e("onActivityResult requestCode:" + requestCode);
        switch (requestCode) {
            case REQUEST_ALL_FILES_ACCESS:
                // 从全部文件访问权限设置页面返回
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The outcome rests on AllFilesAccessChecker, not on resultCode.
                    if (AllFilesAccessChecker.isGranted()) {
                        // 权限已授予，关闭权限对话框并继续正常流程
                        if (allFilesAccessDialog != null && allFilesAccessDialog.isShowing()) {
                            allFilesAccessDialog.dismiss();
                        }
                        // 上报埋点
                        StaticsReporter2.getInstance().report("all_files_access_permission", "enable_success", false);
                        // 继续正常流程
                        proceedAfterPermissions();
                    }
                }
                // 如果权限仍未授予，不做处理，关闭页面将在对话框的onDismissListener中处理
                break;
            
        }
        // super runs for every request code, including REQUEST_ALL_FILES_ACCESS, after the case
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy marks the screen destroyed first. Each dialog below is dismissed and
        // dropped only if it is showing at this point.
        super.onDestroy();
        
        // 清理对话框资源
        if (requestDialog != null && requestDialog.isShowing()) {
            requestDialog.dismiss();
            requestDialog = null;
        }
        if (permissionTipDialog != null && permissionTipDialog.isShowing()) {
            permissionTipDialog.dismiss();
            permissionTipDialog = null;
        }
        if (guideDialog != null && guideDialog.isShowing()) {
            guideDialog.dismiss();
            guideDialog = null;
        }
        // Its dismiss listener would finish the screen; a destroyed screen only drops the window.
        if (allFilesAccessDialog != null && allFilesAccessDialog.isShowing()) {
            allFilesAccessDialog.setOnDismissListener(null);
            allFilesAccessDialog.dismiss();
            allFilesAccessDialog = null;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        LogUtil.w("MainActivity","onRequestPermissionsResult "+isRequesting);
        if (requestCode == REQUEST_SPECIAL_PERMISSION) {
            // Tagged requests record their answers and deliver them at once. There is no rationale
            // dialog on this path.
            isRequesting = false;
            updatePermissionResults(this, permissions, grantResults);
            finishPermissionFlow();
        } else if (requestCode == REQUEST_PERMISSIONS) {
            isRequesting = false;
            // Empty arrays mean the request was interrupted before the user answered. The gate
            // restarts through checkPermissions(true), which shows the tip dialog first when the
            // system prompt is unavailable.
            if (permissions.length == 0 || grantResults.length == 0) {
                checkPermissions(true);
                return;
            }
                // If everything is granted, the flow ends with the results. Any denial opens the
                // rationale dialog built from the updated map.
                boolean granted = updatePermissionResults(this, permissions, grantResults);
                if (granted) {
                    finishPermissionFlow();
                } else {
                    showRationaleDialog(permissions);
                }
            }

    }
}
