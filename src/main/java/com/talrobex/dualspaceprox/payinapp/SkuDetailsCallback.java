package com.talrobex.dualspaceprox.payinapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.talrobex.framework.utils.log.Logger;

import java.util.List;

/**
 * Answer of a SkuDetails query: stores the details in {@link VipManager} (what isSkuLoaded and
 * getSkuList read). Subclasses call super first, then read VipManager. VipManager calls it on the
 * main thread.
 */
@SuppressWarnings("deprecation")
public class SkuDetailsCallback implements SkuDetailsResponseListener {
    private final VipManager manager;

    public SkuDetailsCallback() {
        this(VipManager.getInstance());
    }

    SkuDetailsCallback(VipManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            manager.storeSkuDetails(skuDetailsList);
        } else {
            Logger.w("VipManager", "sku details failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }
}
