/*
 * Follows the app's first screens in Robolectric: splash routing, the clone picker, the batch add
 * screen with its limit of nine, and the home grid with its plus tile. Each test fakes phone apps
 * through TestApps, clicks laid-out list items and checks which activity starts next and with
 * which extras. It also checks what the VirtualCore engine then reports installed. Background
 * cloning is awaited by polling until the screen finishes.
 */
package com.talrobex.dualspaceprox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.LaunchApp;
import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.TestApps;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.ui.widget.LauncherItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J1-J4: the app's start, the clone picker, the batch clone screen and the home grid. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
    }

    private static void settle() {
        // Advances the main looper's clock by one second, running every main-thread task due in
        // that time, so delayed posts from the screen have run.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The list's item at position, as laid out on screen. */
    private static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers ask only for items shown after settle.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertStarted(Intent intent, Class<?> screen) {
        // Compares class names, since the started intent's component holds the class by name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void j1_startRoutesFirstRunToPickerAndInitializedAppToHome() throws Exception {
        TestApps.phoneWithApps(1);
        assertTrue(InstalledAppManager.getInstance().isLoaded()); // the Application's background init

        // On a first run the splash starts the picker with from-type 1 once the looper has run,
        // and finishes.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        Intent picker = shadowApp.getNextStartedActivity();
        assertStarted(picker, CloneAppActivity.class);
        assertEquals(1, picker.getIntExtra("key_from_type", 0));
        assertTrue(splash.isFinishing());

        AccountPrefs.markFirstCloneDone();
        // Once the first clone is marked done, Main is started with no settle at all, so this
        // route runs at once, with KEY_FIRST_INIT false.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = shadowApp.getNextStartedActivity();
        assertStarted(main, MainActivity.class);
        assertFalse(main.getBooleanExtra(MainActivity.KEY_FIRST_INIT, true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void j2_pickerClonesPickedAppsAndOpensHome() throws Exception {
        final String[] pkgs = TestApps.phoneWithApps(3);
        Intent intent = new Intent(app, CloneAppActivity.class).putExtra("key_from_type", 1);
        final Activity picker = Robolectric.buildActivity(CloneAppActivity.class, intent).setup().get();
        settle();
        RecyclerView list = picker.findViewById(R.id.clone_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chat", ((TextView) item(list, 0).findViewById(R.id.clone_item_name)).getText().toString());

        picker.findViewById(R.id.clone_button).performClick(); // none picked
        assertEquals(app.getString(R.string.add_app_not_empty), ShadowToast.getTextOfLatestToast());
        // Settling after the empty click shows that nothing is cloned and no screen starts later
        // either.
        settle();
        assertTrue(InstalledAppManager.getInstance().getApps().isEmpty());
        assertNull(shadowApp.getNextStartedActivity());

        // Picks the first two of three apps: only those are installed for user 0, and the third is
        // not installed at all.
        item(list, 0).performClick();
        item(list, 1).performClick();
        picker.findViewById(R.id.clone_button).performClick();
        // Cloning runs in the background, so the test polls until the picker finishes before it
        // checks the engine.
        TestApps.waitFor(picker::isFinishing);
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, pkgs[0]));
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, pkgs[1]));
        assertFalse(VirtualCore.get().isAppInstalled(pkgs[2]));
        assertTrue(AccountPrefs.isAppInitialized());
        Intent main = shadowApp.getNextStartedActivity();
        assertStarted(main, MainActivity.class);
        // The picker opens Main with KEY_FIRST_INIT true and returns RESULT_OK to its caller.
        assertTrue(main.getBooleanExtra(MainActivity.KEY_FIRST_INIT, false));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
    }

    @Test
    public void j3_batchScreenChecksAtMostNineAndClonesThem() throws Exception {
        // Ten apps are one more than the screen lets the user check.
        final String[] pkgs = TestApps.phoneWithApps(10);
        Intent intent = new Intent(app, AddAppActivity.class).putExtra(AddAppActivity.EXTRA_FROM_TYPE, 1);
        final AddAppActivity screen = Robolectric.buildActivity(AddAppActivity.class, intent).setup().get();
        settle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(11, list.getAdapter().getItemCount()); // "others" header + 10 apps

        // Cloning with nothing checked gives the same empty-pick toast as the picker.
        screen.findViewById(R.id.btn_clone).performClick();
        assertEquals(app.getString(R.string.add_app_not_empty), ShadowToast.getTextOfLatestToast());

        // Tapping all ten rows (positions 1 to 10, after the header) checks the first nine and
        // refuses the tenth with the limit toast formatted with 9.
        for (int position = 1; position <= 10; position++) {
            item(list, position).performClick();
        }
        assertEquals(String.format(app.getString(R.string.add_app_count_limit), 9), ShadowToast.getTextOfLatestToast());
        // Tapping positions 3 to 9 again unchecks seven of the nine, and the tenth was never
        // checked, so positions 1 and 2 remain and two apps are cloned.
        for (int position = 3; position <= 9; position++) {
            item(list, position).performClick(); // leaves the first two checked
        }
        screen.findViewById(R.id.btn_clone).performClick();
        TestApps.waitFor(screen::isFinishing);
        assertEquals(2, InstalledAppManager.getInstance().getApps().size());
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, pkgs[0]));
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, pkgs[1]));
        Intent main = shadowApp.getNextStartedActivity();
        assertStarted(main, MainActivity.class);
        assertTrue(main.getBooleanExtra(MainActivity.KEY_FIRST_INIT, false));
    }

    @Test
    public void j4_homeGridListsClonesAndPlusTileOpensPicker() throws Exception {
        // Two clones, so the grid shows Chat, Mail and the plus tile: three children.
        String[] pkgs = TestApps.phoneWithApps(2);
        TestApps.cloneAll(pkgs);
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.KEY_FIRST_INIT, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final GridView grid = main.findViewById(R.id.main_grid);
        settle();
        // The grid gets its adapter and children asynchronously, so the test polls until three are
        // laid out.
        TestApps.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
        LauncherItemView chat = (LauncherItemView) grid.getChildAt(0);
        assertEquals("Chat", chat.getAppNameView().getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.corner_num).getVisibility());
        assertEquals("Mail", ((LauncherItemView) grid.getChildAt(1)).getAppNameView().getText().toString());
        View plus = grid.getChildAt(2);
        // The plus tile is recognised by its plus_sign_tag set to TRUE.
        assertEquals(Boolean.TRUE, plus.getTag(R.id.plus_sign_tag));

        // Drains every start Main made on its own, so the next read is the picker started by the
        // plus tile.
        while (shadowApp.getNextStartedActivity() != null) {
            // prompts Main opened at start
        }
        // Tapping the plus tile starts the picker for a result, and handing back RESULT_OK makes
        // Main finish.
        grid.performItemClick(plus, 2, 2);
        Intent picker = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertStarted(picker, CloneAppActivity.class);
        Shadows.shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }
}
