/*
 * Runs the launch screen. onCreate sets the theme, the wallpaper background and the window style,
 * starts reporting and registers a startup network monitor. On Android 13 and later it first asks
 * for notification permission, and the result callback continues the same launch path. An app that
 * is already initialized goes straight to MainActivity. Otherwise a placeholder is bound and
 * either shown at once or deferred to the first window focus, where ads are loaded, or initialized
 * after a short delay. proceedAfterPermissions and onStartButtonClick are hooks from the
 * permission base class that lead to the guide dialog or the clone screen.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ads.AdMgr;
import com.talrobex.dualspaceprox.base.BasePermissionActivity;
import com.talrobex.dualspaceprox.network.NetworkManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.pkgmgr.AppSnapshotManager;
import com.talrobex.dualspaceprox.pkgmgr.startup.StartupMonitor;
import com.talrobex.dualspaceprox.report.ReportManager;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.builder.PlaceholderBuilder;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.core.PlaceholderManager;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.placeholder.SplashPlaceholder;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import com.talrobex.dualspaceprox.permission.PermissionUtils;

public class SplashActivity extends BasePermissionActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Wait, in milliseconds, before initAds runs when the ad manager was not ready at first focus.
     */
    private static final long SPLASH_DELAY_MS = 400;

    /**
     * One-time start guard. It is set either in checkPermissionsAndLaunch or on the first focus
     * gain, so whichever comes first wins and focus does not start things again.
     */
    private boolean started;

    private PlaceholderManager placeholderManager;
    /**
     * Request code for the notification prompt, matched in onRequestPermissionsResult.
     */
    private static int permissionRequestCode = 2001;

    @Override
    protected void proceedAfterPermissions() {
        // Below Android M the guide must be accepted before continuing; otherwise the clone screen
        // opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !AccountPrefs.isGuideAccepted()) {
            showGuideDialog();
        } else {
            launchCloneApp();
        }
    }

    @Override
    public void onStartButtonClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onStartButtonClick();
        } else {
            // Storing acceptance makes proceedAfterPermissions skip the guide dialog on later
            // launches.
            AccountPrefs.setGuideAccepted(true);
            StaticsReporter2.getInstance().report("START_GUILD", "start_button_click", false);
            if (guideDialog.isShowing()) {
                guideDialog.dismiss();
            }
            launchCloneApp();
        }
    }

    private void launchCloneApp() {
        CloneAppActivity.start(this, 1);
        // Finishing means back from the clone screen does not return to the splash.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash theme is applied only before the app has been initialized.
        if (!AccountPrefs.isAppInitialized()) {
            setTheme(R.style.AppTheme_Splash);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is set before setContentView, so the wallpaper shows behind the
        // layout while it loads.
        loadWallpaper();

        setContentView(R.layout.activity_splash);

        setNavigationBarTransparent();

        ReportManager.getInstance().init();
        NetworkManager.getInstance().registerMonitor(new StartupMonitor());

        // On Android 13 and later, launch waits for the permission answer. Granted or denied,
        // onRequestPermissionsResult continues the same path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionUtils.isNotificationPermissionGranted()) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        permissionRequestCode);
            } else {
                checkPermissionsAndLaunch();
            }
        } else {
            checkPermissionsAndLaunch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkPermissions(false);
    }

    private void checkPermissionsAndLaunch() {
        // Already-initialized users skip the placeholder and ads entirely; KEY_FIRST_INIT is
        // passed as false.
        if (AccountPrefs.isAppInitialized()) {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.putExtra(MainActivity.KEY_FIRST_INIT, false);
            startActivity(intent);
            finish();
            return;
        }
        findViewById(R.id.iv_splash_logo).setVisibility(View.GONE);
        placeholderManager = new PlaceholderBuilder().setPlaceholder(SplashPlaceholder.class).build().bind(this);
        // Example: ads already initialized, or guide not yet accepted, means the placeholder shows
        // now. Otherwise started stays false and the first window focus calls showAdThenLaunch.
        if (AdMgr.getInstance().isInitialized() || !AccountPrefs.isGuideAccepted()) {
            started = true;
            showPlaceholderAndLoad();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any outcome for this code continues the launch; other request codes are left to the base
        // class.
        if (requestCode == permissionRequestCode) {
            checkPermissionsAndLaunch();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!started) {
                started = true;
                showAdThenLaunch();
            }
        }
    }

    private void showPlaceholderAndLoad() {
        if (placeholderManager != null) {
            placeholderManager.show(SplashPlaceholder.class);
        }
        checkPermissions(false);
    }

    private void showAdThenLaunch() {
        // If ads are ready they are only loaded. Otherwise the placeholder is hidden, and after
        // SPLASH_DELAY_MS ads are initialized, then the placeholder shows and permissions are
        // checked.
        if (AdMgr.getInstance().isInitialized()) {
            AdMgr.getInstance().loadAds(this);
        } else {
            if (placeholderManager != null) {
                placeholderManager.hide(SplashPlaceholder.class);
            }
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task can outlive the screen, so it stops if the activity is
                    // finishing or destroyed.
                    if (isFinishing() || isActivityDestroyed()) {
                        return;
                    }
                    initAds();
                    showPlaceholderAndLoad();
                }
            }, SPLASH_DELAY_MS);
        }
    }

    /**
     * 初始化广告
     */
    private void initAds() {
        // Repeated calls return early once the ad manager is initialized, so init and loadAds run
        // at most once from here.
        if (AdMgr.getInstance().isInitialized()) {
            return;
        }
        Logger.w(TAG, "initAds start");
        // The elapsed time of init plus loadAds is logged as the "initAds end" value.
        long startTime = System.currentTimeMillis();
        AdMgr.getInstance().init(getApplicationContext());
        AdMgr.getInstance().loadAds(this);
        Logger.w(TAG, "initAds end " + (System.currentTimeMillis() - startTime));
    }

    private void setNavigationBarTransparent() {
        final Window w = getWindow();
        if (w != null) {
            w.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                androidx.activity.i_2.a(w, false);
            }
        }
    }

    /**
     * 加载壁纸
     */
    private void loadWallpaper() {
        // Uses the captured wallpaper when it is ready, otherwise the default one. If the bitmap
        // or the window is null, the background is left as it was.
        if (AppSnapshotManager.getInstance().wallpaperReady) {
            Logger.w(TAG, "getWallpaper ok");
            Bitmap b = AppSnapshotManager.getInstance().getWallpaperBitmap();
            Window w = getWindow();
            if (w != null && b != null) {
                Logger.w(TAG, "show wall paper");
                w.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
            }
        } else {
            Logger.w(TAG, "getWallpaper not ok");
            Bitmap b = AppSnapshotManager.getInstance().getDefaultWallpaper();
            Window w = getWindow();
            if (w != null && b != null) {
                Logger.w(TAG, "show wall paper");
                w.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
            }
        }
    }
}
