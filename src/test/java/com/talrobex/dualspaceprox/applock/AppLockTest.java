/*
 * Drives the pattern lock fragment through creating and then verifying a pattern, and checks when
 * the foreground check opens the verify screen. Each test hosts a fragment in a Host activity in
 * create or verify mode, feeds it touches through draw, and reads what the fragment reported
 * through the Host's callbacks. setUp runs before each test and starts it with the controller
 * locked.
 */
package com.talrobex.dualspaceprox.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.fragment.BaseLockFragment;
import com.talrobex.dualspaceprox.applock.fragment.LockPatternFragment;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockConfig;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockCreateActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockVerifyActivity;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import lock.LockSettings;
import lockcallback.LockEventListener;
import lockcallback.PasswordCallback;

/** Create/verify of a pattern on the lock fragment and the foreground check's rules (the jobs: ui.activity.lock.LockJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String PKG = "com.talrobex.dualspaceprox";
    private Application app;

    /** Hosts one lock fragment and records what it reports. */
    public static class Host extends Activity implements PasswordCallback, LockEventListener {
        /**
         * Steps, prompts and error codes are appended, so a test sees their whole order;
         * finishedType and successFrom keep only the last value reported.
         */
        final List<Integer> steps = new ArrayList<>();
        final List<String> prompts = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        int finishedType;
        int successFrom;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The fragment is added into R.id.container, so the frame must carry that id before
            // host() commits.
            frame.setId(R.id.container);
            setContentView(frame);
        }

        public void onFingerReleased() { }
        public void onStepChanged(int step) { steps.add(step); }
        public void onPromptChanged(int type, int duration, String msg) { prompts.add(msg); }
        public void onSetupFinished(int step, int type) { finishedType = type; }
        public void onVerifySuccess(int type, int from) { successFrom = from; }
        public void onVerifyError(int type, int code, String msg) { errors.add(code); }
        public void onAuthError(int code, CharSequence msg) { }
        public void onCancel() { }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        LockSettings settings = new LockSettings();
        // The config names the verify and create activities, and the foreground check in the
        // second test starts the verify one named here.
        settings.lockConfig = new AppLockConfig(AppLockVerifyActivity.class, AppLockCreateActivity.class);
        AppLockManager2.getInstance().init(app, settings);
        AppLockController.getInstance().setUnlocked(false);
    }

    /**
     * setup() brings the activity to resumed, and commitNow adds the fragment at once, so its
     * views, the pattern view among them, exist when this returns and draw can find them.
     */
    private Host host(BaseLockFragment fragment, int mode) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        fragment.setup(mode, true);
        host.getFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        return host;
    }

    /** Draws cells (0..8) on a pattern view laid out at 300x300. */
    public static void draw(Activity activity, String cells) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(R.id.lock_pattern_view);
        // At 300x300 each cell of the 3x3 grid is 100 pixels square, which the coordinates below
        // assume.
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '0';
            // The first cell starts the gesture with ACTION_DOWN and later cells extend it with
            // ACTION_MOVE; cell c is touched at the centre of column c % 3 and row c / 3, so cell
            // 5 gives x = 2*100+50 = 250 and y = 1*100+50 = 150.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, c % 3 * 100 + 50, c / 3 * 100 + 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Clicks, for each character of the PIN, the view in the same window whose tag is that
     * character as a string.
     */
    public static void typePin(Activity activity, String pin) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(R.id.lock_pin_dots).getRootView();
        for (char c : pin.toCharArray()) {
            root.findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    private static void savePattern(String pattern) {
        AppLockManager.getInstance().setPattern(pattern);
        AppLockManager.getInstance().setPwdType(AppLockManager.TYPE_PATTERN);
    }

    @Test
    public void patternCreatedTwiceVerifiesAndWrongFails() {
        Host create = host(new LockPatternFragment(), BaseLockFragment.MODE_CREATE);
        // Three cells leave the create flow at step 1 with one prompt.
        draw(create, "012");
        assertEquals("[1]", create.steps.toString());
        assertEquals(1, create.prompts.size());
        // Drawing the same four cells twice moves to step 2, finishes setup with the pattern type
        // and stores the cells as the string 0125.
        draw(create, "0125");
        draw(create, "0125");
        assertEquals("[1, 2]", create.steps.toString());
        assertEquals(AppLockManager.TYPE_PATTERN, create.finishedType);
        assertEquals("0125", AppLockManager.getInstance().getPattern());

        Host verify = host(new LockPatternFragment(), BaseLockFragment.MODE_VERIFY);
        // A different last cell reports error code 3; the matching pattern reports success with
        // the pattern type as its source.
        draw(verify, "0126");
        assertEquals("[3]", verify.errors.toString());
        draw(verify, "0125");
        assertEquals(AppLockManager.TYPE_PATTERN, verify.successFrom);
    }

    @Test
    public void foregroundCheckNeedsPasswordAndOpensOneVerifyAtATime() {
        assertFalse(AppLockManager2.checkAppLock(null, PKG, null));   // no password yet
        savePattern("0125");
        assertTrue(AppLockManager2.checkAppLock(null, PKG, null));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockVerifyActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(AppLockController.checkLock(null, PKG, null));      // a verify is already open
    }
}
