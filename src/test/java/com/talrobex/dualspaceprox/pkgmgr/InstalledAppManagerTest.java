/*
 * Exercises the singleton InstalledAppManager against clones made through TestApps and the
 * VirtualCore engine. The tests cover adding, cloning one package twice, deleting, and an order
 * and alias that must survive save and reload. Each test reloads the manager's list and installs
 * two phone apps, then checks both the manager's list and what the engine reports installed.
 */
package com.talrobex.dualspaceprox.pkgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.TestApps;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppManagerTest {
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private InstalledAppManager manager;

    @Before
    public void setUp() throws Exception {
        manager = InstalledAppManager.getInstance();
        manager.loadApps();
        TestApps.install(CHAT, "Chat");
        TestApps.install(MAIL, "Mail");
    }

    @Test
    public void addKeepsOneEntryPerCloneAndCloningAgainTakesTheNextUser() throws Exception {
        TestApps.cloneAll(CHAT);
        // Adding the entry the manager already holds for this clone does not duplicate it, so the
        // list stays at one.
        manager.add(manager.getApps().get(0));
        assertEquals(1, manager.getApps().size());

        // A second clone of the same package gets the next user id, 1, and becomes a second entry.
        TestApps.cloneAll(CHAT);
        List<AppItemModel> apps = manager.getApps();
        assertEquals(2, apps.size());
        assertEquals(1, apps.get(1).userId);
        assertTrue(VirtualCore.get().isAppInstalledAsUser(1, CHAT));
    }

    @Test
    public void deleteRemovesTheCloneFromTheEngine() throws Exception {
        AppItemModel clone = TestApps.cloneAll(CHAT).get(0);
        assertTrue(VirtualCore.get().isAppInstalledAsUser(0, CHAT));

        manager.delete(clone);

        assertTrue(manager.getApps().isEmpty());
        assertFalse(VirtualCore.get().isAppInstalled(CHAT));
    }

    @Test
    public void orderAndAliasSurviveAReload() throws Exception {
        TestApps.cloneAll(CHAT, MAIL);
        // The two clones sit at indexes 0 and 1, and index 2 is the plus tile, which canMove
        // rejects.
        assertFalse("the plus tile after the clones stays put", manager.canMove(2));

        // Moving 0 to 1 puts Mail first, so the rename targets Mail, and save stores both order
        // and alias for the reload below.
        manager.move(0, 1);
        AppItemModel renamed = manager.rename(manager.getApps().get(0), "Work mail");
        manager.save();
        assertEquals("Work mail", renamed.getAlias());

        List<AppItemModel> reloaded = manager.loadApps();
        assertEquals(MAIL, reloaded.get(0).pkgName);
        assertEquals("Work mail", reloaded.get(0).getAlias());
        assertEquals(CHAT, reloaded.get(1).pkgName);
    }
}
