package com.talrobex.dualspaceprox.ui.activity.lock;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.applock.fingerprint.FingerprintManager;

import lockverify.LockVerifyHelper;

/**
 * Runs the verify screen around its lock fragment: a header with the locked app's icon and name
 * and a prompt line that shows what to enter, wrong entries, fingerprint errors and the
 * too-many-failures warning. An error line goes back to the normal prompt after a short delay.
 */
public class AppLockVerifyHelper implements LockVerifyHelper {
    private static final long ERROR_SHOW_MS = 1500;

    /** The verify screen's side: told when the helper starts and stops. */
    public interface HelperCallback {
        void onHelperStart();

        void onHelperStop();

        void hideErrorView();
    }

    private final Activity activity;
    private final String pkgName;
    private final HelperCallback callback;
    private final int pwdType;
    private ImageView iconView;
    private TextView nameView;
    private TextView promptView;
    /** Set by onTooManyFailures, so the wrong-entry hint that follows keeps the warning. */
    private boolean tooManyFailures;
    private final Runnable restorePrompt = new Runnable() {
        @Override
        public void run() {
            setupPrompt();
        }
    };

    public AppLockVerifyHelper(Activity activity, FrameLayout rootLayout, String pkgName, HelperCallback callback) {
        this.activity = activity;
        this.pkgName = pkgName != null ? pkgName : activity.getPackageName();
        this.callback = callback;
        this.pwdType = activity.getIntent().getIntExtra(BaseLockCreateActivity.KEY_LOCK_PWD_TYPE,
                AppLockManager.getInstance().getPwdType());
    }

    @Override
    public View createHeaderView(RelativeLayout headerContainer) {
        View header = LayoutInflater.from(activity).inflate(R.layout.lock_verify_header, headerContainer, false);
        iconView = header.findViewById(R.id.lock_header_icon);
        nameView = header.findViewById(R.id.lock_header_name);
        promptView = header.findViewById(R.id.lock_header_prompt);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        headerContainer.addView(header, lp);
        return header;
    }

    /** The body is the lock fragment itself; nothing is added around it. */
    @Override
    public View createBodyView(RelativeLayout container) {
        return container;
    }

    /** Icon and name of the locked app (this app's own when the package is unknown). */
    @Override
    public void setupTitle() {
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = activity.getApplicationInfo();
        }
        iconView.setImageDrawable(info.loadIcon(pm));
        nameView.setText(info.loadLabel(pm));
    }

    @Override
    public void setupPrompt() {
        String prompt = activity.getString(pwdType == AppLockManager.TYPE_PIN
                ? R.string.lock_verify_prompt_pin : R.string.lock_verify_prompt_pattern);
        if (AppLockManager.getInstance().isFingerprintEnabled() && FingerprintManager.getInstance().isAvailable()) {
            prompt = prompt + "\n" + activity.getString(R.string.lock_verify_prompt_fingerprint);
        }
        showPrompt(prompt, false);
    }

    /** Nothing to attach: input reaches the screen through the lock fragment and the fingerprint callback. */
    @Override
    public void setupListeners() {
    }

    @Override
    public void onCreate() {
        callback.onHelperStart();
    }

    @Override
    public void onDestroy() {
        promptView.removeCallbacks(restorePrompt);
        callback.onHelperStop();
    }

    @Override
    public void handleAuthError() {
        showError(activity.getString(R.string.lock_fingerprint_not_recognized));
    }

    @Override
    public void onTooManyFailures() {
        tooManyFailures = true;
        showError(activity.getString(R.string.lock_verify_too_many_failures));
    }

    @Override
    public void showErrorHint() {
        String hint = activity.getString(pwdType == AppLockManager.TYPE_PIN
                ? R.string.lock_verify_wrong_pin : R.string.lock_verify_wrong_pattern);
        if (tooManyFailures) {
            hint = hint + "\n" + activity.getString(R.string.lock_verify_too_many_failures);
            tooManyFailures = false;
        }
        showError(hint);
    }

    private void showError(String message) {
        showPrompt(message, true);
        promptView.removeCallbacks(restorePrompt);
        promptView.postDelayed(restorePrompt, ERROR_SHOW_MS);
    }

    private void showPrompt(String text, boolean error) {
        promptView.setText(text);
        promptView.setTextColor(ContextCompat.getColor(activity,
                error ? R.color.lock_error : R.color.lock_text));
    }
}
