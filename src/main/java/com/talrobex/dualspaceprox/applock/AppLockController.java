package com.talrobex.dualspaceprox.applock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.talrobex.dualspaceprox.ui.activity.lock.AppLockConfig;
import com.talrobex.dualspaceprox.ui.activity.lock.BaseLockCreateActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.BaseLockVerifyActivity;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.log.Logger;

import lock.LockSettings;
import lockrequest.LockIntentParams;

/**
 * The app lock at run time: its configuration, the session's "unlocked" flag, the foreground
 * check that opens the verify screen, and the starts of the create screen. AppLockManager2 is
 * the same controller under the name the other screens use.
 */
public class AppLockController {
    private static final String TAG = "AppLockController";

    /** key_operation_type values passed to the create screen. */
    public static final int OP_FIRST_CREATE = 1;
    public static final int OP_SETUP_TYPE = 2;
    public static final int OP_CHANGE = 3;
    public static final int OP_RESET = 4;

    private static volatile AppLockController instance;

    private final Config config = new Config();
    private volatile boolean unlocked;

    /** The lock activities init was given, and the wrong entries after which verify offers retrieval. */
    public static class Config {
        public AppLockConfig lockActivities;
        public final int maxRetryCount = 5;
    }

    public static AppLockController getInstance() {
        if (instance == null) {
            synchronized (AppLockController.class) {
                if (instance == null) {
                    instance = new AppLockController();
                }
            }
        }
        return instance;
    }

    public void init(Application application, LockSettings settings) {
        config.lockActivities = settings.lockConfig;
    }

    public Config getConfig() {
        return config;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /**
     * Opens the verify screen for pkgName when the lock is on, a password exists, this session
     * is not unlocked and no verify screen is open. Returns whether it opened one.
     */
    public static boolean checkLock(Context context, String pkgName, Intent nextPageIntent) {
        return getInstance().check(context, pkgName, nextPageIntent);
    }

    private boolean check(Context context, String pkgName, Intent nextPageIntent) {
        AppLockManager store = AppLockManager.getInstance();
        if (!store.isLockEnabled() || !store.hasPassword() || unlocked || store.isVerifying()) {
            return false;
        }
        if (config.lockActivities == null) {
            Logger.w(TAG, "check before init, no verify screen");
            return false;
        }
        openVerify(context, pkgName, nextPageIntent);
        return true;
    }

    /** Opens the verify screen for the stored lock type and marks a verify in progress. */
    void openVerify(Context context, String pkgName, Intent nextPageIntent) {
        LockIntentParams params = new LockIntentParams();
        params.pwdType = AppLockManager.getInstance().getPwdType();
        params.pkgName = pkgName;
        params.nextPageIntent = nextPageIntent;
        AppLockManager.getInstance().setVerifying(true);
        BaseLockVerifyActivity.startVerify(context != null ? context : ContextHolder.getContext(), params);
        Logger.log(TAG, "verify opened for " + pkgName);
    }

    /** Creates a password of pwdType for a type that has none (settings' type switch). */
    public void startSetupPassword(Activity activity, int pwdType, int requestCode) {
        BaseLockCreateActivity.startCreateForResult(activity, pwdType, OP_SETUP_TYPE, requestCode);
    }

    /** Replaces the password of the current type; the type stays. */
    public void startChangePassword(Activity activity, int requestCode) {
        BaseLockCreateActivity.startCreateForResult(activity, AppLockManager.getInstance().getPwdType(),
                OP_CHANGE, requestCode);
    }

    /** First setup: the create screen offers to switch between pattern and PIN. */
    public void startFirstCreate(Activity activity, int pwdType, int requestCode) {
        BaseLockCreateActivity.startCreateForResult(activity, pwdType, OP_FIRST_CREATE, requestCode);
    }
}
