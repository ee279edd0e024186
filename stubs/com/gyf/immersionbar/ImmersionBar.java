// Stand-in for ImmersionBar (com.gyf.immersionbar): the served 3.2.2 lacks the obfuscated members
// the app calls, so this small replacement sets the bar colours and icon shades on the window.
package com.gyf.immersionbar;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Bar styling chain: collect the settings, then P0() applies them to the activity's window. */
public final class ImmersionBar {
    private final Activity activity;
    private boolean darkStatusIcons;
    private boolean darkNavigationIcons;
    private boolean fitsSystemWindows;
    private int statusBarColorRes;
    private int navigationBarColorRes;
    private View titleBar;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    /** Same as with(Activity). */
    public static ImmersionBar Y2(Activity activity) {
        return with(activity);
    }

    /** Dark status-bar icons (for a light status bar). */
    public ImmersionBar P(boolean dark) {
        darkStatusIcons = dark;
        return this;
    }

    /** Status-bar colour, a colour resource. */
    public ImmersionBar p2(int colorRes) {
        statusBarColorRes = colorRes;
        return this;
    }

    /** Navigation-bar colour, a colour resource. */
    public ImmersionBar g1(int colorRes) {
        navigationBarColorRes = colorRes;
        return this;
    }

    /** Dark navigation-bar icons. */
    public ImmersionBar C2(boolean dark) {
        darkNavigationIcons = dark;
        return this;
    }

    /** True keeps the content below the bars; false draws it behind them. */
    public ImmersionBar n(boolean fits) {
        fitsSystemWindows = fits;
        return this;
    }

    /** Title-bar view, padded by the status-bar height when content draws behind the bar; may be null. */
    public ImmersionBar M2(View view) {
        titleBar = view;
        return this;
    }

    /** Applies the settings to the window. */
    public void P0() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (statusBarColorRes != 0) {
            window.setStatusBarColor(ContextCompat.getColor(activity, statusBarColorRes));
        }
        if (navigationBarColorRes != 0) {
            window.setNavigationBarColor(ContextCompat.getColor(activity, navigationBarColorRes));
        }
        WindowCompat.setDecorFitsSystemWindows(window, fitsSystemWindows);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(darkStatusIcons);
            controller.setAppearanceLightNavigationBars(darkNavigationIcons);
        }
        if (titleBar != null && !fitsSystemWindows) {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + height,
                    titleBar.getPaddingRight(), titleBar.getPaddingBottom());
        }
    }
}
