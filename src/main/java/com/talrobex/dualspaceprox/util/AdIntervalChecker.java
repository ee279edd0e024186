package com.talrobex.dualspaceprox.util;

import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.payinapp.VipManager;

/**
 * Spacing of the VIP popups: the remove-ads popup and the home screen's VIP popup each wait
 * {@link #POPUP_INTERVAL_MS} (vip_pop_interval) after their last showing.
 */
public class AdIntervalChecker {
    public static final long POPUP_INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static AdIntervalChecker instance;

    public static synchronized AdIntervalChecker getInstance() {
        if (instance == null) {
            instance = new AdIntervalChecker();
        }
        return instance;
    }

    /** The remove-ads popup may show: the interval passed since AdPrefs' last popup time. */
    public boolean check() {
        return elapsed(AdPrefs.getLastPopupTime());
    }

    /**
     * The home screen may open the VIP popup: Play billing works, nothing is bought yet, and the
     * interval passed since the last one (AdPrefs.setVipDialogTime).
     */
    public boolean shouldShowVipDialog() {
        VipManager vip = VipManager.getInstance();
        return vip.isPayAvailable() && !vip.isVipPurchased() && elapsed(AdPrefs.getVipDialogTime());
    }

    private static boolean elapsed(long since) {
        return System.currentTimeMillis() - since >= POPUP_INTERVAL_MS;
    }
}
