package com.talrobex.dualspaceprox.payinapp;

/**
 * What the purchase screens show and buy for one product, taken from its Play SkuDetails.
 */
public class SkuInfo {
    public String skuId;
    /** BillingClient.SkuType (inapp or subs). */
    public String skuType;
    public String title;
    /** Formatted price, e.g. "$4.99". */
    public String price;
    public boolean isFreeTrial;
}
