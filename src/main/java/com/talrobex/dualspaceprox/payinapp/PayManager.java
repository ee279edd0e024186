package com.talrobex.dualspaceprox.payinapp;

/**
 * VIP checks of the shortcut path, read from {@link VipManager} so both paths give one answer:
 * isVip() && !isVipExpired() equals VipManager.isVip().
 */
public class PayManager {
    private static PayManager instance;

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public boolean isVip() {
        return VipManager.getInstance().isVip();
    }

    /** A subscription was owned but Play no longer lists it (never true while VIP). */
    public boolean isVipExpired() {
        return VipManager.getInstance().hasRestorableSubscription();
    }

    /** Play has not confirmed the purchases in this process yet (only the cache answered). */
    public boolean needsRefresh() {
        return !VipManager.getInstance().isPurchasesQueried();
    }

    public void refresh() {
        VipManager.getInstance().refresh();
    }
}
