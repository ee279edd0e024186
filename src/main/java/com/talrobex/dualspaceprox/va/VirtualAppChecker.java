package com.talrobex.dualspaceprox.va;

import android.content.res.Configuration;

import com.talrobex.framework.utils.ContextHolder;

/**
 * Apps known not to run on tablets ("pads"): the home screen asks before launching their clones.
 */
public final class VirtualAppChecker {
    /** WhatsApp refuses to register on tablets. */
    private static final String PAD_INCOMPATIBLE = "com.whatsapp";

    private VirtualAppChecker() {
    }

    /** The device is a tablet and pkg is such an app. */
    public static boolean isPadIncompatible(String pkg) {
        if (!PAD_INCOMPATIBLE.equals(pkg)) {
            return false;
        }
        Configuration config = ContextHolder.getContext().getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }
}
