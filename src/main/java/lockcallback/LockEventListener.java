package lockcallback;

/**
 * Results of a verification (verifyType 3) from a lock fragment or the fingerprint reader.
 */
public interface LockEventListener {

    /** verifyFromType: 1 pattern, 2 PIN, 3 fingerprint. */
    void onVerifySuccess(int verifyType, int verifyFromType);

    /** errorCode 3: the entry did not match the stored secret. */
    void onVerifyError(int verifyType, int errorCode, String errorMessage);

    /** A fingerprint error or a fingerprint that was not recognized. */
    void onAuthError(int errorCode, CharSequence errMsg);

    /** The locked page is released without a further check. */
    void onCancel();

    /** Hook for a failed fingerprint read, before the helper shows its hint. */
    default void onFingerprintError() {
    }
}
