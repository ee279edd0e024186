package com.talrobex.dualspaceprox.util.keylog;

import com.talrobex.framework.utils.log.Logger;

/**
 * Reports the last {@link KeyLogger#record()} snapshot under a reason and id (e.g. the feedback
 * ticket), so the key events can be matched with it. No backend exists: it goes to the Logger.
 */
public class KeyLogReporter {
    private static final String TAG = "KeyLogReport";
    private static KeyLogReporter instance;

    public static synchronized KeyLogReporter getInstance() {
        if (instance == null) {
            instance = new KeyLogReporter();
        }
        return instance;
    }

    public void report(String reason, String id, String extra) {
        StringBuilder sb = new StringBuilder(reason).append(' ').append(id);
        if (extra != null) {
            sb.append(' ').append(extra);
        }
        for (String line : KeyLogger.getSnapshot()) {
            sb.append('\n').append(line);
        }
        Logger.log(TAG, sb.toString());
    }
}
