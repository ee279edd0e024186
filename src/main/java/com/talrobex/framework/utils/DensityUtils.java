package com.talrobex.framework.utils;

import android.content.Context;

/**
 * dp to pixel conversion and screen size, from the context's display metrics.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    /** Pixels for the given dp, rounded. */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Same as {@link #dp2px(Context, float)}. */
    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
