package lockcallback;

/**
 * Events a lock fragment sends to its host activity while a pattern or PIN is entered. Steps: 1
 * first entry, 2 confirmation (create mode).
 */
public interface PasswordCallback {

    /** The user is drawing; the host may show a "release when done" prompt. */
    void onFingerReleased();

    /** Create mode moved to step 1 (first entry) or 2 (confirm). */
    void onStepChanged(int newStep);

    /** A message for the prompt line; promptType 1 info, 2 error. */
    default void onPromptChanged(int promptType, int duration, String msg) {
    }

    default void onPromptChanged(int step, CharSequence message) {
    }

    /** The secret was entered twice alike and saved; type 1 pattern, 2 PIN. */
    default void onSetupFinished(int step, int type) {
    }
}
