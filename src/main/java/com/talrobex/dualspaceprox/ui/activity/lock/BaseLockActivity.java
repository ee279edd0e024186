/*
 * Base for lock screens. onCreate gives the window opaque white system bars with dark icons, and
 * onResume runs the app lock check for the hard-coded package unless a subclass has set shouldLock
 * to false. Subclasses supply the layout, whether verification is required, and the background
 * color or drawable that applyBackground uses.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.i_2;
import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockController;

public abstract class BaseLockActivity extends AppCompatActivity {

    /**
     * A subclass sets this to false to skip the lock check in onResume.
     */
    protected boolean shouldLock = true;

    protected abstract int getContentLayoutRes();

    protected abstract boolean isVerifyRequired();

    @ColorInt
    protected abstract int getBackgroundColor();

    protected abstract @Nullable Drawable getBackgroundDrawable();

    private void checkAppLock() {
        if (shouldLock) {
            AppLockController.checkLock(null, "com.talrobex.dualspaceprox", null);
        }
    }

    /**
     * The translucent-bar flags are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added so the
     * white bar colors take effect. The light-appearance calls make the bar icons dark so they
     * stay visible on white.
     */
    protected void applyWindowStyle() {
        Window window = getWindow();
        if (window == null) return;
        
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i_2.a(window, false);
        }

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }
    }

    /**
     * A drawable from the subclass is set on the window. Otherwise the root_layout view is used
     * instead, falling back to the subclass color, and nothing is set if that view is absent.
     */
    protected void applyBackground() {
        Window window = getWindow();
        if (window == null) return;
        
        Drawable backgroundDrawable = getBackgroundDrawable();

        if (backgroundDrawable != null) {
            window.setBackgroundDrawable(backgroundDrawable);
        } else {
            View rootLayout = findViewById(R.id.root_layout);
            if (rootLayout == null) return;

            backgroundDrawable = getBackgroundDrawable();
            if (backgroundDrawable != null) {
                rootLayout.setBackground(backgroundDrawable);
            } else {
                rootLayout.setBackgroundColor(getBackgroundColor());
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowStyle();
    }

    @Override
    protected void onResume() {
        // Because the check runs on each resume, coming back to any lock screen repeats it.
        super.onResume();
        checkAppLock();
    }
}
