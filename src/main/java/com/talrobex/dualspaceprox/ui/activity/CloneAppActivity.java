/*
 * Hosts CloneAppFragment in a SupportActivity from the Fragmentation library, drawing edge to edge
 * with transparent system bars. Two scrim views are sized to the status and navigation bar insets.
 * onCreate reads the from-type, inflates the layout and sets up the insets, then loads the root
 * fragment only if none was restored. handleWindowInsets is a static entry point that reaches the
 * private applyInsets from outside the class.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.i_2;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ui.fragment.CloneAppFragment;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class CloneAppActivity extends SupportActivity {
    /**
     * Uses the same key string as AddAppActivity's EXTRA_FROM_TYPE.
     */
    private static final String EXTRA_FROM_TYPE = "key_from_type";
    /**
     * Reads 0 when the extra is absent.
     */
    public int fromType;

    public static WindowInsetsCompat handleWindowInsets(CloneAppActivity activity, View root, View status, View navi, WindowInsetsCompat windowInsetsCompat) {
        return activity.applyInsets(root, status, navi, windowInsetsCompat);
    }

    private void readFromType() {
        fromType = getIntent().getIntExtra(EXTRA_FROM_TYPE, 0);
    }

    private void setupWindowInsets() {
        // With decor fitting turned off, content draws under the system bars, so the scrims must
        // be sized from the insets by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i_2.a(getWindow(), false);
        }

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        if (windowInsetsController != null) {
            // Light icons on the status bar and dark icons on the navigation bar.
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(true);
        }

        View root = findViewById(R.id.clone_app_root);
        View status = findViewById(R.id.status_bar_scrim);
        View navi = findViewById(R.id.navigation_bar_scrim);

        // Each insets pass resizes the two scrims through the listener built around this activity.
        ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetsListener(this, status, navi));
        ViewCompat.requestApplyInsets(root); // 立即触发一次 Insets 回调
    }

    /**
     * status gets the status-bar top inset and navi the navigation-bar bottom inset; root keeps its
     * size. For example, insets of 63 px top and 126 px bottom make status 63 px and navi 126 px
     * tall.
     */
    private WindowInsetsCompat applyInsets(View root, View status, View navi, WindowInsetsCompat windowInsets) {
        Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navigationBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        setViewHeight(status, statusBars.top);
        setViewHeight(navi, navigationBars.bottom);

        return windowInsets;
    }

    public static void start(Activity activity, int fromType) {
        Intent intent = new Intent(activity, CloneAppActivity.class);
        intent.putExtra(EXTRA_FROM_TYPE, fromType);
        activity.startActivity(intent);
    }

    /**
     * Opens the picker from the home screen; a finished clone batch returns RESULT_OK.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CloneAppActivity.class);
        // 1 is the value of AddAppActivity.FROM_TYPE_HOME.
        intent.putExtra(EXTRA_FROM_TYPE, 1);
        activity.startActivityForResult(intent, requestCode);
    }

    private void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Insets callbacks can repeat with the same values; returning early avoids an extra layout
        // pass.
        if (layoutParams.height == height) return;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        // Fragment transitions inside this activity slide horizontally.
        return new DefaultHorizontalAnimator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readFromType();
        setContentView(R.layout.activity_clone_apps);
        setupWindowInsets();

        CloneAppFragment cloneFragment = findFragment(CloneAppFragment.class);
        // After recreation, the fragment manager restores the fragment itself, and loading it
        // again would stack a duplicate.
        if (cloneFragment == null) {
            cloneFragment = CloneAppFragment.newInstance();
            loadRootFragment(R.id.fl_container, cloneFragment);
        }
    }

}
