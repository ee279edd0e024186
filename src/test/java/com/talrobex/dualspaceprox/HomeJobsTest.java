package com.talrobex.dualspaceprox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.ui.activity.FreeTrialActivity;
import com.talrobex.dualspaceprox.ui.widget.LauncherItemView;
import com.talrobex.dualspaceprox.util.ShortcutHandleActivity;
import com.talrobex.dualspaceprox.va.VappLoadingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home grid jobs J5-J8, J10 and J11 on the engine stand-in, each from its own start: MainActivity
 * as Splash starts it for an initialized app with two clones, a pinned shortcut, package broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private static final String NOTES = "com.example.notes";

    private Application app;
    private ShadowApplication shadowApp;
    private final List<Intent> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
        TestApps.allowPermissions();
        TestApps.install(CHAT, "Chat");
        TestApps.install(MAIL, "Mail");
        TestApps.cloneAll(CHAT, MAIL);
    }

    /** Starts the home screen as Splash does. */
    private MainActivity startMain() throws Exception {
        return startMain(new Intent(app, MainActivity.class).putExtra(MainActivity.KEY_FIRST_INIT, false));
    }

    /** Starts the home screen, waits for its grid (clones + plus tile); keeps what it opened in {@link #opened}. */
    private MainActivity startMain(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final GridView grid = grid(main);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApps.waitFor(() -> grid.getAdapter() != null
                && grid.getAdapter().getCount() == InstalledAppManager.getInstance().getApps().size() + 1
                && grid.getChildCount() == grid.getAdapter().getCount());
        for (Intent next = shadowApp.getNextStartedActivity(); next != null; next = shadowApp.getNextStartedActivity()) {
            opened.add(next);
        }
        return main;
    }

    private static GridView grid(MainActivity main) {
        return main.findViewById(R.id.main_grid);
    }

    private static LauncherItemView tile(MainActivity main, int position) {
        return (LauncherItemView) grid(main).getChildAt(position);
    }

    private static void tap(MainActivity main, int position) {
        grid(main).performItemClick(tile(main, position), position, position);
        TestApps.idle();
    }

    private static void touch(GridView grid, int action, View at) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, at.getLeft() + at.getWidth() / 2f,
                at.getTop() + at.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses a tile until DragGridView enters drag mode (the item menu opens); the finger stays down. */
    private static void longPress(MainActivity main, int position) {
        touch(grid(main), MotionEvent.ACTION_DOWN, tile(main, position));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Long press, lift, then the menu item. */
    private void menu(MainActivity main, int position, int item) {
        longPress(main, position);
        touch(grid(main), MotionEvent.ACTION_UP, tile(main, position));
        PopupWindow popup = shadowApp.getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View entry = popup.getContentView().findViewById(item);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        TestApps.idle();
    }

    private static List<String> labels(MainActivity main) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid(main).getChildCount() - 1; i++) {
            labels.add(tile(main, i).getAppNameView().getText().toString());
        }
        return labels;
    }

    /** The engine loses a clone without telling the list (e.g. its data was cleared). */
    private void engineForgets(String pkg) {
        app.getSharedPreferences("va_registry", 0).edit().remove(pkg).commit();
        VirtualCore.get().initVirtualProcess();
    }

    @Test
    public void j5_tapCloneLaunchesIt() throws Exception {
        engineForgets(MAIL);
        MainActivity main = startMain();
        assertEquals(Arrays.asList("Chat", "Mail"), labels(main));

        tap(main, 0);
        // First start of a clone: the one-time hint, confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.launch_hint_ok).performClick();
        TestApps.idle();
        Intent loading = shadowApp.getNextStartedActivity();
        assertEquals(VappLoadingActivity.class.getName(), loading.getComponent().getClassName());
        VappLoadingActivity screen = Robolectric.buildActivity(VappLoadingActivity.class, loading).setup().get();
        assertEquals("Starting Chat…", ((TextView) screen.findViewById(R.id.tv_open_text)).getText().toString());
        assertEquals(CHAT, shadowApp.getNextStartedActivity().getComponent().getPackageName());

        // A clone the engine no longer has is restored, not launched.
        tap(main, 1);
        View progress = main.findViewById(R.id.main_progress);
        TestApps.waitFor(() -> VirtualCore.get().isAppInstalledAsUser(0, MAIL) && progress.getVisibility() == View.GONE);
        TextView progressText = main.findViewById(R.id.main_progress_text);
        assertTrue(progressText.getText().toString().contains("Mail"));
        assertNull(shadowApp.getNextStartedActivity());

        // Its first start has a hint of its own, and confirming it starts Mail, not Chat.
        tap(main, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.launch_hint_ok).performClick();
        TestApps.idle();
        Robolectric.buildActivity(VappLoadingActivity.class, shadowApp.getNextStartedActivity()).setup();
        assertEquals(MAIL, shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void j6_itemMenu() throws Exception {
        engineForgets(MAIL);
        InstalledAppManager.getInstance().loadApps();
        MainActivity main = startMain();

        // Install: offered for the clone the engine lost; it goes back in, listed once.
        menu(main, 1, R.id.dlg_menu_install);
        TestApps.waitFor(() -> main.findViewById(R.id.main_progress).getVisibility() == View.GONE);
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, MAIL));
        assertEquals(Arrays.asList("Chat", "Mail"), labels(main));

        // Shortcut: VIP only, others get the free trial.
        menu(main, 0, R.id.dlg_menu_shortcut);
        assertEquals(FreeTrialActivity.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());

        // Rename: empty, too long and taken names are refused, a good one shows and is kept.
        menu(main, 0, R.id.dlg_menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.dlg_edit);
        String[][] refused = {{"", "The name cannot be empty"},
                {"123456789012345678901", "The name can be at most 20 characters"},
                {"Mail", "That name is already in use"}};
        for (String[] attempt : refused) {
            name.setText(attempt[0]);
            rename.findViewById(R.id.dlg_positive).performClick();
            assertEquals(attempt[1], ShadowToast.getTextOfLatestToast());
            assertTrue(rename.isShowing());
        }
        name.setText("Work chat");
        rename.findViewById(R.id.dlg_positive).performClick();
        TestApps.idle();
        assertFalse(rename.isShowing());
        assertEquals(Arrays.asList("Work chat", "Mail"), labels(main));
        assertEquals("Work chat", InstalledAppManager.getInstance().loadApps().get(0).getAlias());

        // Delete: confirmed, the clone leaves the grid and the engine.
        menu(main, 0, R.id.dlg_menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        TestApps.idle();
        assertEquals("Work chat removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Mail"), labels(main));
        assertFalse(VirtualCore.get().isAppInstalled(CHAT));
    }

    /** Long-presses the tile at from, drags it over the tile at to and lets go. */
    private static void drag(MainActivity main, int from, int to) {
        longPress(main, from);
        touch(grid(main), MotionEvent.ACTION_MOVE, tile(main, to));
        TestApps.idle();
        touch(grid(main), MotionEvent.ACTION_UP, tile(main, to));
        TestApps.idle();
    }

    @Test
    public void j7_dragKeepsOrder() throws Exception {
        MainActivity main = startMain();
        // A gesture the system cancels ends the drag: the pressed tile shows again.
        longPress(main, 0);
        assertEquals(View.INVISIBLE, tile(main, 0).getVisibility());
        touch(grid(main), MotionEvent.ACTION_CANCEL, tile(main, 0));
        assertEquals(View.VISIBLE, tile(main, 0).getVisibility());
        shadowApp.getLatestPopupWindow().dismiss();   // the item menu the long press opened
        TestApps.idle();

        drag(main, 0, 1);
        assertEquals(Arrays.asList("Mail", "Chat"), labels(main));
        // The plus tile (last) takes part in no move.
        drag(main, 1, 2);
        assertEquals(Arrays.asList("Mail", "Chat"), labels(main));
        assertEquals(Boolean.TRUE, tile(main, 2).getTag(R.id.plus_sign_tag));

        List<String> restarted = new ArrayList<>();
        for (AppItemModel model : InstalledAppManager.getInstance().loadApps()) {
            restarted.add(model.getAlias());
        }
        assertEquals(Arrays.asList("Mail", "Chat"), restarted);
    }

    @Test
    public void j8_disabledCloneIsRemoved() throws Exception {
        app.getPackageManager().setApplicationEnabledSetting(CHAT,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        MainActivity main = startMain();
        tap(main, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        TestApps.idle();
        assertEquals(Arrays.asList("Mail"), labels(main));
        assertFalse(VirtualCore.get().isAppInstalled(CHAT));

        // The same dialog when Main is started for a disabled app (from a shortcut).
        MainActivity.startDisableApp(MAIL);
        Intent disable = shadowApp.getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, disable).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        TestApps.idle();
        assertTrue(InstalledAppManager.getInstance().getApps().isEmpty());
        assertFalse(VirtualCore.get().isAppInstalled(MAIL));
    }

    @Test
    public void j10_shortcutOpensCloneForVipOnly() throws Exception {
        VirtualCore.get().createShortcut(0, CHAT, null, null);
        Intent shortcut = pinnedShortcut(CHAT + "@0");

        // Not VIP: back to Main with the expired flag, and Main opens the free trial.
        Robolectric.buildActivity(ShortcutHandleActivity.class, shortcut).setup();
        TestApps.idle();
        Intent toMain = shadowApp.getNextStartedActivity();
        assertTrue(toMain.getBooleanExtra("from_shortcut_dualspace_vip_expired", false));
        MainActivity main = startMain(toMain);
        assertEquals(FreeTrialActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals(FreeTrialActivity.SOURCE_SHORTCUT_VIP_EXPIRED, opened.get(0).getStringExtra("from"));

        // VIP (a purchase handed to VipManager by the test): the clone starts.
        TestApps.buy("vip_1_month");
        ShortcutHandleActivity handle = Robolectric.buildActivity(ShortcutHandleActivity.class, shortcut).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.launch_hint_ok).performClick();
        TestApps.waitFor(handle::isFinishing);
        assertEquals(CHAT, shadowApp.getNextStartedActivity().getComponent().getPackageName());

        // A VIP's shortcut from the item menu, for a clone the engine lost (installed first).
        engineForgets(MAIL);
        menu(main, 1, R.id.dlg_menu_shortcut);
        TestApps.waitFor(() -> VirtualCore.get().isAppInstalledAsUser(0, MAIL)
                && main.findViewById(R.id.main_progress).getVisibility() == View.GONE);
        assertNotNull(pinnedShortcut(MAIL + "@0"));
        // The grid takes taps again: a VIP's tap starts the clone at once.
        tap(main, 0);
        assertEquals(CHAT, shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }

    private Intent pinnedShortcut(String id) {
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (info.getId().equals(id)) {
                return info.getIntent();
            }
        }
        return null;
    }

    @Test
    public void j11_packageEventsUpdateTheGrid() throws Exception {
        MainActivity main = startMain();
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        // The host app of a clone is removed from the device: its clone goes too.
        pm.removePackage(CHAT);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CHAT)));
        TestApps.idle();
        assertEquals(Arrays.asList("Mail"), labels(main));
        assertFalse(VirtualCore.get().isAppInstalled(CHAT));

        // The engine installs a copy of an APK: it joins the grid, and outlives its host app.
        TestApps.install(NOTES, "Notes");
        String apk = app.getPackageManager().getApplicationInfo(NOTES, 0).sourceDir;
        VirtualCore.get().installPackage(NOTES, apk, 0, VirtualCore.MODE_COPY_APK);
        TestApps.idle();
        assertEquals(Arrays.asList("Mail", "Notes"), labels(main));
        pm.removePackage(NOTES);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES)));
        TestApps.idle();
        assertEquals(Arrays.asList("Mail", "Notes"), labels(main));

        // The engine removes it: it leaves the grid.
        VirtualCore.get().uninstallPackageAsUser(NOTES, 0);
        TestApps.idle();
        assertEquals(Arrays.asList("Mail"), labels(main));
    }
}
