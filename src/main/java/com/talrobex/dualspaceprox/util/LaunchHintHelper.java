/*
 * Keeps a per-package flag in the launch_hint preferences: shouldShowHint reads it, and show()
 * writes it and puts up the dialog. The answer comes back through the Callback set beforehand.
 * setup() must supply the activity first, otherwise show() reports onDismiss at once.
 */
package com.talrobex.dualspaceprox.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.talrobex.dualspaceprox.R;

import sharedpref.SharedPrefStore;

/**
 * One-time hint before a clone's first start: a small dialog with the app's icon. It is shown
 * once per package; confirming goes on with the launch, any other close ends it.
 */
public class LaunchHintHelper {
    private static final String PREFS_FILE = "launch_hint";

    public interface Callback {
        void onConfirm();

        void onDismiss();
    }

    private Activity activity;
    private Callback callback;

    public static boolean shouldShowHint(String pkg) {
        // The package name is the key, so a package with no entry still needs the hint.
        return !SharedPrefStore.getBoolean(pkg, false, PREFS_FILE);
    }

    public void setup(Activity activity, String pkg, Drawable icon) {
        // Only the activity is kept; show() receives the package and icon itself.
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Shows the hint for pkg and marks it shown. */
    public void show(String pkg, Drawable icon) {
        // With no usable screen the flag is not written, so the hint stays due for the next launch
        // of this package.
        if (activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onDismiss();
            }
            return;
        }
        // The flag is written before showing, so a hint closed without confirming still counts as
        // shown.
        SharedPrefStore.setBoolean(pkg, true, PREFS_FILE);
        // A one-element array lets the OK listener set a flag that the dismiss listener reads; OK
        // sets it before calling dismiss.
        final boolean[] confirmed = {false};
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_launch_hint);
        ((ImageView) dialog.findViewById(R.id.launch_hint_icon)).setImageDrawable(icon);
        dialog.findViewById(R.id.launch_hint_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed[0] = true;
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.launch_hint_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Every close, by either button or by back, ends here, so with a callback set exactly one
        // of onConfirm or onDismiss fires per showing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (callback == null) {
                    return;
                }
                if (confirmed[0]) {
                    callback.onConfirm();
                } else {
                    callback.onDismiss();
                }
            }
        });
        dialog.show();
    }
}
