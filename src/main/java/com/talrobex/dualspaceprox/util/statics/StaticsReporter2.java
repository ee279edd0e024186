package com.talrobex.dualspaceprox.util.statics;

import android.text.TextUtils;

import com.talrobex.framework.utils.log.Logger;

/**
 * The app's analytics reporter. No analytics backend exists, so every event goes to the Logger as
 * "category/action[=value] [now]"; immediate marks events the app wanted sent at once.
 * The several (category, action, value, immediate) names of the callers are one event.
 */
public class StaticsReporter2 {
    private static final String TAG = "Statics";
    private static StaticsReporter2 instance;

    public static synchronized StaticsReporter2 getInstance() {
        if (instance == null) {
            instance = new StaticsReporter2();
        }
        return instance;
    }

    public void reportEvent(String category, String action, String value, boolean immediate) {
        StringBuilder sb = new StringBuilder().append(category).append('/').append(action);
        if (!TextUtils.isEmpty(value)) {
            sb.append('=').append(value);
        }
        if (immediate) {
            sb.append(" [now]");
        }
        Logger.log(TAG, sb.toString());
    }

    public void report(String category, String action, boolean immediate) {
        reportEvent(category, action, null, immediate);
    }

    public void reportEvent(String category, String action, boolean immediate) {
        reportEvent(category, action, null, immediate);
    }

    public void reportEventValue(String category, String action, String value, boolean immediate) {
        reportEvent(category, action, value, immediate);
    }

    public void reportEventWithValue(String category, String action, String value, boolean immediate) {
        reportEvent(category, action, value, immediate);
    }

    public void reportValue(String category, String action, String value, boolean immediate) {
        reportEvent(category, action, value, immediate);
    }

    public void reportLabeledEvent(String category, String action, String label, boolean immediate) {
        reportEvent(category, action, label, immediate);
    }

    /** The value is the screen or flow the event came from. */
    public void reportWithSource(String category, String action, String source, boolean immediate) {
        reportEvent(category, action, source, immediate);
    }

    /** Several values, joined with "|". */
    public void reportValues(String category, String action, String... values) {
        reportEvent(category, action, values == null ? null : TextUtils.join("|", values), false);
    }
}
