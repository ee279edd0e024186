package com.talrobex.framework.utils.log;

/**
 * Short log calls; everything goes through {@link Logger}.
 */
public final class LogUtil {

    private LogUtil() {
    }

    public static void e(String msg) {
        Logger.e(msg);
    }

    public static void w(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger.log(tag, msg);
    }
}
