package com.talrobex.dualspaceprox.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import lock.LockSettings;

/**
 * The name under which App, BaseActivity and the create/verify bases reach the app lock
 * controller; everything is done by {@link AppLockController}.
 */
public class AppLockManager2 {
    private static AppLockManager2 instance;

    public static synchronized AppLockManager2 getInstance() {
        if (instance == null) {
            instance = new AppLockManager2();
        }
        return instance;
    }

    public void init(Application application, LockSettings settings) {
        AppLockController.getInstance().init(application, settings);
    }

    public AppLockController.Config getConfig() {
        return AppLockController.getInstance().getConfig();
    }

    /** See {@link AppLockController#checkLock}. */
    public static boolean checkAppLock(Context context, String pkgName, Intent nextPageIntent) {
        return AppLockController.checkLock(context, pkgName, nextPageIntent);
    }

    /** First setup of a pattern (1) or PIN (2), for a result. */
    public void startLockCreate(Activity activity, int pwdType, int requestCode) {
        AppLockController.getInstance().startFirstCreate(activity, pwdType, requestCode);
    }
}
