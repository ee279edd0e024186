package com.talrobex.dualspaceprox.util;

/**
 * Shortcut entry to {@link AppInitializer#init()}.
 */
final class AppStartHelper {

    private AppStartHelper() {
    }

    static void init() {
        AppInitializer.init();
    }
}
