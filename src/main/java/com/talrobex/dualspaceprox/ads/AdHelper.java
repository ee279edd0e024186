package com.talrobex.dualspaceprox.ads;

import com.talrobex.dualspaceprox.payinapp.VipManager;

/**
 * Ad gates: a VIP gets no ads; the home interstitial is due after a clone launch since the last
 * one shown.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static boolean isVip() {
        return VipManager.getInstance().isVip();
    }

    public static boolean shouldShowInterstitial() {
        return !isVip() && AdMgr.getInstance().isReady() && AdMgr.getInstance().getLaunchesSinceInterstitial() > 0;
    }
}
