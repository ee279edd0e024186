/*
 * Shows the lock-verification screen and reacts to its outcome. The base class's hooks are
 * overridden to delegate to an AppLockVerifyHelper. lockHelper is assigned only in
 * setupRootLayout, so any hook or lifecycle call that reaches lockHelper before then would find it
 * null. Wrong attempts are counted in failCount, which drives the helper's too-many-failures
 * handling and a forget-password dialog. On success the lock is marked unlocked and the screen
 * finishes, first opening nextPageIntent when the verified package is the app's own.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockController;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.applock.fragment.BaseLockFragment;
import com.talrobex.dualspaceprox.ui.dialog.ConfirmDialog;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter;

import lockverify.LockEventListener;
import lockverify.LockVerifyHelper;

public class AppLockVerifyActivity extends BaseLockVerifyActivity implements LockEventListener, AppLockVerifyHelper.HelperCallback {
    /**
     * Failed attempts after which onVerifyError starts calling the helper's onTooManyFailures.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int MAX_FORGOT_COUNT = 4;

    private LockVerifyHelper lockHelper;
    /**
     * Consecutive failed verify attempts. It resets on success and whenever the forget dialog is
     * shown.
     */
    private int failCount;
    private int forgotCount;

    private void reportShowEvent() {
        if (pwdType == BaseLockCreateActivity.MODE_PATTERN) {
            StaticsReporter.getInstance().reportEventWithValue("password", "show", "pattern", false);
        } else {
            StaticsReporter.getInstance().reportEventWithValue("password", "show", "pin", false);
        }
    }

    private void unlockAndFinish() {
        AppLockController.getInstance().setUnlocked(true);
        finish();
    }

    private void openRetrievePwd() {
        // The flag is true when the locked package differs from the hard-coded package string.
        RetrievePwdActivity.start(this, !"com.talrobex.dualspaceprox".equals(appPkgName));
    }

    /**
     * Back and outside touches cannot close this dialog. Yes opens password retrieval; cancel's
     * handler is empty.
     */
    private void showForgetDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setCancelable(false).setCanceledOnTouchOutside(false).setTitle(getString(R.string.forget_password)).setMessage(getString(R.string.forget_password_title)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openRetrievePwd();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    public void onAuthError(int errorCode, CharSequence errMsg) {
        // A cancel error is ignored; any other code reports the fingerprint error and then hands
        // it to the helper.
        if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errorCode) {
            //cancelled
        } else {
            onFingerprintError();
            lockHelper.handleAuthError();
        }

    }

    @Override
    public void hideErrorView() {
        rootLayout.setVisibility(View.GONE);
    }

    @Override
    protected boolean isVerifyRequired() {
        return true;
    }

    @Override
    protected View createHeaderView(RelativeLayout view) {
        return lockHelper.createHeaderView(view);
    }

    @Override
    protected View createBodyView(RelativeLayout container) {
        return lockHelper.createBodyView(container);
    }

    @Override
    protected void setupPrompt() {
        lockHelper.setupPrompt();
    }

    @Override
    protected void setupTitle() {
        lockHelper.setupTitle();
    }

    @Override
    protected void setupRootLayout() {
        lockHelper = new AppLockVerifyHelper(this, rootLayout, appPkgName, this);
    }

    @Override
    protected void setupListeners() {
       lockHelper.setupListeners();
    }

    /**
     * Only MODE_VERIFY errors count. The third failure and every later one call onTooManyFailures.
     * When the count reaches the configured maxRetryCount, the forget dialog shows and the count
     * resets to 0. For example, with maxRetryCount 5, failures 3, 4 and 5 call onTooManyFailures,
     * and failure 5 also opens the dialog.
     */
    public void onVerifyError(int verifyType, int errorCode, String errorMessage) {
        if (verifyType == BaseLockFragment.MODE_VERIFY) {
            if (++failCount >= MAX_RETRY_COUNT) {
                lockHelper.onTooManyFailures();
            }

            if (failCount >= AppLockController.getInstance().getConfig().maxRetryCount) {
                showForgetDialog();
                failCount = 0;
            }

            if (errorCode == BaseLockFragment.ERROR_WRONG_PASSWORD) {
                forgotCount++;
                lockHelper.showErrorHint();
            }
        }
    }

    /**
     * Starts the home screen as a new task.
     */
    public void goHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    @Override
    public void onHelperStart() {
    }

    @Override
    public void onHelperStop() {
    }

    @Override
    public void onCancel() {
        unlockAndFinish();
    }

    /**
     * Backing out leaves the app locked and goes to the home screen instead of the content behind
     * this screen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        AppLockController.getInstance().setUnlocked(false);
        goHome(this);
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockHelper.onCreate();
        reportShowEvent();
        // With this false, BaseLockActivity.onResume skips the lock check on the verification
        // screen itself.
        shouldLock = false;
    }

    protected void onDestroy() {
        lockHelper.onDestroy();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Both counters reset and the verifying flag clears. For MODE_VERIFY, the app's own package
     * opens nextPageIntent if it is set and then unlocks. Any other package goes through onCancel,
     * which also unlocks and finishes.
     */
    public void onVerifySuccess(int verifyType, int verifyFromType) {
        failCount = 0;
        forgotCount = 0;
        AppLockManager.getInstance().setVerifying(false);
        if (verifyType == BaseLockFragment.MODE_VERIFY) {
            if ("com.talrobex.dualspaceprox".equals(this.appPkgName)) {
                if (nextPageIntent != null) {
                    startActivity(nextPageIntent);
                }
                unlockAndFinish();
            } else {
                onCancel();
            }
        }
    }
}
