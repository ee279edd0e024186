/*
 * Keeps the set of owned VIP products and the loaded product details, both filled from Play
 * Billing and read by the purchase screens. init must run first: until then client is null and
 * every action that needs Play fails at once. Each action goes through whenReady, which runs it
 * now or queues it until one shared connection attempt finishes. Purchases come in two ways,
 * through onPurchasesUpdated for a flow started by purchase, or through queryPurchases, which
 * joins its two per-type queries before replacing the owned set. grant is the only code that adds
 * to owned, and it also acknowledges the purchase.
 */
package com.talrobex.dualspaceprox.payinapp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.talrobex.dualspaceprox.R;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VIP state over the Play Billing client (SkuDetails API). VIP comes only from purchases the
 * billing client reports, through {@link #onPurchasesUpdated} or the purchases query of
 * {@link #refresh()}; the owned products are cached in {@link AdPrefs} so a new process answers
 * before Play does, and a successful query replaces the cache. All state changes and all
 * {@link PayListener} calls happen on the main thread, the state first.
 */
@SuppressWarnings("deprecation")
public class VipManager implements PurchasesUpdatedListener {
    private static final String TAG = "VipManager";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile VipManager instance;

    /** Result of a purchase started here, or of a purchases query (restore). Main thread. */
    public interface PayListener {
        /**
         * False also when the flow cannot start, the activity is finishing, or no catalog product
         * was granted (pending or cancelled).
         */
        void onPurchaseResult(boolean success);

        /**
         * Gets isVip() after a purchases query in which both types answered OK. A failed query or
         * connection calls nothing.
         */
        void onRestoreResult(boolean success);
    }

    /**
     * Copy-on-write, so a listener may remove itself while being notified without breaking the
     * loop.
     */
    private final List<PayListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Details by SKU id, holding only catalog products (storeSkuDetails filters out the rest).
     * Entries accumulate across queries and are never removed.
     */
    private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();
    /**
     * Catalog SKUs currently owned; empty means not VIP. Before Play answers, this holds the
     * cached list from AdPrefs.
     */
    private final Set<String> owned = new LinkedHashSet<>();
    /** Actions waiting for the connection: {onReady, onFail}. */
    private final List<Runnable[]> waiting = new ArrayList<>();
    /**
     * The application context when there is one, used to build the client and to read strings.
     */
    private Context context;
    private BillingClient client;
    /**
     * True while a startConnection is in flight, so more whenReady calls queue instead of
     * connecting again. Cleared in onSetupFinished.
     */
    private boolean connecting;
    private boolean payAvailable;
    /**
     * Set only by applyOwnedPurchases and never reset, so it stays true for the rest of the
     * process.
     */
    private boolean purchasesQueried;

    VipManager() {
    }

    public static VipManager getInstance() {
        if (instance == null) {
            synchronized (VipManager.class) {
                if (instance == null) {
                    instance = new VipManager();
                }
            }
        }
        return instance;
    }

    /** Builds the billing client, connects, then loads the catalog's details and the purchases. */
    public void init(Context ctx) {
        // A second call is a no-op, and the first context passed is the one kept.
        if (client != null) {
            return;
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Seeds owned from the cache before connecting, so isVip answers right away in a new
        // process.
        owned.addAll(AdPrefs.getOwnedSkus());
        // The billing library requires pending purchases to be enabled before build. This object
        // is the purchases listener.
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // No failure action: if this first connection fails, the cached owned set stays and no
        // details load.
        whenReady(new Runnable() {
            @Override
            public void run() {
                SkuCatalog catalog = SkuCatalog.getInstance();
                // A SkuDetails query takes one product type, so the in-app lifetime product and
                // the subscriptions need two queries.
                queryDetails(BillingClient.SkuType.INAPP, catalog.getIds(BillingClient.SkuType.INAPP), new SkuDetailsCallback(VipManager.this));
                queryDetails(BillingClient.SkuType.SUBS, catalog.getIds(BillingClient.SkuType.SUBS), new SkuDetailsCallback(VipManager.this));
                queryPurchases();
            }
        }, null);
    }

    public void addListener(PayListener listener) {
        // A listener added twice would be notified twice, so duplicates are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PayListener listener) {
        listeners.remove(listener);
    }

    /** The lifetime product or a subscription is owned. */
    public boolean isVip() {
        return !owned.isEmpty();
    }

    /** Same as {@link #isVip()}. */
    public boolean isVipPurchased() {
        return isVip();
    }

    /** A subscription (not the lifetime product) is owned. */
    public boolean isSubscribed() {
        for (String sku : owned) {
            if (BillingClient.SkuType.SUBS.equals(SkuCatalog.getInstance().getType(sku))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A subscription was bought on this account but Play no longer lists it (lapsed, on hold or
     * paused): the user can restore it from Play's subscription page.
     */
    public boolean hasRestorableSubscription() {
        // Example: subscription_sku is "vip_1_month" and the last query found nothing, so this is
        // true. Before any query has answered in this process it is false, even with an empty
        // cache.
        return purchasesQueried && !isVipPurchased() && !TextUtils.isEmpty(AdPrefs.getSubscriptionSku());
    }

    /** The last connection to Play billing succeeded. */
    public boolean isPayAvailable() {
        return payAvailable;
    }

    public boolean isBillingReady() {
        return client != null && client.isReady();
    }

    /** True once Play has answered a purchases query in this process. */
    boolean isPurchasesQueried() {
        return purchasesQueried;
    }

    public boolean isSkuLoaded() {
        // True once any catalog product's details are stored, even if only one of the two queries
        // succeeded.
        return !skuDetails.isEmpty();
    }

    /** The loaded products in catalog order. */
    public List<SkuInfo> getSkuList() {
        List<SkuInfo> list = new ArrayList<>();
        // Walks catalog order, not load order, and skips products whose details have not arrived.
        for (String id : SkuCatalog.getInstance().getSkuIds()) {
            SkuInfo info = getSkuInfo(id);
            if (info != null) {
                list.add(info);
            }
        }
        return list;
    }

    @Nullable
    public SkuInfo getSkuInfo(String sku) {
        SkuDetails d = sku == null ? null : skuDetails.get(sku);
        if (d == null) {
            return null;
        }
        SkuInfo info = new SkuInfo();
        info.skuId = d.getSku();
        info.skuType = d.getType();
        info.title = d.getTitle();
        info.price = d.getPrice();
        // A product counts as a trial when Play gives it a non-empty free trial period.
        info.isFreeTrial = !TextUtils.isEmpty(d.getFreeTrialPeriod());
        return info;
    }

    /** E.g. "3 days free, then $4.99 every 1 month"; "" when the product has no free trial. */
    public String getTrialDescription(String sku) {
        SkuDetails d = sku == null ? null : skuDetails.get(sku);
        if (d == null || TextUtils.isEmpty(d.getFreeTrialPeriod())) {
            return "";
        }
        // Before init, context is null and the shared ContextHolder context is used instead.
        Context ctx = context != null ? context : ContextHolder.getContext();
        // Example: trial P3D, price "$4.99", period P1M gives "3 days" and "1 month" for the
        // format arguments.
        return ctx.getString(R.string.vip_trial_desc, period(d.getFreeTrialPeriod()), d.getPrice(),
                period(d.getSubscriptionPeriod()));
    }

    /** ISO 8601 period (P3D, P1W, P1M, P1Y) as words. */
    static String period(String iso) {
        // Only a single number plus one unit matches. Anything else, such as "P1Y6M", is returned
        // unchanged, and null becomes "".
        if (iso == null || !iso.matches("P\\d+[DWMY]")) {
            return iso == null ? "" : iso;
        }
        // The digits between 'P' and the unit letter, so "P14D" gives 14.
        int n = Integer.parseInt(iso.substring(1, iso.length() - 1));
        String unit;
        switch (iso.charAt(iso.length() - 1)) {
            case 'D':
                unit = "day";
                break;
            case 'W':
                unit = "week";
                break;
            case 'M':
                unit = "month";
                break;
            // The regex leaves only 'Y' here.
            default:
                unit = "year";
                break;
        }
        // Plural unless the count is one: "1 week", "2 weeks".
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    /** Queries Play for the products; the callback runs on the main thread (a failure too). */
    public void querySkuDetails(final String type, final List<String> skuIds, final SkuDetailsCallback callback) {
        whenReady(new Runnable() {
            @Override
            public void run() {
                queryDetails(type, skuIds, callback);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The failure path hands SERVICE_DISCONNECTED and an empty list, so a plain
                // SkuDetailsCallback only logs it.
                callback.onSkuDetailsResponse(notConnected(), Collections.<SkuDetails>emptyList());
            }
        });
    }

    private void queryDetails(String type, List<String> skuIds, final SkuDetailsCallback callback) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skuIds).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull final BillingResult result, @Nullable final List<SkuDetails> list) {
                // The callback writes skuDetails, a plain LinkedHashMap, so it is posted to the
                // main thread where the rest of the state is changed.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSkuDetailsResponse(result, list);
                    }
                });
            }
        });
    }

    /** Keeps the catalog's details and picks the offered subscription (the first with a trial). */
    void storeSkuDetails(List<SkuDetails> list) {
        SkuCatalog catalog = SkuCatalog.getInstance();
        for (SkuDetails d : list) {
            // Details of products outside the catalog are dropped.
            if (catalog.contains(d.getSku())) {
                skuDetails.put(d.getSku(), d);
            }
        }
        // Scans subscriptions in catalog order over all details stored so far. The first with a
        // trial becomes the offer: if vip_1_month has none and vip_3_month has one, vip_3_month is
        // stored. With no trial at all, the stored offer is left as it was.
        for (String id : catalog.getIds(BillingClient.SkuType.SUBS)) {
            SkuDetails d = skuDetails.get(id);
            if (d != null && !TextUtils.isEmpty(d.getFreeTrialPeriod())) {
                AdPrefs.setCurrentSku(id);
                break;
            }
        }
    }

    /**
     * Starts Play's purchase flow for the product. The outcome arrives in
     * {@link #onPurchasesUpdated}; a flow that cannot start reports onPurchaseResult(false).
     */
    public void purchase(final Activity activity, final String sku, final String type) {
        if (activity == null || TextUtils.isEmpty(sku)) {
            // A missing activity or SKU fails at once, without touching Play.
            notifyPurchase(false);
            return;
        }
        // Details already loaded, so only the connection is needed before launching.
        if (skuDetails.containsKey(sku)) {
            whenReady(new Runnable() {
                @Override
                public void run() {
                    launchFlow(activity, skuDetails.get(sku));
                }
            }, new Runnable() {
                @Override
                public void run() {
                    notifyPurchase(false);
                }
            });
            return;
        }
        // Details not loaded yet: the SKU is queried alone with the caller's type, and the flow
        // launches from the callback.
        querySkuDetails(type, Collections.singletonList(sku), new SkuDetailsCallback(this) {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                // super stores the details first, so the lookup below sees them.
                super.onSkuDetailsResponse(billingResult, list);
                SkuDetails d = skuDetails.get(sku);
                // d is null when the query failed or Play did not return the SKU. The readiness
                // check covers the not-connected path, which also lands here.
                if (d != null && isBillingReady()) {
                    launchFlow(activity, d);
                } else {
                    notifyPurchase(false);
                }
            }
        });
    }

    private void launchFlow(Activity activity, SkuDetails details) {
        // A finishing activity cannot host Play's purchase screen.
        if (activity.isFinishing()) {
            notifyPurchase(false);
            return;
        }
        BillingResult result = client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(details).build());
        // OK only means the flow opened. The purchase outcome arrives later in onPurchasesUpdated.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            Logger.w(TAG, "billing flow not started: " + result.getResponseCode() + " " + result.getDebugMessage());
            notifyPurchase(false);
        }
    }

    /** Asks Play for the owned purchases; listeners then get onRestoreResult(isVip()). */
    public void refresh() {
        // No failure action, so when the connection fails no listener is called.
        whenReady(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        }, null);
    }

    private void queryPurchases() {
        // Shared by both answers; safe because each answer is handled on the main thread.
        final List<Purchase> found = new ArrayList<>();
        // Counts down once per product type. The one-element arrays let the anonymous listeners
        // change the values.
        final int[] pending = {2};
        final boolean[] failed = {false};
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull final BillingResult result, @NonNull final List<Purchase> list) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.getResponseCode() == BillingResponseCode.OK) {
                                        found.addAll(list);
                                    } else {
                                        failed[0] = true;
                                        Logger.w(TAG, "purchases query failed: " + result.getResponseCode());
                                    }
                                    // Applied only after both types answered and neither failed.
                                    // Example: INAPP OK but SUBS failing leaves owned unchanged,
                                    // purchasesQueried false, and no onRestoreResult call.
                                    if (--pending[0] == 0 && !failed[0]) {
                                        applyOwnedPurchases(found);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /** Replaces the owned products with what Play listed. */
    private void applyOwnedPurchases(List<Purchase> purchases) {
        // Cleared first, so products Play no longer lists (for example a lapsed subscription) drop
        // out. subscription_sku is kept, which is what hasRestorableSubscription relies on.
        owned.clear();
        for (Purchase p : purchases) {
            grant(p);
        }
        purchasesQueried = true;
        // The new cache covers only the products granted here, so it matches exactly what Play
        // listed.
        AdPrefs.setOwnedSkus(owned);
        boolean vip = isVip();
        for (PayListener l : listeners) {
            l.onRestoreResult(vip);
        }
    }

    /**
     * Play's purchases listener: a completed purchase of a catalog product makes the user VIP and
     * is acknowledged; pending, cancelled or failed ones change nothing.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult result, @Nullable final List<Purchase> purchases) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                int code = result.getResponseCode();
                // Play says the product is already owned, so state is rebuilt from a purchases
                // query. Listeners then get onRestoreResult, not onPurchaseResult.
                if (code == BillingResponseCode.ITEM_ALREADY_OWNED) {
                    refresh();
                    return;
                }
                boolean granted = false;
                if (code == BillingResponseCode.OK && purchases != null) {
                    for (Purchase p : purchases) {
                        // Non-short-circuit |=, so every purchase in the list is granted and
                        // acknowledged, not only the first.
                        granted |= grant(p);
                    }
                }
                if (granted) {
                    AdPrefs.setOwnedSkus(owned);
                } else {
                    Logger.w(TAG, "purchase not completed: " + code + " " + result.getDebugMessage());
                }
                // Sent in every non-already-owned case, after owned and the cache are updated. It
                // is false for cancelled, failed or pending purchases.
                notifyPurchase(granted);
            }
        });
    }

    /** Adds the purchase's catalog products if it is completed, and acknowledges it. */
    private boolean grant(Purchase p) {
        // Pending or other non-purchased states grant nothing and are not acknowledged.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        boolean any = false;
        SkuCatalog catalog = SkuCatalog.getInstance();
        for (String sku : p.getProducts()) {
            if (!catalog.contains(sku)) {
                continue;
            }
            any = true;
            owned.add(sku);
            // Remembers the subscription bought, for the restore check after it lapses. The
            // lifetime product does not touch it.
            if (BillingClient.SkuType.SUBS.equals(catalog.getType(sku))) {
                AdPrefs.setSubscriptionSku(sku);
            }
        }
        // Only purchases carrying a catalog product and not yet acknowledged are acknowledged;
        // Play refunds purchases left unacknowledged. A failed acknowledge is only logged, and the
        // next query repeats it because isAcknowledged is still false.
        if (any && !p.isAcknowledged() && client != null) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    r -> Logger.log(TAG, "acknowledge " + p.getOrderId() + ": " + r.getResponseCode()));
        }
        return any;
    }

    private void notifyPurchase(boolean success) {
        for (PayListener l : listeners) {
            l.onPurchaseResult(success);
        }
    }

    /** Runs onReady once connected to Play (connecting if needed), onFail if that fails. */
    private void whenReady(Runnable onReady, Runnable onFail) {
        // Before init there is no client, so the failure action runs at once on the caller's
        // thread.
        if (client == null) {
            if (onFail != null) {
                onFail.run();
            }
            return;
        }
        // Already connected: the action runs right away on the caller's thread.
        if (client.isReady()) {
            onReady.run();
            return;
        }
        // Queued before the connecting check, so a caller arriving during an in-flight attempt is
        // still served by it.
        waiting.add(new Runnable[]{onReady, onFail});
        if (connecting) {
            return;
        }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult result) {
                // Posted to the main thread, so waiting, connecting and payAvailable are only
                // changed there.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onSetupFinished(result);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged. isReady turns false, so the next whenReady starts a new connection,
                // since connecting is already false by then.
                Logger.w(TAG, "billing service disconnected");
            }
        });
    }

    private void onSetupFinished(BillingResult result) {
        // Cleared first, so actions run below that call whenReady again can start a fresh
        // connection.
        connecting = false;
        boolean ok = result.getResponseCode() == BillingResponseCode.OK;
        payAvailable = ok;
        if (!ok) {
            Logger.w(TAG, "billing setup failed: " + result.getResponseCode() + " " + result.getDebugMessage());
        }
        // Copied and cleared before running, so actions queued while these run wait for the next
        // connection instead of being lost.
        List<Runnable[]> actions = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable[] a : actions) {
            // The success action on OK, otherwise the failure action; a null failure action is
            // skipped.
            Runnable r = ok ? a[0] : a[1];
            if (r != null) {
                r.run();
            }
        }
    }

    /**
     * A made-up failure result for callers that expect a BillingResult when no connection could be
     * made.
     */
    private static BillingResult notConnected() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("billing not connected").build();
    }
}
