package lockverify;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Builds the parts of the verify screen around the lock fragment and shows its hints.
 */
public interface LockVerifyHelper {

    View createHeaderView(RelativeLayout headerContainer);

    View createBodyView(RelativeLayout container);

    void setupTitle();

    void setupPrompt();

    void setupListeners();

    void onCreate();

    void onDestroy();

    /** A fingerprint read failed. */
    void handleAuthError();

    /** Shown from the third wrong entry on. */
    void onTooManyFailures();

    /** The last entry was wrong. */
    void showErrorHint();
}
