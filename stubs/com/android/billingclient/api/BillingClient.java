// Stand-in for Google Play billing (the served client only talks to the Play billing service, which is
// not on these machines).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A billing client that is ready as soon as it connects, answers product details from
 * {@link #PRODUCTS} and always answers unpaid: it holds no purchases, and every purchase flow ends
 * with the buyer closing the sheet ({@link BillingResponseCode#USER_CANCELED}, no purchase). Every
 * answer comes on the main thread, after the call returns.
 */
public class BillingClient {
    /** The products on sale: id, type, title, price, currency, period, free trial period. */
    static final String[][] PRODUCTS = {
            {"id_vip_no_ads", SkuType.INAPP, "VIP lifetime", "$19.99", "USD", "", ""},
            {"vip_1_month", SkuType.SUBS, "VIP 1 month", "$2.99", "USD", "P1M", "P3D"},
            {"vip_3_month", SkuType.SUBS, "VIP 3 months", "$6.99", "USD", "P3M", ""},
            {"vip_6_month", SkuType.SUBS, "VIP 6 months", "$11.99", "USD", "P6M", ""},
            {"vip_1_year", SkuType.SUBS, "VIP 1 year", "$17.99", "USD", "P1Y", ""},
    };

    /** Product types. */
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Response codes. */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    /** One details entry for each asked id that {@link #PRODUCTS} holds; other ids are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String[] p : PRODUCTS) {
            if (params.skus.contains(p[0])) {
                found.add(details(p));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /** Opens the sheet; the buyer closes it, so the purchases listener gets USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED,
                            "the buyer closed the purchase sheet"), null);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** No purchases of any type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""),
                        Collections.<Purchase>emptyList());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static SkuDetails details(String[] p) {
        try {
            return new SkuDetails(new JSONObject().put("productId", p[0]).put("type", p[1]).put("title", p[2])
                    .put("price", p[3]).put("price_currency_code", p[4]).put("subscriptionPeriod", p[5])
                    .put("freeTrialPeriod", p[6]).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the client around the app's purchases listener. */
    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
