package com.talrobex.framework.utils.log;

import android.util.Log;

/**
 * Where formatted log lines go.
 */
public final class LogPrinters {

    private LogPrinters() {
    }

    /** Outputs one formatted line. */
    public interface Printer {
        void print(Logger.Level level, String tag, String text, Throwable tr);
    }

    /** Writes to logcat through android.util.Log, with the throwable's stack when there is one. */
    public static class LogcatPrinter implements Printer {
        @Override
        public void print(Logger.Level level, String tag, String text, Throwable tr) {
            String out = tr == null ? text : text + '\n' + Log.getStackTraceString(tr);
            Log.println(level.priority, tag, out);
        }
    }
}
