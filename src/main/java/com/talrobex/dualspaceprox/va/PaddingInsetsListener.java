package com.talrobex.dualspaceprox.va;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads VappLoadingActivity's root by the system bars on top of the padding it had at first.
 */
class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    PaddingInsetsListener(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return VappLoadingActivity.applyInsets(left, top, right, bottom, v, insets);
    }
}
