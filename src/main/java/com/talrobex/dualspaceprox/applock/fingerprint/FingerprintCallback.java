package com.talrobex.dualspaceprox.applock.fingerprint;

import com.talrobex.dualspaceprox.applock.fragment.BaseLockFragment;

import lockcallback.LockEventListener;

/**
 * Passes a fingerprint read to the verify screen: success as verification 3 from the
 * fingerprint, errors and unrecognized fingers as onAuthError.
 */
@SuppressWarnings("deprecation")
public class FingerprintCallback extends android.hardware.fingerprint.FingerprintManager.AuthenticationCallback {
    public static final int VERIFY_FROM_FINGERPRINT = 3;
    /** Code for a finger that was read but not recognized (the framework gives none). */
    public static final int ERROR_NOT_RECOGNIZED = -1;

    private final LockEventListener listener;

    public FingerprintCallback(LockEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAuthenticationSucceeded(android.hardware.fingerprint.FingerprintManager.AuthenticationResult result) {
        listener.onVerifySuccess(BaseLockFragment.MODE_VERIFY, VERIFY_FROM_FINGERPRINT);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        listener.onAuthError(errorCode, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onAuthError(ERROR_NOT_RECOGNIZED, null);
    }
}
