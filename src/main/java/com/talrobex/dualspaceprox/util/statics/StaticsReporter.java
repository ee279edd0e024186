/*
 * A lazily created singleton whose methods each forward a fixed or passed-through event to the
 * StaticsReporter2 singleton, which writes it to the Logger. Install and update go out marked
 * immediate; the main-screen show does not.
 */
package com.talrobex.dualspaceprox.util.statics;

/**
 * The first analytics reporter's names, sent through {@link StaticsReporter2}.
 */
public class StaticsReporter {
    private static StaticsReporter instance;

    /**
     * Synchronized so that threads calling it first share one instance.
     */
    public static synchronized StaticsReporter getInstance() {
        if (instance == null) {
            instance = new StaticsReporter();
        }
        return instance;
    }

    public void reportInstall() {
        StaticsReporter2.getInstance().reportEvent("app_env", "install", true);
    }

    public void reportUpdate() {
        StaticsReporter2.getInstance().reportEvent("app_env", "update", true);
    }

    public void reportMainShow() {
        StaticsReporter2.getInstance().reportEvent("main", "show", false);
    }

    public void reportEvent(String category, String action, boolean immediate) {
        StaticsReporter2.getInstance().reportEvent(category, action, immediate);
    }

    /**
     * An empty or null value adds nothing to the logged line.
     */
    public void reportEventWithValue(String category, String action, String value, boolean immediate) {
        StaticsReporter2.getInstance().reportEvent(category, action, value, immediate);
    }
}
