package com.talrobex.dualspaceprox.applock;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the app is in the foreground. Going to the background locks the app again; the
 * check itself runs in each screen's onResume. A verify screen that is covered or left (home,
 * another screen started over it) is closed, so the next resume opens a fresh one on top.
 */
public class AppLockLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
        if (startedCount == 0 && !activity.isChangingConfigurations()) {
            AppLockController.getInstance().setUnlocked(false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLockController.Config config = AppLockController.getInstance().getConfig();
        if (config.lockActivities == null || activity.isChangingConfigurations()
                || !config.lockActivities.verifyActivityClass.isInstance(activity)) {
            return;
        }
        AppLockManager.getInstance().setVerifying(false);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
