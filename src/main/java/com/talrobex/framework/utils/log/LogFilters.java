package com.talrobex.framework.utils.log;

/**
 * Decide which messages are printed.
 */
public final class LogFilters {

    private LogFilters() {
    }

    /** Returns false to drop a message. */
    public interface Filter {
        boolean isLoggable(Logger.Level level, String subTag);
    }

    /** Drops messages below a minimum level. */
    public static class LevelFilter implements Filter {
        private final Logger.Level minLevel;

        public LevelFilter(Logger.Level minLevel) {
            this.minLevel = minLevel;
        }

        @Override
        public boolean isLoggable(Logger.Level level, String subTag) {
            return level.compareTo(minLevel) >= 0;
        }
    }
}
