package com.talrobex.dualspaceprox.payinapp;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VIP products sold in Play: one lifetime in-app product and four subscriptions, in the order
 * the purchase page lists them.
 */
public class SkuCatalog {
    public static final String SKU_LIFETIME = "id_vip_no_ads";
    /** The subscription the free-trial popup offers until the Play details name one with a trial. */
    public static final String DEFAULT_OFFER = "vip_1_month";

    private static final List<String> IDS = Arrays.asList(SKU_LIFETIME,
            "vip_1_month", "vip_3_month", "vip_6_month", "vip_1_year");
    private static SkuCatalog instance;

    public static synchronized SkuCatalog getInstance() {
        if (instance == null) {
            instance = new SkuCatalog();
        }
        return instance;
    }

    public List<String> getSkuIds() {
        return new ArrayList<>(IDS);
    }

    public boolean contains(String sku) {
        return IDS.contains(sku);
    }

    /** BillingClient.SkuType of the product: INAPP for the lifetime one, else SUBS. */
    @SuppressWarnings("deprecation")
    public String getType(String sku) {
        return SKU_LIFETIME.equals(sku) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
    }

    List<String> getIds(String type) {
        List<String> ids = new ArrayList<>();
        for (String id : IDS) {
            if (getType(id).equals(type)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
