/*
 * A base screen that runs ActivityDelegate.beforeCreate before the framework's onCreate and tracks
 * whether it has been destroyed. It checks the app lock again on every resume. Subclasses do their
 * setup in onAfterCreate, which runs last in onCreate.
 */
package com.talrobex.dualspaceprox.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.elrozo.virtual.client.hook.delegate.ActivityDelegate;
import com.elrozo.virtual.client.stub.KeepAliveService;
import com.talrobex.dualspaceprox.applock.AppLockManager2;
import com.talrobex.dualspaceprox.service.SuperBoostService;
import com.talrobex.dualspaceprox.util.AppEnv;

public class BaseActivity extends FragmentActivity {
    public static final boolean DEBUG = false;
    /**
     * Reset to false at the end of onCreate and set to true after super.onDestroy. Dialog code
     * reads it through isActivityDestroyed so that it does not show windows on a screen that is
     * being torn down.
     */
    private boolean destroyed = false;

    private void refreshAppLock() {
        AppLockManager2.checkAppLock(null, "com.talrobex.dualspaceprox", null);
    }

    protected void onAfterCreate() {
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate, so whatever the delegate sets on this activity is already
        // in place during the framework's creation.
        ActivityDelegate.beforeCreate(this);
        super.onCreate(savedInstanceState);
        // The test is strictly greater than R, so API 30 itself is skipped and both services start
        // only on API 31 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            SuperBoostService.startBoost(this, AppEnv.getBoostParam());
            KeepAliveService.start(this);
        }
        destroyed = false;
        // Called last, so the subclass hook sees destroyed as false and, where the API allows it,
        // both services already started.
        onAfterCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens, so the lock is checked again
        // and not only at creation.
        refreshAppLock();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
}
