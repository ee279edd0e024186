package com.talrobex.dualspaceprox;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.AppInfoManager;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.framework.utils.log.Logger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sample apps "installed on the phone" for the tests and the start command, and waits for the
 * app's background work.
 */
public final class TestApps {
    private static final String[][] SAMPLES = {{"com.example.chat", "Chat"}, {"com.example.mail", "Mail"},
            {"com.example.maps", "Maps"}, {"com.example.music", "Music"}, {"com.example.notes", "Notes"},
            {"com.example.photos", "Photos"}, {"com.example.shop", "Shop"}, {"com.example.social", "Social"},
            {"com.example.video", "Video"}, {"com.example.weather", "Weather"}};

    private TestApps() {
    }

    /** Puts an app with a launcher activity and a real APK file on the device. */
    public static PackageInfo install(String pkg, String label) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.lastUpdateTime = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
        return info;
    }

    /**
     * The app's permissions as a user who allowed them leaves them: all-files access (which
     * Environment.isExternalStorageManager reads with an external dir present) and notifications.
     */
    public static void allowPermissions() {
        ShadowEnvironment.addExternalDir("sdcard");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * A completed purchase of the product, handed to VipManager's purchases listener as billing
     * would hand it, once billing's start-up answers (no purchases) are in: the only way a user
     * becomes VIP, and only in tests.
     */
    public static void buy(String sku) throws Exception {
        idle();
        VipManager.getInstance().onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(new Purchase(
                "{\"orderId\":\"GPA.1\",\"packageName\":\"com.talrobex.dualspaceprox\",\"productId\":\"" + sku
                        + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":true}",
                "sig")));
    }

    /** From now on the app's logger keeps every report (it keeps only errors otherwise), in a fresh log. */
    public static void recordReports() {
        Logger.setDebuggable(true);
        ShadowLog.clear();
    }

    /** The messages logged since {@link #recordReports()}, a line each. */
    public static String reports() {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logs.append(item.msg).append('\n');
        }
        return logs.toString();
    }

    /** The phone is online: its active network reaches the internet. */
    public static void online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * The phone of a user who allowed the app's permissions (all-files access, which
     * Environment.isExternalStorageManager reads with an external dir present, and notifications),
     * with count sample apps (at most 10) installed and known to the app, as after the system's
     * PACKAGE_ADDED broadcasts. Returns their packages, sorted by label.
     */
    public static String[] phoneWithApps(int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        allowPermissions();
        final List<String> pkgs = new ArrayList<>();
        for (int i = 0; i < Math.min(count, SAMPLES.length); i++) {
            install(SAMPLES[i][0], SAMPLES[i][1]);
            pkgs.add(SAMPLES[i][0]);
        }
        waitFor(() -> {
            List<String> listed = new ArrayList<>();
            InstalledAppManager.getInstance().getLoadedApps().forEach(m -> listed.add(m.pkgName));
            if (!listed.containsAll(pkgs)) {
                for (String pkg : pkgs) {
                    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
                }
            }
            return InstalledAppManager.getInstance().isLoaded() && listed.containsAll(pkgs);
        });
        return pkgs.toArray(new String[0]);
    }

    /**
     * Clones the packages (installed with {@link #install}) as the clone picker does, waits for the
     * batch, and marks the first clone done as the picker does: the app then starts on its home grid.
     */
    public static List<AppItemModel> cloneAll(String... pkgs) throws Exception {
        final InstalledAppManager manager = InstalledAppManager.getInstance();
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
        List<AppItemModel> models = new ArrayList<>();
        for (String pkg : pkgs) {
            models.add(AppInfoManager.getInstance().getAppItem(pkg));
        }
        manager.addListener(listener);
        manager.cloneApps(models);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        manager.removeListener(listener);
        AccountPrefs.markFirstCloneDone();
        manager.save();
        return manager.getApps();
    }

    /** Runs the main looper and lets background work go on until the condition holds (5 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting", condition.call());
    }

    /** Runs what is posted to the main looper now, and what is posted after short delays. */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
