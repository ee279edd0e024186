package com.talrobex.dualspaceprox.util;

import android.content.Context;
import android.widget.Toast;

import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.ThreadUtils;

/**
 * Short toasts on the application context, shown on the main thread from any thread.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void show(final String text) {
        final Context context = ContextHolder.getContext();
        if (context == null || text == null) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Same as {@link #show(String)}. */
    public static void showToast(String text) {
        show(text);
    }
}
