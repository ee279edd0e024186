package com.talrobex.dualspaceprox.applock;

import android.content.Context;
import android.content.Intent;

import com.talrobex.dualspaceprox.ui.activity.lock.BaseLockVerifyActivity;

import lockrequest.LockIntentParams;

/**
 * Starts an activity of this app by class name. The verify screen gets what it needs: the stored
 * lock type and this app's package.
 */
public final class AppLockHelper {

    private AppLockHelper() {
    }

    public static void launchActivity(String className) {
        AppLockController controller = AppLockController.getInstance();
        Context context = controller.getContext();
        Class<?> verifyClass = controller.getConfig().lockActivities == null ? null
                : controller.getConfig().lockActivities.verifyActivityClass;
        if (verifyClass != null && verifyClass.getName().equals(className)) {
            AppLockManager store = AppLockManager.getInstance();
            LockIntentParams params = new LockIntentParams();
            params.pwdType = store.getPwdType();
            params.pkgName = context.getPackageName();
            store.setVerifying(true);
            BaseLockVerifyActivity.startVerify(context, params);
            return;
        }
        Intent intent = new Intent().setClassName(context, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
