/*
 * Shows a loading screen with a virtual app's name and icon, optionally behind an ad, then asks
 * VirtualAppManager to launch that app for a given user. start builds the intent with the user id
 * and package name. onCreate tries to show an ad, validates the extras and fills in the layout.
 * The adShowing flag makes the first onPause after an ad keep the activity alive and stops
 * onResume from launching while the ad covers it. The delayLaunch flag makes a later resume wait
 * one second before launching. Without an ad, onResume launches at once and the next onPause
 * finishes the activity.
 */
package com.talrobex.dualspaceprox.va;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.i_2;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.helper.utils.Reflect;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ads.AdConstants;
import com.talrobex.dualspaceprox.ads.AdMgr;
import com.talrobex.framework.utils.ThreadUtils;

import java.lang.reflect.Method;

public class VappLoadingActivity extends Activity {

    /**
     * Read from the intent extras in onCreate and passed to launchApp in onResume.
     */
    private String packageName;
    private int userId;
    /**
     * Set at the start of onCreate and used by onBackPressed.
     */
    private long startTime;

    /**
     * True while an ad shown from onCreate has not been closed; it makes the launch in onResume
     * wait one second.
     */
    private boolean delayLaunch = false;
    /**
     * True from a shown ad until the first onPause or the ad's close, whichever comes first; while
     * it is set, onPause does not finish and onResume does not launch.
     */
    private boolean adShowing = false;

    /**
     * Given to AdMgr.showAd in onCreate and set to null in onDestroy; only the close event changes
     * state.
     */
    private AdMgr.AdCallback adCallback = new AdMgr.AdCallback() {
        @Override
        public void onAdClosed() {
            // Clearing both flags here means a later onResume launches directly without the
            // one-second delay; one that came before the close has already posted the launch.
            adShowing = false;
            delayLaunch = false;
        }

        @Override
        public void onSuccess() {

        }
    };

    /**
     * Public static entry point that delegates directly to applyPadding.
     */
    public static WindowInsetsCompat applyInsets(int paddingLeft, int paddingTop, int paddingRight,
            int paddingBottom, View view, WindowInsetsCompat insets) {
        return applyPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, view, insets);
    }

    private boolean disableProjection(Drawable drawable) {
        try {
            if (drawable == null
                    || !drawable.getClass().getName().equals("android.graphics.drawable.LayerDrawable")) {
                return true;
            }
            Method isProjected = drawable.getClass().getDeclaredMethod("isProjected");
            if (isProjected == null) {
                return true;
            }
            Reflect.on(drawable).call("isProjected").get();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 显示正在加载的App信息
     */
    private void showAppInfo(String pkg) {
        // The white background and 0.4 dim are applied before any lookup, so the window is styled
        // even when pkg is null or the package is not found.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4F;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (pkg == null) {
            return;
        }
        PackageManager packageManager = VirtualCore.get().getPackageManager();
        String appName;
        Drawable appIcon;
        try {
            // The label and icon come from the package manager of the virtual environment, not the
            // host's, so they describe the app as installed there.
            CharSequence label = packageManager.getPackageInfo(pkg, 0).applicationInfo.loadLabel(packageManager);
            appIcon = packageManager.getPackageInfo(pkg, 0).applicationInfo.loadIcon(packageManager);
            if (label != null) {
                appName = label.toString();
            } else {
                appName = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // If either the name or the icon is missing, the layout is never set and the window shows
        // only the white background.
        if (TextUtils.isEmpty(appName) || appIcon == null) {
            return;
        }
        // setupEdgeToEdge must run after setContentView, because it looks up vapp_loading_root in
        // this layout.
        setContentView(R.layout.activity_vapp_loading);
        setupEdgeToEdge();
        TextView appNameView = findViewById(R.id.tv_open_text);
        appNameView.setText(String.format(getString(R.string.app_start), appName));
        ImageView iconView = findViewById(R.id.iv_loading);
        iconView.setImageDrawable(appIcon);
    }

    /**
     * Makes the window draw behind white system bars with dark icons, then pads the root view by
     * the bar sizes.
     */
    private void setupEdgeToEdge() {
        View contentView = findViewById(android.R.id.content);
        View rootView = findViewById(R.id.vapp_loading_root);
        // Returns early when the loading layout was not set, which happens if showAppInfo returned
        // before setContentView.
        if (contentView == null || rootView == null) {
            return;
        }
        contentView.setBackgroundColor(Color.WHITE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // With the decor no longer fitting system windows, content would sit under the bars, so
        // the listener below pads the root view instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i_2.a(getWindow(), false);
        }
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }

        // The layout's own padding is captured once, so each insets pass adds bar sizes to the
        // original values rather than to padding already increased.
        int padLeft = rootView.getPaddingLeft();
        int padTop = rootView.getPaddingTop();
        int padRight = rootView.getPaddingRight();
        int padBottom = rootView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootView,
                new PaddingInsetsListener(padLeft, padTop, padRight, padBottom));
        // Asks for an insets pass now, so padding is applied without waiting for the next layout
        // change.
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Only the top grows by the status bar and only the bottom by the navigation bar. For example,
     * a top padding of 16 with a 24 px status bar becomes 40, while left and right stay unchanged.
     * The insets are returned unconsumed.
     */
    private static WindowInsetsCompat applyPadding(int paddingLeft, int paddingTop, int paddingRight,
        int paddingBottom, View view, WindowInsetsCompat insets) {
        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        view.setPadding(
                paddingLeft,
                paddingTop + statusInsets.top,
                paddingRight,
                paddingBottom + navInsets.bottom
        );
        return insets;
    }


    /**
     * The extra keys must match those read in onCreate. NEW_TASK lets the start work from the
     * non-activity context, and NO_ANIMATION pairs with overridePendingTransition in onCreate.
     */
    public static void start(int userId, String pkg) {
        Context context = VirtualCore.get().getContext();
        Intent intent = new Intent(context, VappLoadingActivity.class);
        intent.putExtra("_VA_|user_id", userId);
        intent.putExtra("_VA_|pkg_name", pkg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored for the first 5000 ms after onCreate; after that it closes the screen.
        if (System.currentTimeMillis() - startTime > 5000) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startTime = System.currentTimeMillis();
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        // When an ad is shown, both flags are set before the intent is checked.
        if (AdMgr.getInstance().showAd(this, AdConstants.AdPlacement.VAPP_LOADING, adCallback)) {
            adShowing = true;
            delayLaunch = true;
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        this.packageName = intent.getStringExtra("_VA_|pkg_name");
        // A missing user id reads as -1, which is treated the same as a missing package: the
        // activity finishes.
        this.userId = intent.getIntExtra("_VA_|user_id", -1);
        if (packageName == null || userId == -1) {
            finish();
            return;
        }

        showAppInfo(packageName);
    }

    @Override
    protected void onDestroy() {
        // Drops the callback reference when the activity is destroyed.
        adCallback = null;
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // Outside an ad, leaving the screen ends it. The pause caused by the ad clears adShowing
        // once, so the return to this screen proceeds to launch.
        super.onPause();
        if (!adShowing) {
            finish();
        } else {
            adShowing = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adShowing) {
            // A resume-placement ad is loaded each time the screen resumes uncovered.
            AdMgr.getInstance().loadAd(this, AdConstants.AdPlacement.VAPP_RESUME);
            if (delayLaunch) {
                // The one-second delay applies only while the ad has not reported its close.
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VirtualAppManager.getInstance().launchApp(packageName, userId, null);
                    }
                }, 1000);
            } else {
                VirtualAppManager.getInstance().launchApp(packageName, userId, null);
            }
        }
    }


}
