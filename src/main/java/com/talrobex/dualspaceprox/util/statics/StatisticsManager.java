/*
 * A lazily created singleton that maps the shortcut path's record calls onto StaticsReporter2,
 * with no state or checks of its own.
 */
package com.talrobex.dualspaceprox.util.statics;

/**
 * The shortcut path's analytics names, sent through {@link StaticsReporter2}.
 */
public class StatisticsManager {
    private static StatisticsManager instance;

    public static synchronized StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    public void recordEvent(String category, String action, boolean immediate) {
        StaticsReporter2.getInstance().reportEvent(category, action, immediate);
    }

    public void recordEventWithValue(String category, String action, String value, boolean immediate) {
        StaticsReporter2.getInstance().reportEvent(category, action, value, immediate);
    }

    /**
     * The params are joined with "|" into one value that is not sent immediately; for example
     * ("a", "b") logs category/action=a|b, and a null array logs no value.
     */
    public void recordEventWithParams(String category, String action, String... params) {
        StaticsReporter2.getInstance().reportValues(category, action, params);
    }
}
