/*
 * Drives one shortcut launch. The caller sets name, package and icon, then calls show() once, and
 * hears back only through the Callback: a launch reports onShow, then onLaunch and onComplete, and
 * cancelling the dialog reports onCancel then onFinish. release() detaches the screen and
 * callback, so later dialog or permission events are ignored.
 */
package com.talrobex.dualspaceprox.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.base.BasePermissionActivity;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.AppInfoManager;

import java.util.Map;

/**
 * Loading dialog for a clone started from a home-screen shortcut. show() puts up the app's icon
 * and name, asks through the callback for the runtime permissions the clone needs (as
 * StartupHelper does), then hands over with onLaunch. Cancelling the dialog ends the screen.
 */
class AppLauncher {

    enum Source {
        SHORTCUT
    }

    interface Callback {
        boolean isPermissionPermanentlyDenied(Activity activity, String permission);

        void onFinish();

        void onLaunch(AppItemModel info, String pkg);

        void onPermissionDenied();

        void onCancel();

        void onRequestPermissions(String[] permissions, String tag, String pkg,
                                  BasePermissionActivity.PermissionResultCallback callback);

        void onShow();

        void onComplete();
    }

    private Activity activity;
    private Callback callback;
    private String appName;
    private String packageName;
    private Drawable appIcon;
    private Dialog dialog;

    private AppLauncher(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The source is taken but not stored, so every launcher behaves the same whatever Source it
     * was created with.
     */
    static AppLauncher create(Activity activity, Source source, Callback callback) {
        return new AppLauncher(activity, callback);
    }

    void setAppName(String appName) {
        this.appName = appName;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    void show() {
        // Without a live screen or a callback nothing is shown and no callback fires, so the
        // caller must not wait for one.
        if (activity == null || callback == null || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_launcher);
        ((ImageView) dialog.findViewById(R.id.app_launcher_icon)).setImageDrawable(appIcon);
        ((TextView) dialog.findViewById(R.id.app_launcher_text))
                .setText(activity.getString(R.string.app_start, appName));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (callback != null) {
                    // onCancel comes before onFinish, so the caller can note the cancel before the
                    // screen ends.
                    callback.onCancel();
                    callback.onFinish();
                }
            }
        });
        dialog.show();
        callback.onShow();

        // The package is copied here so the permission result launches the package this show() was
        // called for, even if setPackageName runs again meanwhile.
        final String pkg = packageName;
        // For example, a clone requesting CAMERA and CONTACTS, while this app declares both and
        // already holds CAMERA, yields only CONTACTS; an empty array skips the request entirely.
        String[] missing = ClonePermissions.missing(activity, pkg);
        if (missing.length == 0) {
            launch(pkg);
            return;
        }
        // The package name goes as both tag and tip. The launch follows whatever the user
        // answered, after permissions denied for good are remembered so they are not asked again
        // in this run.
        callback.onRequestPermissions(missing, pkg, pkg, new BasePermissionActivity.PermissionResultCallback() {
            @Override
            public void onPermissionResult(Map<String, Integer> permissionResults) {
                ClonePermissions.remember(permissionResults);
                launch(pkg);
            }
        });
    }

    private void launch(String pkg) {
        // release() may run while a permission request is out; the cleared callback then stops a
        // late result from launching.
        if (callback == null) {
            return;
        }
        // onLaunch gets the app model looked up by package, then onComplete marks the flow done;
        // launch does not dismiss the dialog, which stays up until release() or a cancel.
        callback.onLaunch(AppInfoManager.getInstance().getAppItem(pkg), pkg);
        callback.onComplete();
    }

    /** Takes the dialog down; the callback is not called any more. */
    void release() {
        // Only a showing dialog is dismissed. Dismissing does not fire the cancel listener, so
        // release() never produces onCancel.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        callback = null;
        activity = null;
    }
}
