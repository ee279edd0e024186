package com.talrobex.framework.utils.log;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide logger with a static configuration: a logcat tag, a printer, a formatter and filters.
 * Each message carries its own sub-tag and goes through the filters, the formatter and the
 * printer. While debuggable, the filters are bypassed and everything is printed.
 */
public final class Logger {

    /** Message levels, lowest first, with their android.util.Log priorities. */
    public enum Level {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

        public final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    private static volatile boolean debuggable = true;
    private static volatile String tag = "Logger";
    private static volatile LogPrinters.Printer printer = new LogPrinters.LogcatPrinter();
    private static volatile LogFormatters.Formatter formatter = new LogFormatters.DefaultFormatter();
    private static final List<LogFilters.Filter> FILTERS = new CopyOnWriteArrayList<>();
    private static volatile boolean printThreadInfo;
    private static volatile boolean printStackInfo;

    private Logger() {
    }

    public static void setDebuggable(boolean value) {
        debuggable = value;
    }

    public static void setTag(String value) {
        tag = value;
    }

    public static void setPrinter(LogPrinters.Printer value) {
        printer = value;
    }

    public static void setFormatter(LogFormatters.Formatter value) {
        formatter = value;
    }

    /** Starts a fresh filter chain, so a repeated configuration does not stack filters. */
    public static void init() {
        FILTERS.clear();
    }

    public static void addFilter(LogFilters.Filter filter) {
        FILTERS.add(filter);
    }

    public static void setPrintThreadInfo(boolean value) {
        printThreadInfo = value;
    }

    public static void setPrintStackInfo(boolean value) {
        printStackInfo = value;
    }

    public static void verbose(String subTag, String msg) {
        println(Level.VERBOSE, subTag, msg, null);
    }

    /** Finest tracing, printed at VERBOSE. */
    public static void trace(String subTag, String msg) {
        println(Level.VERBOSE, subTag, msg, null);
    }

    public static void log(String subTag, String msg) {
        println(Level.DEBUG, subTag, msg, null);
    }

    public static void w(String subTag, String msg) {
        println(Level.WARN, subTag, msg, null);
    }

    public static void error(String subTag, String msg) {
        println(Level.ERROR, subTag, msg, null);
    }

    public static void error(String subTag, Throwable tr) {
        println(Level.ERROR, subTag, String.valueOf(tr), tr);
    }

    /** An error message with no sub-tag. */
    public static void e(String msg) {
        println(Level.ERROR, null, msg, null);
    }

    private static void println(Level level, String subTag, String msg, Throwable tr) {
        if (!debuggable) {
            for (LogFilters.Filter filter : FILTERS) {
                if (!filter.isLoggable(level, subTag)) {
                    return;
                }
            }
        }
        Thread thread = printThreadInfo ? Thread.currentThread() : null;
        StackTraceElement caller = printStackInfo ? findCaller() : null;
        String text = formatter.format(level, subTag, msg, thread, caller);
        printer.print(level, tag, text, tr);
    }

    /** The first stack frame outside the log package. */
    private static StackTraceElement findCaller() {
        String pkg = Logger.class.getPackage().getName() + ".";
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().startsWith(pkg)) {
                return element;
            }
        }
        return null;
    }
}
