/*
 * Robolectric tests that each drive one job of the app from its own entry point: the main menu,
 * the boost service, install-referrer reporting, speed mode, the cross-promo and insert-ad
 * screens, the preferences provider, and host-app updates with the self-update shortcut. setUp
 * takes the application from Robolectric and allows permissions before each test, and tearDown
 * stops the API server after each one. A started screen is not run by itself: a test reads the
 * recorded intent through next() or nextClass() and, where it needs the screen, builds it with
 * start(). Results are read back through the app's singletons, the shadow ActivityManager, dialogs
 * and views.
 */
package com.talrobex.dualspaceprox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.apiserver.ApiServer;
import com.talrobex.dualspaceprox.ads.AdImageCache;
import com.talrobex.dualspaceprox.ads.InsertAdHandlerActivity;
import com.talrobex.dualspaceprox.ads.MainInsertAdHandlerActivity;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.receiver.InstallReferrerReceiver;
import com.talrobex.dualspaceprox.service.SuperBoostService;
import com.talrobex.dualspaceprox.share.ShareDialog;
import com.talrobex.dualspaceprox.ui.activity.FreeTrialActivity;
import com.talrobex.dualspaceprox.ui.activity.PurchaseVipActivity;
import com.talrobex.dualspaceprox.ui.activity.SettingActivity;
import com.talrobex.dualspaceprox.ui.activity.ShortCutInsertCleanRecommendActivity;
import com.talrobex.dualspaceprox.ui.activity.SpeedModeActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.SelectLockTypeActivity;
import com.talrobex.dualspaceprox.ui.dialog.LoadingDialog;
import com.talrobex.dualspaceprox.ui.dialog.SpeedModeDialog;
import com.talrobex.dualspaceprox.ui.dialog.UpgradeDialog;
import com.talrobex.dualspaceprox.ui.widget.MenuPopup;
import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;
import com.talrobex.dualspaceprox.updatemgr.CloneUpdateManager;
import com.talrobex.dualspaceprox.util.AppEnv;
import com.talrobex.dualspaceprox.util.pref.SharedPrefProvider;
import com.talrobex.dualspaceprox.va.VirtualAppManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** Jobs J9, J12, J13, J26-J30: each driven from its own start. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * The one host package that cloneChat installs and clones; j26 and j30 check results against
     * it.
     */
    private static final String CHAT = "com.example.chat";

    /**
     * Set again before every test; next() reads the activities started through this application's
     * shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.allowPermissions();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never start the server; only j30 starts it
        // here.
        ApiServer.stop();
    }

    /** One host app on the phone, cloned. */
    private void cloneChat() throws Exception {
        // Installs before cloning, so j26 and j30 work with CHAT both on the phone and cloned.
        TestApps.install(CHAT, "Chat");
        TestApps.cloneAll(CHAT);
    }

    /** The next screen started, as an intent. */
    private Intent next() {
        // Each call removes one recorded intent from the shadow and returns null once none are
        // left, so two calls never return the same start.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private String nextClass() {
        // Consumes the intent even when it returns null.
        Intent i = next();
        // Null covers both cases: nothing was started, or an implicit intent such as a store link
        // with no component.
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /** Starts the screen the intent names (it must name cls). */
    private <T extends Activity> T start(Class<T> cls, Intent started) {
        // Fails here rather than in the build when the expected screen was never started.
        assertNotNull(started);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so isFinishing() afterwards
        // shows whether the screen closed itself while starting.
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Opens the main menu from its top-bar entry and taps row i (share, setting, rate, lock, speed). */
    private void tapMenu(MainActivity main, int i) {
        // Each call opens the popup again, because the previous tap dismissed it.
        main.findViewById(R.id.dots_more).performClick();
        PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((MenuPopup) popup.getContentView()).getChildAt(i).performClick();
        // The asserts hold only if the tap both acted and dismissed the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void j9_mainMenuOpensEachEntry() throws Exception {
        cloneChat();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the start-up work first, so the prompts it opens are queued before the drain below.
        TestApps.idle();
        // The empty body is enough, since each next() call removes one intent.
        while (next() != null) {
            // skip what the start-up prompts opened
        }
        // Row 0 opens a dialog in place, so it is checked through ShadowDialog and not through the
        // started-intent queue.
        tapMenu(main, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tapMenu(main, 1);
        assertEquals(SettingActivity.class.getName(), nextClass());
        tapMenu(main, 2);
        // The store link is implicit, so it is read as a whole intent; nextClass() would return
        // null here.
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talrobex.dualspaceprox", store.getDataString());
        tapMenu(main, 3);
        assertEquals(SelectLockTypeActivity.class.getName(), nextClass());
        // Row 4 is tapped before the PIN is set, so rows 3 and 4 are first checked without a
        // password.
        tapMenu(main, 4);
        assertEquals(SpeedModeActivity.class.getName(), nextClass());
        // with a password set, the lock settings are VIP only: the unpaid user gets the trial popup
        AppLockManager.getInstance().setPin("1234");
        // The same row 3 as before now starts a different screen, and only the PIN set just above
        // has changed.
        tapMenu(main, 3);
        Intent trial = next();
        assertEquals(FreeTrialActivity.class.getName(), trial.getComponent().getClassName());
        assertEquals("password_lock", trial.getStringExtra("from"));

        // billing is ready: the remove-ads entry shows and opens the purchase page
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_vip_entry).getVisibility());
        // The entry must be VISIBLE (checked above) for this click to mean anything.
        main.findViewById(R.id.main_vip_entry).performClick();
        assertEquals(PurchaseVipActivity.class.getName(), nextClass());
    }

    @Test
    public void j12_boostServiceStartsAndPostsItsNotification() {
        // as the Application starts it (below API 31): no notification
        SuperBoostService.start(app, AppEnv.getProcessName());
        // The service is not started by Robolectric; the test takes the recorded intent and builds
        // the service from it.
        Intent plain = Shadows.shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        SuperBoostService service = Robolectric.buildService(SuperBoostService.class, plain).create().startCommand(0, 1).get();
        assertNull(Shadows.shadowOf(service).getLastForegroundNotification());

        // as every BaseActivity starts it (API 31+): in the foreground, with its notification
        Robolectric.buildActivity(SpeedModeActivity.class).setup();
        // Building the activity is the only thing between the two reads, so this intent comes from
        // its start-up.
        Intent boost = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SuperBoostService.class.getName(), boost.getComponent().getClassName());
        service = Robolectric.buildService(SuperBoostService.class, boost).create().startCommand(0, 1).get();
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void j13_installReferrerIsReported() {
        TestApps.recordReports();
        // The component is set explicitly, so the broadcast goes to InstallReferrerReceiver alone.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setComponent(new ComponentName(app, InstallReferrerReceiver.class))
                .putExtra("referrer", "utm_source=google&utm_medium=cpc");
        app.sendBroadcast(intent);
        // The report is checked only after the looper runs idle.
        TestApps.idle();
        String logs = TestApps.reports();
        assertTrue(logs, logs.contains("app_env/new_install_referrer=utm_source=google&utm_medium=cpc"));
        // The channel "google" is the utm_source value from the referrer sent above.
        assertTrue(logs, logs.contains("app_env/new_install_channel=google"));
    }

    @Test
    public void j26_speedModeOnThroughDialogOffAtOnce() throws Exception {
        cloneChat();
        // VirtualCore.applySpeedMode applies the mode by stopping the running clones
        ShadowActivityManager am = Shadows.shadowOf(app.getSystemService(ActivityManager.class));
        ActivityController<SpeedModeActivity> screen = Robolectric.buildActivity(SpeedModeActivity.class).setup();
        ToggleButton toggle = screen.get().findViewById(R.id.speed_mode_switch);
        // Speed mode starts out off for a fresh clone.
        assertFalse(toggle.isChecked());

        // Turning the mode on goes through a confirmation dialog; nothing changes until its
        // positive button is tapped.
        screen.get().findViewById(R.id.ll_content).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SpeedModeDialog);
        dialog.findViewById(R.id.dlg_positive).performClick();
        TestApps.idle();
        assertTrue(toggle.isChecked());
        assertFalse(VirtualAppManager.getInstance().isSpeedModeOff());
        // The shadow ActivityManager records the package it was asked to stop, which shows the
        // running clone was stopped.
        assertEquals(CHAT, am.getBackgroundPackage());
        // The screen is destroyed and built again, so the checked toggle below comes from stored
        // state and not from the old view.
        screen.pause().stop().destroy();

        screen = Robolectric.buildActivity(SpeedModeActivity.class).setup();
        toggle = screen.get().findViewById(R.id.speed_mode_switch);
        assertTrue(toggle.isChecked());
        // Clears the recorded package, so the last assert can only pass if turning the mode off
        // stopped CHAT again.
        ReflectionHelpers.setField(am, "backgroundPackage", null);
        screen.get().findViewById(R.id.ll_content).performClick();
        // Checked right after the click with no looper run and no dialog: turning off takes effect
        // at once.
        assertFalse(toggle.isChecked());
        assertTrue(VirtualAppManager.getInstance().isSpeedModeOff());
        assertEquals(CHAT, am.getBackgroundPackage());
    }

    @Test
    public void j27_crossPromoShowsCachedImageOrCloses() throws Exception {
        ShortCutInsertCleanRecommendActivity.start(app, true);
        // With no cached image yet, the screen closes itself as it starts.
        Activity empty = start(ShortCutInsertCleanRecommendActivity.class, next());
        assertTrue(empty.isFinishing());

        // The cache directory may not exist yet, so it is created before the file is written.
        AdImageCache.getFile("icon_popup_shortcut").getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(AdImageCache.getFile("icon_popup_shortcut"))) {
            // A 4x4 PNG is enough to give the screen a readable image at the cache path.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShortCutInsertCleanRecommendActivity.start(app, true);
        // The same start as above now keeps the screen open, since the image file exists.
        Activity promo = start(ShortCutInsertCleanRecommendActivity.class, next());
        assertFalse(promo.isFinishing());
        assertTrue(((ImageView) promo.findViewById(R.id.iv_bg)).getDrawable() instanceof BitmapDrawable);
        promo.findViewById(R.id.btn_ad).performClick();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://search?"));
        // The ad button both opens the store search and closes the promo.
        assertTrue(promo.isFinishing());
    }

    @Test
    public void j28_insertAdHostsFinishWithoutAnAd() {
        InsertAdHandlerActivity.launch("main", "p1", "1001");
        // Neither handler has an ad to show here, so each finishes during setup().
        assertTrue(start(InsertAdHandlerActivity.class, next()).isFinishing());
        MainInsertAdHandlerActivity.launch("main", "p1", "1007");
        assertTrue(start(MainInsertAdHandlerActivity.class, next()).isFinishing());
    }

    @Test
    public void j29_prefsProviderReadsBackEachType() {
        String file = "provider_test";
        SharedPrefProvider.setBoolean("b", true, file);
        SharedPrefProvider.setInt("i", 42, file);
        // 1L << 40 is 1099511627776, larger than any int, so a read-back that lost the upper bits
        // would fail.
        SharedPrefProvider.setLong("l", 1L << 40, file);
        SharedPrefProvider.setString("s", "text", file);
        SharedPrefProvider.setFloat("f", 1.5f, file);
        assertTrue(SharedPrefProvider.getBoolean("b", false, file));
        assertEquals(42, SharedPrefProvider.getInt("i", 0, file));
        assertEquals(1L << 40, SharedPrefProvider.getLong("l", 0, file));
        assertEquals("text", SharedPrefProvider.getString("s", null, file));
        // Delta 0 works because 1.5f is exactly representable.
        assertEquals(1.5f, SharedPrefProvider.getFloat("f", 0, file), 0f);
        // A key that was never written returns the passed default.
        assertNull(SharedPrefProvider.getString("absent", null, file));
    }

    @Test
    public void j30_hostUpdateReinstallsItsCloneAndShortcutOpensSelfUpdate() throws Exception {
        cloneChat();
        PackageInfo updated = app.getPackageManager().getPackageInfo(CHAT, 0);
        // Raising versionCode from the installed value to 2 and reinstalling makes CHAT look
        // updated on the phone.
        updated.versionCode = 2;
        updated.lastUpdateTime = 2;
        Shadows.shadowOf(app.getPackageManager()).installPackage(updated);
        // EXTRA_REPLACING true marks the package-added broadcast as an update of an existing
        // package, not a fresh install.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CHAT))
                .putExtra(Intent.EXTRA_REPLACING, true));
        TestApps.idle();
        // The update is only recorded as pending here; the clone is reinstalled later, when
        // MainActivity starts.
        assertTrue(CloneUpdateManager.getInstance().hasPendingUpdates());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        // waitFor polls until the loading dialog closes, which marks the end of the pending
        // reinstall.
        TestApps.waitFor(() -> !loading.isShowing());
        assertFalse(CloneUpdateManager.getInstance().hasPendingUpdates());
        assertFalse(VirtualAppManager.getInstance().hasUpdate(CHAT, 0));
        // The clone is still installed for user 0 after the reinstall.
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, CHAT));
        // The first MainActivity is destroyed before a second one is built from the shortcut
        // intent.
        main.pause().stop().destroy();

        // the server announced a newer app; a shortcut flagged for self update opens Main
        ApiServer.start(18765);
        // versionCode 99 is higher than the installed app's version.
        ApiServer.setUpdateInfo(new JSONObject().put("versionCode", 99).put("versionName", "9.9")
                .put("url", "https://example.com").put("desc", "new"));
        UpdateHelper.checkUpdate();
        // The update check finishes in the background, so the test polls until the latest info is
        // set.
        TestApps.waitFor(() -> UpdateHelper.getLatestInfo() != null);
        // Both shortcut extras are set, and the upgrade dialog below is the expected result of
        // opening Main this way.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from_shortcut", true)
                .putExtra("from_shortcut_dualspace_self_update_enable", true)).setup();
        TestApps.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
