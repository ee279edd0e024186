/*
 * Keeps the activity and the two scrim views so that the static
 * CloneAppActivity.handleWindowInsets can act as the insets callback. Each call forwards all of
 * them and returns that method's result as the applied insets.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Hands CloneAppActivity's window insets to its handleWindowInsets with the two scrim views.
 */
class WindowInsetsListener implements OnApplyWindowInsetsListener {
    private final CloneAppActivity activity;
    private final View status;
    private final View navi;

    WindowInsetsListener(CloneAppActivity activity, View status, View navi) {
        this.activity = activity;
        this.status = status;
        this.navi = navi;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return CloneAppActivity.handleWindowInsets(activity, v, status, navi, insets);
    }
}
