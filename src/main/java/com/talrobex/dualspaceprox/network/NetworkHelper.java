package com.talrobex.dualspaceprox.network;

/**
 * Network start-up for the shortcut path; the same as {@link NetworkInitializer#init()}.
 */
public final class NetworkHelper {
    private NetworkHelper() {
    }

    public static void init() {
        NetworkInitializer.init();
    }
}
