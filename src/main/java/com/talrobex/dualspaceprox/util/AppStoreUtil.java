package com.talrobex.dualspaceprox.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talrobex.dualspaceprox.R;
import com.talrobex.framework.utils.AppUtils;
import com.talrobex.framework.utils.log.Logger;

/**
 * Opens app-store pages: an app's details (market:// with a https fallback), a store search,
 * subscription management, or any URL.
 */
public final class AppStoreUtil {

    private static final String TAG = "AppStoreUtil";
    private static final String GOOGLE_PLAY = "com.android.vending";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?";
    private static final String WEB_SEARCH = "https://play.google.com/store/search?";
    private static final String SUBSCRIPTIONS = "https://play.google.com/store/account/subscriptions";

    private AppStoreUtil() {
    }

    /**
     * Opens the details page of a package; channel "google" prefers the Google Play app when it
     * is installed, any other channel lets the system pick a store.
     */
    public static void openStore(Activity activity, String packageName, String channel) {
        openDetails(activity, "id=" + Uri.encode(packageName), "google".equals(channel));
    }

    /**
     * Opens the store's search for the app promoted at a placement (Easy Clean); the placement
     * key only goes to the log.
     */
    public static void openStorePage(Activity activity, String placementKey) {
        Logger.log(TAG, "openStorePage " + placementKey);
        String query = "q=" + Uri.encode(activity.getString(R.string.fw_promoted_app_query)) + "&c=apps";
        open(activity, "market://search?" + query, WEB_SEARCH + query, false);
    }

    /** Opens Google Play's management page of a subscription, or of all subscriptions. */
    public static void openSubscriptions(Activity activity, String sku) {
        openUrl(activity, TextUtils.isEmpty(sku) ? SUBSCRIPTIONS
                : SUBSCRIPTIONS + "?sku=" + Uri.encode(sku) + "&package=" + Uri.encode(activity.getPackageName()));
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no app for " + url);
        }
    }

    /** Details page from the query "id=...[&referrer=...]". */
    static void openDetails(Activity activity, String query, boolean googlePlay) {
        open(activity, "market://details?" + query, WEB_DETAILS + query, googlePlay);
    }

    private static void open(Activity activity, String marketUrl, String webUrl, boolean googlePlay) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        if (googlePlay && AppUtils.isAppInstalled(GOOGLE_PLAY)) {
            intent.setPackage(GOOGLE_PLAY);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(activity, webUrl);
        }
    }
}
