package com.talrobex.dualspaceprox.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.fragment.BaseLockFragment;
import com.talrobex.dualspaceprox.applock.fragment.LockNumberFragment;
import com.talrobex.dualspaceprox.applock.fragment.LockPatternFragment;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockConfig;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockCreateActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockSettingActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockVerifyActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.RetrievePwdActivity;
import com.talrobex.apiserver.ApiServer;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lock.LockSettings;
import lockcallback.LockEventListener;
import lockcallback.PasswordCallback;
import locksettings.PasswordConfig;
import locksettings.PwdTypeOption;
import locksettings.SettingItem;

/** Create/verify of pattern and PIN, retry limit, the foreground check, one stored type, retrieve. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String PKG = "com.talrobex.dualspaceprox";
    private Application app;

    /** Hosts one lock fragment and records what it reports. */
    public static class Host extends Activity implements PasswordCallback, LockEventListener {
        final List<Integer> steps = new ArrayList<>();
        final List<String> prompts = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        int finishedType;
        int successFrom;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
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
        settings.lockConfig = new AppLockConfig(AppLockVerifyActivity.class, AppLockCreateActivity.class);
        AppLockManager2.getInstance().init(app, settings);
        AppLockController.getInstance().setUnlocked(false);
    }

    private Host host(BaseLockFragment fragment, int mode) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        fragment.setup(mode, true);
        host.getFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        return host;
    }

    /** Draws cells (0..8) on a pattern view laid out at 300x300. */
    private static void draw(Activity activity, String cells) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(R.id.lock_pattern_view);
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '0';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, c % 3 * 100 + 50, c / 3 * 100 + 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void typePin(Activity activity, String pin) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(R.id.lock_pin_dots).getRootView();
        for (char c : pin.toCharArray()) {
            root.findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    private static void savePattern(String pattern) {
        AppLockManager.getInstance().setPattern(pattern);
        AppLockManager.getInstance().setPwdType(AppLockManager.TYPE_PATTERN);
        AppLockManager.getInstance().setPasswordCreated(true);
    }

    @Test
    public void patternCreatedTwiceVerifiesAndWrongFails() {
        Host create = host(new LockPatternFragment(), BaseLockFragment.MODE_CREATE);
        draw(create, "012");
        assertEquals("[1]", create.steps.toString());
        assertEquals(1, create.prompts.size());
        draw(create, "0125");
        draw(create, "0125");
        assertEquals("[1, 2]", create.steps.toString());
        assertEquals(AppLockManager.TYPE_PATTERN, create.finishedType);
        assertEquals("0125", AppLockManager.getInstance().getPattern());

        Host verify = host(new LockPatternFragment(), BaseLockFragment.MODE_VERIFY);
        draw(verify, "0126");
        assertEquals("[3]", verify.errors.toString());
        draw(verify, "0125");
        assertEquals(AppLockManager.TYPE_PATTERN, verify.successFrom);
    }

    @Test
    public void pinMismatchIsRefusedThenSavedAndVerified() {
        Host create = host(new LockNumberFragment(), BaseLockFragment.MODE_CREATE);
        typePin(create, "1234");
        typePin(create, "1235");
        assertEquals(1, create.prompts.size());
        assertEquals("", AppLockManager.getInstance().getPin());
        typePin(create, "1234");
        assertEquals(AppLockManager.TYPE_PIN, create.finishedType);
        assertEquals("1234", AppLockManager.getInstance().getPin());

        Host verify = host(new LockNumberFragment(), BaseLockFragment.MODE_VERIFY);
        typePin(verify, "9999");
        assertEquals("[3]", verify.errors.toString());
        typePin(verify, "1234");
        assertEquals(AppLockManager.TYPE_PIN, verify.successFrom);
    }

    @Test
    public void wrongEntriesUpToMaxRetryCountShowForgetDialog() {
        savePattern("0125");
        Intent intent = new Intent(app, AppLockVerifyActivity.class)
                .putExtra("key_lock_pwd_type", 1).putExtra("key_app_pkg_name", PKG);
        AppLockVerifyActivity verify = Robolectric.buildActivity(AppLockVerifyActivity.class, intent).setup().get();
        int max = AppLockController.getInstance().getConfig().maxRetryCount;
        for (int i = 1; i < max; i++) {
            draw(verify, "0124");
        }
        TextView prompt = verify.findViewById(R.id.lock_header_prompt);
        assertTrue(prompt.getText().toString().contains(verify.getString(R.string.lock_verify_too_many_failures)));
        assertNull(ShadowDialog.getLatestDialog());
        draw(verify, "0124");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void foregroundCheckOpensVerifyOnlyWhenLockOnWithPassword() {
        AppLockManager.getInstance().setLockEnabled(true);
        assertFalse(AppLockManager2.checkAppLock(null, PKG, null));   // no password yet
        savePattern("0125");
        PasswordConfig.setLockEnabled(false);
        assertFalse(AppLockManager2.checkAppLock(null, PKG, null));
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        PasswordConfig.setLockEnabled(true);
        assertTrue(AppLockManager2.checkAppLock(null, PKG, null));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockVerifyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("key_lock_pwd_type", -1));
        assertEquals(PKG, started.getStringExtra("key_app_pkg_name"));
        assertFalse(AppLockController.checkLock(null, PKG, null));      // a verify is already open

        // Unlocked, then the app goes to the background: locked again.
        AppLockManager.getInstance().setVerifying(false);
        AppLockController.getInstance().setUnlocked(true);
        assertFalse(AppLockController.checkLock(null, PKG, null));
        Activity shown = Robolectric.buildActivity(Host.class).setup().get();
        AppLockLifecycleCallbacks callbacks = new AppLockLifecycleCallbacks();
        callbacks.onActivityStarted(shown);
        callbacks.onActivityStopped(shown);
        assertTrue(AppLockController.checkLock(null, PKG, null));
    }

    @Test
    public void settingsTypeSwitchAndCreateScreenShareTheStoredType() {
        savePattern("0125");
        AppLockController.getInstance().setUnlocked(true);
        AppLockSettingActivity settings = Robolectric.buildActivity(AppLockSettingActivity.class).setup().get();
        // Settings sets up a PIN for the PIN type; the create screen stores it and its type.
        AppLockController.getInstance().startSetupPassword(settings, AppLockManager.TYPE_PIN, 1001);
        Intent createIntent = Shadows.shadowOf(settings).getNextStartedActivity();
        AppLockCreateActivity create = Robolectric.buildActivity(AppLockCreateActivity.class, createIntent).setup().get();
        typePin(create, "1234");
        typePin(create, "1234");
        assertTrue(create.isFinishing());
        assertEquals(AppLockManager.TYPE_PIN, PasswordConfig.getPwdType());
        Shadows.shadowOf(settings).receiveResult(createIntent, Activity.RESULT_OK,
                Shadows.shadowOf(create).getResultIntent());
        ListView list = settings.findViewById(R.id.listView);
        SettingItem typeRow = (SettingItem) list.getAdapter().getItem(0);
        assertEquals(settings.getString(R.string.item_pwd_type_number), typeRow.value);

        // Switching back to pattern in settings is what the verify screen is then asked for.
        PwdTypeOption pattern = settings.buildPwdTypeOptions().get(0);
        settings.applyPwdType(0, typeRow, pattern);
        assertEquals(AppLockManager.TYPE_PATTERN, PasswordConfig.getPwdType());
        AppLockController.getInstance().setUnlocked(false);
        AppLockManager.getInstance().setVerifying(false);
        assertTrue(AppLockController.checkLock(null, PKG, null));
        Intent verify = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockManager.TYPE_PATTERN, verify.getIntExtra("key_lock_pwd_type", -1));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void retrieveSendsCodeRefusesWrongOneAndSetsNewPassword() throws Exception {
        ApiServer.start(18765);   // the port of api_base_url
        try {
            String email = "owner@example.com";
            AccountPrefs.setSecurityEmail(email);
            savePattern("0125");
            RetrievePwdActivity retrieve = Robolectric.buildActivity(RetrievePwdActivity.class).setup().get();
            assertFalse(PasswordConfig.isLockEnabled());
            retrieve.findViewById(R.id.retrieve_action).performClick();
            await(() -> retrieve.getSupportFragmentManager().getBackStackEntryCount() == 1);
            String code = ApiServer.getLastCode(email);
            assertEquals(email, ApiServer.getOutbox().get(0).getString("to"));

            EditText input = retrieve.findViewById(R.id.retrieve_code);
            View action = retrieve.findViewById(R.id.retrieve_action);
            input.setText("000000".equals(code) ? "111111" : "000000");
            action.performClick();
            await(action::isEnabled);
            assertNull(Shadows.shadowOf(retrieve).getNextStartedActivity());

            input.setText(code);
            action.performClick();
            await(() -> Shadows.shadowOf(retrieve).peekNextStartedActivityForResult() != null);
            Intent createIntent = Shadows.shadowOf(retrieve).getNextStartedActivity();
            assertEquals(AppLockController.OP_RESET, createIntent.getIntExtra("key_operation_type", -1));
            AppLockCreateActivity create = Robolectric.buildActivity(AppLockCreateActivity.class, createIntent).setup().get();
            draw(create, "3456");
            draw(create, "3456");
            Shadows.shadowOf(retrieve).receiveResult(createIntent, Activity.RESULT_OK,
                    Shadows.shadowOf(create).getResultIntent());
            assertEquals("3456", AppLockManager.getInstance().getPattern());
            assertTrue(PasswordConfig.isLockEnabled());
            assertTrue(retrieve.isFinishing());
        } finally {
            ApiServer.stop();
        }
    }
}
