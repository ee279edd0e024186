package com.talrobex.framework.utils;

import android.content.Context;

/**
 * Holds the application Context for code that has no Context of its own. The Application sets it
 * first thing in attachBaseContext.
 */
public final class ContextHolder {

    private static volatile Context context;

    private ContextHolder() {
    }

    /** Keeps the application context of the given context (the context itself if it has none yet). */
    public static void init(Context c) {
        if (c == null) {
            return;
        }
        Context app = c.getApplicationContext();
        context = app != null ? app : c;
    }

    /** The application context, or null before {@link #init(Context)}. */
    public static Context getContext() {
        return context;
    }

    /** Same as {@link #getContext()}. */
    public static Context get() {
        return context;
    }
}
