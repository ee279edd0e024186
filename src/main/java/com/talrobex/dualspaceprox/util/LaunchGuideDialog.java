package com.talrobex.dualspaceprox.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * The launch hint under the names the shortcut path uses; it shares the once-per-package record
 * with the home screen's hint.
 */
class LaunchGuideDialog extends LaunchHintHelper {

    interface Listener extends Callback {
    }

    static boolean shouldShow(String pkg) {
        return shouldShowHint(pkg);
    }

    void init(Activity activity, String pkg, Drawable icon) {
        setup(activity, pkg, icon);
    }

    void setListener(Listener listener) {
        setCallback(listener);
    }
}
