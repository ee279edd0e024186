package com.talrobex.dualspaceprox.applock;

import android.content.Context;
import android.content.Intent;

import com.talrobex.dualspaceprox.ui.activity.lock.AppLockConfig;
import com.talrobex.framework.utils.ContextHolder;

/**
 * Starts an activity of this app by class name. The verify screen gets what it needs: the stored
 * lock type and this app's package.
 */
public final class AppLockHelper {

    private AppLockHelper() {
    }

    public static void launchActivity(String className) {
        Context context = ContextHolder.getContext();
        AppLockConfig activities = AppLockController.getInstance().getConfig().lockActivities;
        if (activities != null && activities.verifyActivityClass.getName().equals(className)) {
            AppLockController.getInstance().openVerify(context, context.getPackageName(), null);
            return;
        }
        Intent intent = new Intent().setClassName(context, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
