package com.talrobex.dualspaceprox.va;

import android.content.res.Configuration;

import com.talrobex.framework.utils.ContextHolder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Apps known not to run on tablets ("pads"): the home screen asks before launching their clones.
 */
public final class VirtualAppChecker {
    /** WhatsApp refuses to register on tablets. */
    private static final Set<String> PAD_INCOMPATIBLE = new HashSet<>(Collections.singletonList("com.whatsapp"));

    private VirtualAppChecker() {
    }

    /** The device is a tablet and pkg is in the list. */
    public static boolean isPadIncompatible(String pkg) {
        if (!PAD_INCOMPATIBLE.contains(pkg)) {
            return false;
        }
        Configuration config = ContextHolder.getContext().getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }
}
