/*
 * Runs the singleton CloneUpdateManager through a single update of a package that is not
 * installed. The test checks that startUpdate moves the pending entry at once into the updating
 * state, and that the listener hears start and then finish. Between those two checks the loop
 * sleeps and idles the Robolectric main looper, so work posted there can run.
 */
package com.talrobex.dualspaceprox.updatemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** A clone update run always finishes and empties the pending list. */
@RunWith(RobolectricTestRunner.class)
public class CloneUpdateManagerTest {

    @Test
    public void pendingListClearedAfterStartUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        // The virtual app manager is attached to the application before any update is started.
        VirtualAppManager.getInstance().attach(app);
        final List<String> events = new ArrayList<>();
        CloneUpdateManager.Listener listener = new CloneUpdateManager.Listener() {
            @Override
            public void onUpdateStart() {
                events.add("start");
            }

            @Override
            public void onUpdateFinish() {
                events.add("finish");
            }
        };
        // A process-wide singleton, so the listener is removed at the end and does not follow into
        // other tests.
        CloneUpdateManager manager = CloneUpdateManager.getInstance();
        manager.addListener(listener);
        AppItemModel model = new AppItemModel();
        model.pkgName = "com.example.notinstalled";
        manager.addPending(model);
        assertTrue(manager.hasPendingUpdates());

        manager.startUpdate();
        // The move from pending to updating happens inside startUpdate itself, before any looper
        // work runs.
        assertFalse(manager.hasPendingUpdates());
        assertTrue(manager.isPackageUpdating("com.example.notinstalled"));
        // Waits at most 500 rounds of 10 ms, about five seconds, and stops early once both events
        // have arrived.
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        manager.removeListener(listener);
        assertEquals("[start, finish]", events.toString());
        // Once finished, the manager is idle and nothing has been put back on the pending list.
        assertFalse(manager.isUpdating());
        assertFalse(manager.hasPendingUpdates());
    }
}
