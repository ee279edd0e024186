package com.talrobex.dualspaceprox.util;

import android.app.Activity;

import com.talrobex.dualspaceprox.base.BasePermissionActivity;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;

import java.util.Map;

/**
 * Start flow for one clone from the home screen: the runtime permissions the clone needs are asked
 * through the callback when missing, then the flow ends in {@link Callback#onUpdate}, which goes on
 * with the launch (the launch goes on whatever the user answered; the clone handles a denial
 * itself). No app ends in onReset; back while a request is out abandons it with onFinish.
 */
public class StartupHelper {

    public enum Page {
        MAIN
    }

    public interface Callback {
        void setViewLocked();

        void onUpdate(AppItemModel model, String pkgName);

        void onReset();

        void onFinish();

        void requestPermissions(String[] permissions, String tag, String tip,
                                BasePermissionActivity.PermissionResultCallback callback);

        void onResume();

        boolean checkPermanentDenied(Activity activity, String permission);

        void onDismiss();
    }

    private Activity activity;
    private Callback callback;
    private AppItemModel app;
    /** The permission request of this model is out; its result goes on with the launch. */
    private AppItemModel waitingFor;

    private StartupHelper(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static StartupHelper create(Activity activity, Page page, Callback callback) {
        return new StartupHelper(activity, callback);
    }

    public void setApp(AppItemModel model) {
        app = model;
    }

    public void start() {
        if (callback == null) {
            return;
        }
        final AppItemModel model = app;
        if (model == null) {
            callback.onReset();
            return;
        }
        final String pkg = model.getPackageName();
        String[] missing = ClonePermissions.missing(activity, pkg);
        if (missing.length == 0) {
            callback.onUpdate(model, pkg);
            return;
        }
        waitingFor = model;
        callback.requestPermissions(missing, pkg, pkg, new BasePermissionActivity.PermissionResultCallback() {
            @Override
            public void onPermissionResult(Map<String, Integer> permissionResults) {
                ClonePermissions.remember(permissionResults);
                if (waitingFor != model || callback == null) {
                    return;
                }
                waitingFor = null;
                callback.onUpdate(model, pkg);
            }
        });
    }

    /** @return true when back abandoned a pending permission request */
    public boolean onBackPressed() {
        if (waitingFor == null || callback == null) {
            return false;
        }
        waitingFor = null;
        callback.onFinish();
        return true;
    }

    public void destroy() {
        waitingFor = null;
        callback = null;
        activity = null;
    }
}
