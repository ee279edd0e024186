/*
 * Sets up the app one process at a time. attachBaseContext stores the singleton returned by
 * getAppContext and getInstance, initialises the process environment and the virtual app manager,
 * and then calls initBackgroundTasks unless this is a virtual process. onCreate hands virtual
 * processes to VirtualCore and stops there. Every other process initialises virtual apps, VIP
 * state and the task runner, and starts the boost service when it is not the service process and
 * runs below Android 12. The logger, install and update bookkeeping, app lock, network, ads,
 * Adjust and the remaining initialisers then run, each doing its work only in the main process.
 */
package com.talrobex.dualspaceprox.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.ads.AdMgr;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.AppSnapshotManager;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.pkgmgr.PackageScanner;
import com.talrobex.dualspaceprox.applock.AppLockLifecycleCallbacks;
import com.talrobex.dualspaceprox.applock.AppLockManager2;
import com.talrobex.dualspaceprox.network.NetworkInitializer;
import com.talrobex.dualspaceprox.receiver.InstallReceiver;
import com.talrobex.dualspaceprox.service.SuperBoostService;
import com.talrobex.dualspaceprox.ui.AppUninstallReceiver;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockConfig;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockCreateActivity;
import com.talrobex.dualspaceprox.ui.activity.lock.AppLockVerifyActivity;
import com.talrobex.dualspaceprox.updatemgr.versionlink.VersionLinkManager;
import com.talrobex.dualspaceprox.util.AppEnv;
import com.talrobex.dualspaceprox.util.AppInitializer;
import com.talrobex.dualspaceprox.util.keylog.KeyLogger;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.AppInfoUtils;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.LogFilters;
import com.talrobex.framework.utils.log.LogFormatters;
import com.talrobex.framework.utils.log.LogPrinters;
import com.talrobex.framework.utils.log.Logger;

import lock.LockSettings;
import prefs.PrefHelper;
import tasks.BoostTaskRunner;

public class SuperBoostApplication extends Application {

    /**
     * Assigned in attachBaseContext, so getAppContext and getInstance return null before that, and
     * in every process return this object afterwards.
     */
    private static SuperBoostApplication instance;

    /**
     * The Logger.log calls in attachBaseContext and at the start of onCreate run before this
     * setup, and in processes other than the main one this setup never runs at all.
     */
    private void initLogger() {
        if (!AppEnv.isMainProcess()) {
            return;
        }

        Logger.setDebuggable(false);
        Logger.setTag("superboost");

        Logger.setPrinter(
                new LogPrinters.LogcatPrinter());

        Logger.init();

        Logger.setFormatter(new LogFormatters.DefaultFormatter());
        Logger.addFilter(
                new LogFilters.LevelFilter(Logger.Level.ERROR)
        );
        Logger.setPrintThreadInfo(false);
        Logger.setPrintStackInfo(false);
    }

    /**
     * Returns the application as a Context for code with no activity at hand, such as the launch
     * methods of the ad handlers.
     */
    public static Context getAppContext() {
        return instance;
    }


    private void initAdjust() {
        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        Adjust.onCreate(config);
    }

    private void initAds() {
        if (AppEnv.isMainProcess()) {
            AdMgr.getInstance().init(this);
        }
    }

    private void checkInstallAndUpdate() {
        if (!AppEnv.isMainProcess()) {
            return;
        }

        // On first run the flag is missing and read as false; it is set to true below, so the
        // install reports fire only until that flag is saved.
        if (!PrefHelper.getBoolean("sp_app_new_install", false, "sp_app_file")) {
            StaticsReporter.getInstance().reportInstall();
            StaticsReporter2.getInstance().reportEvent("app_env", "app_new_install", true);


            StaticsReporter2.getInstance().reportEventWithValue("dualspacepro_app_info", "app_new_install_referrer", AppInfoUtils.getReferrer()
                    , false);
            StaticsReporter2.getInstance().reportEventWithValue("dualspacepro_app_info", "app_new_install_pkgname", AppInfoUtils.getPackageName()
                    , false);
            StaticsReporter2.getInstance().reportEventWithValue("dualspacepro_app_info", "app_new_install_signature", AppInfoUtils.getSignature()
                    , false);

            PrefHelper.putBoolean("sp_app_new_install", true, "sp_app_file");
            // Storing 46 here stops the update check below from also firing on a fresh install,
            // because it then reads 46 rather than 0.
            PrefHelper.putInt("sp_app_update", 46, "sp_app_file");
            PrefHelper.putLong("sp_app_install_time", System.currentTimeMillis(), "sp_app_file");
            InstallReceiver.handleNewInstall();

            VersionLinkManager.getInstance().process(VersionLinkManager.getInstance().createEvent("install"));

            KeyLogger.log("install","");
        }


        // Example: an install that saved the flag but no version reads 0, reports an update and
        // stores 46, while one that already stored 46 reads 46 and skips. Each such update also
        // resets the account record time to 0.
        int oldVersion = PrefHelper.getInt("sp_app_update", 0, "sp_app_file");
        if (oldVersion < 46) {
            StaticsReporter.getInstance().reportUpdate();
            StaticsReporter2.getInstance().reportEvent("app_env", "app_update", true);
            PrefHelper.putInt("sp_app_update", 46, "sp_app_file");
            PrefHelper.putLong("sp_app_last_update_time", System.currentTimeMillis(), "sp_app_file");

            AccountPrefs.setRecordTime(0);
            VersionLinkManager.getInstance().process(VersionLinkManager.getInstance().createEvent("update"));

            KeyLogger.log("update","oldVersion:"+oldVersion);
        }
    }

    /**
     * The lock settings carry the verify and create activity classes, and AppLockManager2 is
     * initialised with them before the lifecycle callbacks are registered.
     */
    private void initAppLock() {
        if (!AppEnv.isMainProcess()) {
            return;
        }
        LockSettings lockSettings = new LockSettings();
        lockSettings.lockConfig = new AppLockConfig(AppLockVerifyActivity.class, AppLockCreateActivity.class);
        AppLockManager2.getInstance().init(this, lockSettings);
        registerActivityLifecycleCallbacks(new AppLockLifecycleCallbacks());
    }


    public static SuperBoostApplication getInstance() {
        return instance;
    }

    private void initBackgroundTasks() {
        if (!AppEnv.isMainProcess()) {
            return;
        }
        // Preload package data off the main thread
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // These steps run in order inside one runnable: installed apps and the app cache
                // are loaded before the snapshot preload and the scan, and updateInstalledApps
                // runs last.
                InstalledAppManager.getInstance().loadInstalledApps();
                InstalledAppManager.getInstance().loadAppCache();
                AppSnapshotManager.getInstance().preload();
                PackageScanner.getInstance().scan();
                InstalledAppManager.getInstance().updateInstalledApps();
            }
        });

    }

    private void initNetwork() {
        if (!AppEnv.isMainProcess()) {
            return;
        }
        // Network setup runs off the main thread, so it may still be in progress while initAds and
        // the rest of onCreate continue.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                NetworkInitializer.init();
            }
        });

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs first so that classes in secondary dex files can be loaded by
        // everything below it.
        MultiDex.install(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            com.applovin.adview.b_2
                    .a(androidx.work.impl.utils.d_2.a());
        }

        Logger.log("SuperBoostApplication", "attachBaseContext start");
        long start = System.currentTimeMillis();

        // instance and ContextHolder are set before AppEnv and VirtualAppManager, and every
        // process, virtual ones included, gets them before the early return below.
        instance = this;
        ContextHolder.init(this);
        AppEnv.init(base);
        VirtualAppManager.getInstance().attach(base);

        // Virtual processes return here; all others call initBackgroundTasks, which itself does
        // work only in the main process.
        if (AppEnv.isVirtualProcess()) {
            return;
        }
        initBackgroundTasks();
        Logger.log("SuperBoostApplication", "attachBaseContext end " + (System.currentTimeMillis() - start));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A virtual process runs only VirtualCore's own setup and skips everything below,
        // including the logger, the lock and the ads.
        if (AppEnv.isVirtualProcess()) {
            VirtualCore.get().initVirtualProcess();
            return;
        }

        Logger.log("SuperBoostApplication", "onCreate start");
        long start = System.currentTimeMillis();

        VirtualAppManager.getInstance().init();
        VipManager.getInstance().init(this);
        BoostTaskRunner.getInstance().start();

        if (!AppEnv.isServiceProcess()) {
            // The service is started only below Android 12 (API 31), only from processes other
            // than the service process itself, and with the current process name passed in.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                SuperBoostService.start(this, AppEnv.getProcessName());
            }
        }

        initLogger();
        checkInstallAndUpdate();
        initAppLock();
        initNetwork();
        initAds();
        if (AppEnv.isMainProcess()) {
            initAdjust();
            AppInitializer.init();
            AppUninstallReceiver.register(this);
        }

        Logger.log("SuperBoostApplication", "onCreate end " + (System.currentTimeMillis() - start));
    }
}
