package com.talrobex.dualspaceprox.payinapp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import sharedpref.SharedPrefStore;

/**
 * Stored state of the remove-ads / VIP popups (close count and its threshold, popup times and
 * count), the offered and the owned subscription SKU, and the owned products last reported by
 * Play. The SKU and owned-product values are written only by {@link VipManager}.
 */
public final class AdPrefs {
    private static final String FILE = "ad_prefs";
    /** Ad closes needed before the remove-ads popup may show. */
    private static final int DEFAULT_CLOSE_THRESHOLD = 3;

    private AdPrefs() {
    }

    public static int getCloseCount() {
        return SharedPrefStore.getInt("close_count", 0, FILE);
    }

    public static int getCloseThreshold() {
        return SharedPrefStore.getInt("close_threshold", DEFAULT_CLOSE_THRESHOLD, FILE);
    }

    public static void incrementCloseCount() {
        SharedPrefStore.setInt("close_count", getCloseCount() + 1, FILE);
    }

    public static void resetCloseCount() {
        SharedPrefStore.setInt("close_count", 0, FILE);
    }

    public static long getLastPopupTime() {
        return SharedPrefStore.getLong("last_popup_time", 0L, FILE);
    }

    /** Time the remove-ads popup was last shown (read by AdIntervalChecker.check). */
    public static void setLastPopupTime(long time) {
        SharedPrefStore.setLong("last_popup_time", time, FILE);
    }

    public static long getVipDialogTime() {
        return SharedPrefStore.getLong("vip_dialog_time", 0L, FILE);
    }

    /** Time the home screen last opened the VIP popup (read by shouldShowVipDialog). */
    public static void setVipDialogTime(long time) {
        SharedPrefStore.setLong("vip_dialog_time", time, FILE);
    }

    public static int getPopupCount() {
        return SharedPrefStore.getInt("popup_count", 0, FILE);
    }

    public static void setPopupCount(int count) {
        SharedPrefStore.setInt("popup_count", count, FILE);
    }

    public static boolean isVipEntryEnabled() {
        return SharedPrefStore.getBoolean("vip_entry_enabled", true, FILE);
    }

    /** The subscription the free-trial popup offers. */
    public static String getCurrentSku() {
        return SharedPrefStore.getString("current_sku", SkuCatalog.DEFAULT_OFFER, FILE);
    }

    static void setCurrentSku(String sku) {
        SharedPrefStore.setString("current_sku", sku, FILE);
    }

    /** The subscription last bought on this account, or "" (kept after it lapses, for restore). */
    public static String getSubscriptionSku() {
        return SharedPrefStore.getString("subscription_sku", "", FILE);
    }

    static void setSubscriptionSku(String sku) {
        SharedPrefStore.setString("subscription_sku", sku, FILE);
    }

    static List<String> getOwnedSkus() {
        String joined = SharedPrefStore.getString("owned_skus", "", FILE);
        return TextUtils.isEmpty(joined) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    static void setOwnedSkus(Collection<String> skus) {
        SharedPrefStore.setString("owned_skus", TextUtils.join(",", skus), FILE);
    }
}
