package com.talrobex.dualspaceprox.pkgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppManagerTest {
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private InstalledAppManager manager;

    /** Puts pkg on the device with a real APK file; returns its host model. */
    public static AppItemModel installHostApp(String pkg) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File apk = File.createTempFile(pkg, ".apk");
        apk.deleteOnExit();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        return AppInfoManager.getInstance().getAppItem(pkg);
    }

    /** Fresh app, engine and (empty) clone list. */
    public static InstalledAppManager freshManager() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        VirtualAppManager.getInstance().attach(app);
        InstalledAppManager manager = InstalledAppManager.getInstance();
        manager.loadApps();
        return manager;
    }

    @Before
    public void setUp() {
        manager = freshManager();
    }

    private void cloneAndWait(AppItemModel... models) throws InterruptedException {
        final boolean[] done = {false};
        InstalledAppManager.InstalledAppListener listener = new InstalledAppManager.InstalledAppListener() {
            @Override
            public void onInstalledAppsChanged(List<AppItemModel> apps) {
            }

            @Override
            public void onCloneStatus(String status) {
            }

            @Override
            public void onCloneFinished() {
                done[0] = true;
            }
        };
        manager.addListener(listener);
        manager.cloneApps(Arrays.asList(models));
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        manager.removeListener(listener);
        assertTrue("clone batch finished", done[0]);
    }

    @Test
    public void addKeepsOneEntryPerCloneAndCloningAgainTakesTheNextUser() throws Exception {
        AppItemModel chat = installHostApp(CHAT);
        cloneAndWait(chat);
        manager.add(manager.getApps().get(0));
        assertEquals(1, manager.getApps().size());

        cloneAndWait(chat);
        List<AppItemModel> apps = manager.getApps();
        assertEquals(2, apps.size());
        assertEquals(1, apps.get(1).userId);
        assertTrue(VirtualCore.m().m0(1, CHAT));
    }

    @Test
    public void deleteRemovesTheCloneFromTheEngine() throws Exception {
        cloneAndWait(installHostApp(CHAT));
        AppItemModel clone = manager.getApps().get(0);
        assertTrue(VirtualCore.m().m0(0, CHAT));

        manager.delete(clone);

        assertTrue(manager.getApps().isEmpty());
        assertFalse(VirtualCore.m().l0(CHAT));
    }

    @Test
    public void orderAndAliasSurviveAReload() throws Exception {
        cloneAndWait(installHostApp(CHAT), installHostApp(MAIL));
        assertFalse("the plus tile after the clones stays put", manager.canMove(2));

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
