package com.talrobex.framework.utils.log;

/**
 * Turns a message and its context into one log line.
 */
public final class LogFormatters {

    private LogFormatters() {
    }

    /** Builds a line; thread and caller are null when not asked for. */
    public interface Formatter {
        String format(Logger.Level level, String subTag, String msg, Thread thread, StackTraceElement caller);
    }

    /** "[subTag] message", then "{thread}" and "(File:line)" when given. */
    public static class DefaultFormatter implements Formatter {
        @Override
        public String format(Logger.Level level, String subTag, String msg, Thread thread, StackTraceElement caller) {
            StringBuilder sb = new StringBuilder();
            if (subTag != null) {
                sb.append('[').append(subTag).append("] ");
            }
            sb.append(msg);
            if (thread != null) {
                sb.append(" {").append(thread.getName()).append('}');
            }
            if (caller != null) {
                sb.append(" (").append(caller.getFileName()).append(':').append(caller.getLineNumber()).append(')');
            }
            return sb.toString();
        }
    }
}
