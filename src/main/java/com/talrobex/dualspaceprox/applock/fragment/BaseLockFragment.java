package com.talrobex.dualspaceprox.applock.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.talrobex.dualspaceprox.applock.AppLockManager;

import lockcallback.LockEventListener;
import lockcallback.PasswordCallback;

/**
 * Pattern or PIN entry on the create and verify screens, which it reaches through getActivity()
 * (PasswordCallback, LockEventListener). Create mode (1) asks for the secret (step 1), then again
 * to confirm (step 2), saves it on a match and reports onSetupFinished(2, type). Verify mode (3)
 * checks the entry against the stored secret.
 */
public abstract class BaseLockFragment extends Fragment {
    public static final int MODE_CREATE = 1;
    public static final int MODE_VERIFY = 3;
    /** onVerifyError code: the entry is not the stored secret. */
    public static final int ERROR_WRONG_PASSWORD = 3;
    /** onPromptChanged prompt type for an error line. */
    public static final int PROMPT_ERROR = 2;

    private static final String ARG_MODE = "lock_mode";
    private static final String ARG_CONFIRM = "lock_confirm";

    private int step = 1;
    private String firstInput;

    /** 1 pattern, 2 PIN. */
    protected abstract int getLockType();

    /** Fewest dots or digits accepted when creating. */
    protected abstract int getMinLength();

    /** Clears the entry for the next try. */
    protected abstract void resetInput();

    protected abstract int getTooShortMessage();

    protected abstract int getMismatchMessage();

    protected abstract int getWrongMessage();

    /**
     * mode: 1 create, 3 verify. confirmRequired: in create mode, ask a second time before saving.
     * Call before the fragment is added.
     */
    public void setup(int mode, boolean confirmRequired) {
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_CONFIRM, confirmRequired);
        setArguments(args);
    }

    public int getMode() {
        return getArguments() == null ? MODE_VERIFY : getArguments().getInt(ARG_MODE, MODE_VERIFY);
    }

    private boolean isConfirmRequired() {
        return getArguments() == null || getArguments().getBoolean(ARG_CONFIRM, true);
    }

    /** 1 first entry, 2 confirmation. */
    public int getStep() {
        return step;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getMode() == MODE_CREATE) {
            setStep(1);
        }
    }

    /** The user started an entry. */
    protected void onInputStarted() {
        PasswordCallback callback = passwordCallback();
        if (callback != null) {
            callback.onFingerReleased();
        }
    }

    /** A finished entry: a pattern as its cell numbers, a PIN as its digits. */
    protected void onInputComplete(String input) {
        if (getMode() == MODE_CREATE) {
            handleCreate(input);
        } else {
            handleVerify(input);
        }
    }

    private void handleCreate(String input) {
        PasswordCallback callback = passwordCallback();
        if (step == 1) {
            resetInput();
            if (input.length() < getMinLength()) {
                prompt(callback, getTooShortMessage());
            } else if (isConfirmRequired()) {
                firstInput = input;
                setStep(2);
            } else {
                save(input, callback);
            }
        } else if (input.equals(firstInput)) {
            save(input, callback);
        } else {
            resetInput();
            prompt(callback, getMismatchMessage());
        }
    }

    private void save(String input, PasswordCallback callback) {
        if (getLockType() == AppLockManager.TYPE_PIN) {
            AppLockManager.getInstance().setPin(input);
        } else {
            AppLockManager.getInstance().setPattern(input);
        }
        if (callback != null) {
            callback.onSetupFinished(2, getLockType());
        }
    }

    private void handleVerify(String input) {
        resetInput();
        Activity activity = getActivity();
        if (!(activity instanceof LockEventListener)) {
            return;
        }
        LockEventListener listener = (LockEventListener) activity;
        if (AppLockManager.getInstance().checkSecret(getLockType(), input)) {
            listener.onVerifySuccess(MODE_VERIFY, getLockType());
        } else {
            listener.onVerifyError(MODE_VERIFY, ERROR_WRONG_PASSWORD, getString(getWrongMessage()));
        }
    }

    private void setStep(int newStep) {
        step = newStep;
        PasswordCallback callback = passwordCallback();
        if (callback != null) {
            callback.onStepChanged(newStep);
        }
    }

    private void prompt(PasswordCallback callback, int messageRes) {
        if (callback != null) {
            callback.onPromptChanged(PROMPT_ERROR, 0, getString(messageRes));
        }
    }

    private PasswordCallback passwordCallback() {
        Activity activity = getActivity();
        return activity instanceof PasswordCallback ? (PasswordCallback) activity : null;
    }
}
