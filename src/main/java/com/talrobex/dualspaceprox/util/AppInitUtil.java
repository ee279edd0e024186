package com.talrobex.dualspaceprox.util;

/**
 * Home-screen entry to {@link AppInitializer#init()}.
 */
public final class AppInitUtil {

    private AppInitUtil() {
    }

    public static void init() {
        AppInitializer.init();
    }
}
