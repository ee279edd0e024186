package com.talrobex.dualspaceprox.network;

import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network start-up of the main process: makes the API client and asks the server once per process
 * for the latest app version (the settings red dot and the upgrade dialog read it).
 */
public final class NetworkInitializer {
    private static final AtomicBoolean started = new AtomicBoolean();

    private NetworkInitializer() {
    }

    public static void init() {
        NetworkManager.getInstance();
        if (started.compareAndSet(false, true)) {
            UpdateHelper.checkUpdate();
        }
    }
}
