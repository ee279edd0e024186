package com.talrobex.dualspaceprox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManagerTest;
import com.talrobex.dualspaceprox.va.VirtualAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppUninstallReceiverTest {
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private InstalledAppManager manager;
    private final AppUninstallReceiver receiver = new AppUninstallReceiver();

    @Before
    public void setUp() {
        manager = InstalledAppManagerTest.freshManager();
    }

    private void addClone(String pkg, int mode) throws Exception {
        AppItemModel host = InstalledAppManagerTest.installHostApp(pkg);
        assertTrue(VirtualCore.m().installPackage(pkg, host.getSourceDir(), 0, mode));
        host.installed = true;
        manager.add(host);
    }

    @Test
    public void engineRemovalDropsTheCloneFromTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.elrozo.virtual.client.pm.PACKAGE_REMOVED");
        filter.addDataScheme("package");
        app.registerReceiver(receiver, filter);
        addClone(CHAT, VirtualAppManager.MODE_HOST_APK);

        VirtualCore.m().uninstallPackageAsUser(CHAT, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.getApps().isEmpty());
        app.unregisterReceiver(receiver);
    }

    @Test
    public void deviceRemovalUninstallsTheCloneUnlessItIsACopy() throws Exception {
        addClone(CHAT, VirtualAppManager.MODE_HOST_APK);
        addClone(MAIL, VirtualAppManager.MODE_COPY_APK);

        receiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CHAT)));
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIL)));

        assertFalse(VirtualCore.m().l0(CHAT));
        assertTrue(VirtualCore.m().l0(MAIL));
        assertEquals(1, manager.getApps().size());
        assertEquals(MAIL, manager.getApps().get(0).pkgName);
    }
}
