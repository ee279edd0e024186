/*
 * Walks the app lock flows in Robolectric: first setup of a PIN and recovery email, and the check
 * on return from the background. It also covers the lock settings list, recovery by emailed code
 * against a local ApiServer, and the notification transition into Main. Screens opened through
 * open() keep their controllers, so closeFinished can destroy finished ones as the system would,
 * and started() skips unrelated intents to reach the wanted one. Results between screens are
 * passed by hand with receiveResult, using the result intent the create screen set. PINs and
 * patterns are entered with typePin and draw.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import static com.talrobex.dualspaceprox.applock.AppLockTest.draw;
import static com.talrobex.dualspaceprox.applock.AppLockTest.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talrobex.apiserver.ApiServer;
import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.TestApps;
import com.talrobex.dualspaceprox.applock.AppLockController;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.dualspace.model.MenuItemModel;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.ui.activity.FreeTrialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import locksettings.SettingItem;

/** The app lock jobs J14-J18, each driven from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private Application app;
    /**
     * Each controller built through open(), kept so closeFinished can later destroy the ones that
     * finished.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.allowPermissions();
    }

    @After
    public void tearDown() {
        // Only j17 starts the server, but it is stopped after each test.
        ApiServer.stop();
    }

    /** The next started activity of class c (others started meanwhile are skipped), or null. */
    private Intent started(Class<?> c) {
        // Matches on the component's class name, so intents without a component, such as the home
        // intent, never match here.
        return started(i -> i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()));
    }

    /**
     * Pops started intents oldest first and drops non-matching ones for good, so an intent skipped
     * here cannot be found by a later call.
     */
    private Intent started(Predicate<Intent> which) {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            if (which.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup runs create, start and resume, and the controller is kept for later lifecycle
        // steps.
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Destroys the opened screens that finished, as the system does. */
    private void closeFinished() {
        // Only finished screens not yet destroyed go through pause, stop and destroy, so calling
        // again leaves already destroyed ones alone.
        for (ActivityController<?> controller : opened) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private static void makeVip() throws Exception {
        // Buys the monthly subscription through TestApps and checks that VipManager reports VIP
        // before going on.
        TestApps.buy("vip_1_month");
        assertTrue(VipManager.getInstance().isVip());
    }

    /** A PIN set up earlier; the user is inside the app (unlocked). */
    private static void savedPin(String pin) {
        // Stores the PIN, selects the PIN type and marks the controller unlocked, so opening Main
        // does not itself ask for the PIN.
        AppLockManager.getInstance().setPin(pin);
        AppLockManager.getInstance().setPwdType(AppLockManager.TYPE_PIN);
        AppLockController.getInstance().setUnlocked(true);
    }

    private static void clickDialogButton(int id) {
        // Acts on the most recent dialog, which must be showing, and idles so the click's
        // follow-up work runs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        TestApps.idle();
    }

    @Test
    public void j14_firstSetupPinThenRecoveryEmail() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // With no password yet, the password lock menu entry opens the lock type chooser.
        main.onMenuItemClick(new MenuItemModel(R.string.password_lock, 0));
        SelectLockTypeActivity select = open(SelectLockTypeActivity.class, started(SelectLockTypeActivity.class));

        // Choosing PIN as a non-VIP starts the free trial gate instead, and no PIN is stored.
        select.findViewById(R.id.btn_password).performClick();
        assertNotNull(started(FreeTrialActivity.class));   // not VIP: the gate stays
        assertEquals("", AppLockManager.getInstance().getPin());

        makeVip();
        select.findViewById(R.id.btn_password).performClick();
        Intent createIntent = started(AppLockCreateActivity.class);
        AppLockCreateActivity create = open(AppLockCreateActivity.class, createIntent);
        TextView prompt = create.findViewById(R.id.tv_prompt_msg);
        assertEquals(create.getString(R.string.enter_a_new_number_pwd), prompt.getText().toString());
        // The create screen asks twice; the mismatch keeps the first PIN, since the third entry,
        // 1234 again, is taken as its confirmation and saves it.
        typePin(create, "1234");
        assertEquals(create.getString(R.string.enter_number_again_to_confirm), prompt.getText().toString());
        typePin(create, "1235");
        assertEquals(create.getString(R.string.lock_pin_mismatch), prompt.getText().toString());
        assertFalse(create.isFinishing());
        typePin(create, "1234");
        assertEquals(create.getString(R.string.pin_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
        assertTrue(AppLockManager.getInstance().hasPassword());

        // The create screen's result is handed to the chooser by hand; on RESULT_OK the chooser
        // finishes and starts the email setup screen.
        Shadows.shadowOf(select).receiveResult(createIntent, Activity.RESULT_OK, Shadows.shadowOf(create).getResultIntent());
        assertTrue(select.isFinishing());
        SetupEmailActivity email = open(SetupEmailActivity.class, started(SetupEmailActivity.class));
        assertNull(started(AppLockVerifyActivity.class));   // just set up: not asked for it again
        EditText input = email.findViewById(R.id.edit_email);
        // An entry that is not an address shape is refused with a toast, and nothing is stored.
        input.setText("not-an-address");
        email.findViewById(R.id.btn_confirm).performClick();
        assertEquals(email.getString(R.string.please_enter_valid_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", AccountPrefs.getSecurityEmail());
        // Surrounding spaces are trimmed before the address is saved; Main is then started and the
        // email screen finishes.
        input.setText(" owner@example.com ");
        email.findViewById(R.id.btn_confirm).performClick();
        assertEquals("owner@example.com", AccountPrefs.getSecurityEmail());
        assertNotNull(started(MainActivity.class));
        assertTrue(email.isFinishing());
    }

    @Test
    public void j15_returnToAppAsksForPassword() throws Exception {
        savedPin("1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Main opens without asking; the ask comes only after the app goes to the background and
        // returns.
        assertNull(started(AppLockVerifyActivity.class));
        main.pause().stop();                       // home: the app goes to the background
        main.restart().start().resume();           // and comes back
        AppLockVerifyActivity screen = open(AppLockVerifyActivity.class, started(AppLockVerifyActivity.class));
        TextView prompt = screen.findViewById(R.id.lock_header_prompt);

        // The first wrong PIN shows the wrong-PIN prompt, and the loop adds max minus 2 more. With
        // a maxRetryCount of 5, for example, four wrong entries show no dialog and the fifth opens
        // the forgot-password dialog.
        typePin(screen, "0000");
        assertTrue(prompt.getText().toString().startsWith(screen.getString(R.string.lock_verify_wrong_pin)));
        int max = AppLockController.getInstance().getConfig().maxRetryCount;
        for (int i = 2; i < max; i++) {
            typePin(screen, "0000");
        }
        assertNull(ShadowDialog.getLatestDialog());
        typePin(screen, "0000");
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title);
        assertEquals(screen.getString(R.string.forget_password), title.getText().toString());
        // Declining the dialog leaves the verify screen in place and locked.
        clickDialogButton(R.id.dlg_negative);

        screen.onBackPressed();                    // back: home, still locked
        assertTrue(screen.isFinishing());
        assertNotNull(started(i -> i.hasCategory(Intent.CATEGORY_HOME)));
        // Destroys the finished verify screen, then Main goes to the background and back, which
        // starts verify again.
        closeFinished();
        main.pause().stop();
        main.restart().start().resume();
        // The phone turned on the page: the restored lock input is the only one, and it unlocks.
        ActivityController<AppLockVerifyActivity> turned = Robolectric.buildActivity(AppLockVerifyActivity.class,
                started(AppLockVerifyActivity.class)).setup().recreate();
        // The recreated screen is tracked like the others, so closeFinished destroys it once the
        // correct PIN finishes it.
        opened.add(turned);
        AppLockVerifyActivity again = turned.get();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.container)).getChildCount());
        typePin(again, "1234");
        assertTrue(again.isFinishing());
        closeFinished();
        // After the correct PIN, Main resumes with no new verify screen started.
        main.pause().resume();
        assertNull(started(AppLockVerifyActivity.class));
    }

    @Test
    public void j16_lockSettings() throws Exception {
        // Fingerprint hardware is reported present, with nothing enrolled until later in the test.
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        makeVip();
        savedPin("1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With a VIP user and a saved PIN, the menu entry opens lock settings instead of the type
        // chooser.
        main.get().onMenuItemClick(new MenuItemModel(R.string.password_lock, 0));
        ActivityController<AppLockSettingActivity> shown =
                Robolectric.buildActivity(AppLockSettingActivity.class, started(AppLockSettingActivity.class)).setup();
        // Main is stopped so later returns to the foreground are driven through the settings
        // screen.
        main.pause().stop();
        AppLockSettingActivity settings = shown.get();
        ListView list = settings.findViewById(R.id.listView);

        // Type row: pattern has none yet -> setup dialog -> create screen -> switched.
        list.performItemClick(null, 0, 0);
        // Row 0 opens the type dialog; child 0 of its radio group is the choice that ends up as
        // the pattern type.
        RadioGroup types = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_list);
        types.getChildAt(0).performClick();
        clickDialogButton(R.id.dlg_positive);
        Intent createIntent = started(AppLockCreateActivity.class);
        AppLockCreateActivity create = open(AppLockCreateActivity.class, createIntent);
        // The same pattern drawn twice is saved; handing the result back makes settings switch the
        // type and update row 0's value.
        draw(create, "0125");
        draw(create, "0125");
        Shadows.shadowOf(settings).receiveResult(createIntent, Activity.RESULT_OK, Shadows.shadowOf(create).getResultIntent());
        assertEquals(AppLockManager.TYPE_PATTERN, AppLockManager.getInstance().getPwdType());
        assertEquals(settings.getString(R.string.item_pwd_type_pattern), ((SettingItem) list.getAdapter().getItem(0)).value);
        // With a PIN already there, choosing it switches at once.
        list.performItemClick(null, 0, 0);
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_list)).getChildAt(1).performClick();
        // Child 1 is the PIN, and since a PIN is already stored, the switch happens on the click
        // with no create screen.
        assertEquals(AppLockManager.TYPE_PIN, AppLockManager.getInstance().getPwdType());

        // Change row: a new PIN replaces the old one.
        list.performItemClick(null, 1, 1);
        // Row 1 starts the create screen for a new password.
        createIntent = started(AppLockCreateActivity.class);
        create = open(AppLockCreateActivity.class, createIntent);
        // Counts toasts from here: entering and confirming 5678 and delivering the result add
        // exactly one.
        int toasts = ShadowToast.shownToastCount();
        typePin(create, "5678");
        typePin(create, "5678");
        Shadows.shadowOf(settings).receiveResult(createIntent, Activity.RESULT_OK, Shadows.shadowOf(create).getResultIntent());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(AppLockManager.getInstance().checkSecret(AppLockManager.TYPE_PIN, "5678"));
        assertFalse(AppLockManager.getInstance().checkSecret(AppLockManager.TYPE_PIN, "1234"));

        // Email row.
        list.performItemClick(null, 2, 2);
        // Row 2 starts the email setup screen.
        assertNotNull(started(SetupEmailActivity.class));

        // Lock off (after confirming), then nothing asks on return; on again.
        settings.findViewById(R.id.iv_right).performClick();
        // The lock switch asks for confirmation, and here the negative button is the one that
        // turns the lock off.
        clickDialogButton(R.id.dlg_negative);
        assertFalse(AppLockManager.getInstance().isLockEnabled());
        // With the lock off, a background round trip of settings starts no verify screen; switched
        // on again, the next return asks, with PIN as the type extra.
        closeFinished();
        shown.pause().stop();
        shown.restart().start().resume();
        assertNull(started(AppLockVerifyActivity.class));
        settings.findViewById(R.id.iv_right).performClick();
        assertTrue(AppLockManager.getInstance().isLockEnabled());
        shown.pause().stop();
        shown.restart().start().resume();
        assertEquals(AppLockManager.TYPE_PIN, started(AppLockVerifyActivity.class).getIntExtra("key_lock_pwd_type", -1));
        // Marks the controller unlocked again, since the verify screen started above is never
        // opened.
        AppLockController.getInstance().setUnlocked(true);

        // Fingerprint row: none enrolled -> its dialog; enrolled, it shows what is stored and toggles.
        list.performItemClick(null, 3, 3);
        // Row 3 with no enrolled fingerprint shows the no-fingerprints dialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title);
        assertEquals(settings.getString(R.string.no_fingerprints_registered), title.getText().toString());
        // After one fingerprint is enrolled and the permission granted, a fresh settings screen
        // reads the new state: row 3 starts unchecked and a click enables fingerprint unlock.
        fm.setDefaultFingerprints(1);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        settings = open(AppLockSettingActivity.class, null);
        list = settings.findViewById(R.id.listView);
        SettingItem row = (SettingItem) list.getAdapter().getItem(3);
        assertFalse(row.checked);
        list.performItemClick(null, 3, 3);
        assertTrue(row.checked && AppLockManager.getInstance().isFingerprintEnabled());
    }

    @Test
    public void j17_forgotPasswordByEmailCode() throws Exception {
        // Recovery gets its emailed code from the local ApiServer.
        ApiServer.start(18765);
        String mail = "owner@example.com";
        AccountPrefs.setSecurityEmail(mail);
        savedPin("1234");
        // Locked, with a security email stored, the verify screen is opened directly with type
        // extra 2 for this app's package.
        AppLockController.getInstance().setUnlocked(false);
        AppLockVerifyActivity verify = open(AppLockVerifyActivity.class, new Intent(app, AppLockVerifyActivity.class)
                .putExtra("key_lock_pwd_type", 2).putExtra("key_app_pkg_name", app.getPackageName()));
        // Exactly maxRetryCount wrong entries reach the limit and open the forgot-password dialog,
        // whose positive button starts recovery.
        int max = AppLockController.getInstance().getConfig().maxRetryCount;
        for (int i = 0; i < max; i++) {
            typePin(verify, "0000");
        }
        clickDialogButton(R.id.dlg_positive);
        RetrievePwdActivity retrieve = open(RetrievePwdActivity.class, started(RetrievePwdActivity.class));
        // Opening recovery turns the lock off while it runs.
        assertFalse(AppLockManager.getInstance().isLockEnabled());

        View action = retrieve.findViewById(R.id.retrieve_action);
        // The first action requests a code and pushes the code step as one back stack entry,
        // awaited by polling.
        action.performClick();
        TestApps.waitFor(() -> retrieve.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // Back at the code step asks first; confirming goes back to the first step.
        retrieve.onBackPressed();
        // Confirming the back prompt pops the code step to an empty back stack, and the action is
        // pressed again for a fresh code.
        clickDialogButton(R.id.dlg_positive);
        TestApps.waitFor(() -> retrieve.getSupportFragmentManager().getBackStackEntryCount() == 0);
        retrieve.findViewById(R.id.retrieve_action).performClick();
        TestApps.waitFor(() -> retrieve.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // The server keeps the last code sent to this address, and a wrong code is built as a
        // six-digit string that differs from it.
        String code = ApiServer.getLastCode(mail);
        EditText input = retrieve.findViewById(R.id.retrieve_code);
        action = retrieve.findViewById(R.id.retrieve_action);
        input.setText("000000".equals(code) ? "111111" : "000000");
        action.performClick();
        // The button re-enables once the reply to the wrong code has arrived.
        TestApps.waitFor(action::isEnabled);
        assertEquals(retrieve.getString(R.string.retrieve_wrong_code), ShadowToast.getTextOfLatestToast());
        input.setText(code);
        action.performClick();
        // The intent is caught inside the polled lambda through a one-element array, since a
        // lambda can assign an array element but not a local variable.
        Intent[] createIntent = new Intent[1];
        TestApps.waitFor(() -> (createIntent[0] = started(AppLockCreateActivity.class)) != null);
        AppLockCreateActivity create = open(AppLockCreateActivity.class, createIntent[0]);
        typePin(create, "4321");
        typePin(create, "4321");
        // Delivering the new PIN's result finishes recovery, turns the lock on with 4321 and
        // starts verify at once with PIN as the type.
        Shadows.shadowOf(retrieve).receiveResult(createIntent[0], Activity.RESULT_OK, Shadows.shadowOf(create).getResultIntent());
        assertTrue(retrieve.isFinishing());
        assertTrue(AppLockManager.getInstance().isLockEnabled());
        assertTrue(AppLockManager.getInstance().checkSecret(AppLockManager.TYPE_PIN, "4321"));
        Intent again = started(AppLockVerifyActivity.class);    // the new password is asked for at once
        assertEquals(AppLockManager.TYPE_PIN, again.getIntExtra("key_lock_pwd_type", -1));

        // Back at the first step closes and turns the lock back on; a turn of the phone before
        // keeps that one step.
        RetrievePwdActivity second = Robolectric.buildActivity(RetrievePwdActivity.class).setup().recreate().get();
        // The recreated screen holds a single step in its container, and opening it turned the
        // lock off again.
        assertEquals(1, ((ViewGroup) second.findViewById(R.id.container)).getChildCount());
        assertFalse(AppLockManager.getInstance().isLockEnabled());
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertTrue(AppLockManager.getInstance().isLockEnabled());
    }

    @Test
    public void j18_transitionOpensMain() {
        // Starts recording reports so the open event logged by the transition can be read back.
        TestApps.recordReports();
        StartAppTransitionActivity transition = open(StartAppTransitionActivity.class, new Intent(app,
                StartAppTransitionActivity.class).putExtra(StartAppTransitionActivity.keyFrom,
                StartAppTransitionActivity.fromNotification));
        // Coming from a notification, the transition starts Main with MAIN_FROM_BROWSER, finishes,
        // and logs an open event naming from_notification.
        Intent main = started(MainActivity.class);
        assertEquals(MainActivity.MAIN_FROM_BROWSER, main.getStringExtra(MainActivity.EXTRA_MAIN_FROM));
        assertTrue(transition.isFinishing());
        String logs = TestApps.reports();
        assertTrue(logs, logs.contains("app_env/app_open=from_notification"));
    }
}
