package com.talrobex.dualspaceprox.payinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.talrobex.framework.utils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VIP comes only from a completed purchase handed to the purchases listener; the billing stand-in
 * lists the products and no purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class VipManagerTest {
    private final List<String> results = new ArrayList<>();
    private VipManager vip;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        vip = new VipManager();
        vip.addListener(new VipManager.PayListener() {
            @Override
            public void onPurchaseResult(boolean success) {
                results.add("purchase " + success + " vip " + vip.isVip());
            }

            @Override
            public void onRestoreResult(boolean success) {
                results.add("restore " + success);
            }
        });
        vip.init(app);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Billing connected and listed no purchases.
        assertEquals(Arrays.asList("restore false"), results);
        results.clear();
    }

    @Test
    public void readyClientLoadsCatalogAndOffersTrial() {
        assertTrue(vip.isPayAvailable());
        assertEquals(5, vip.getSkuList().size());
        // The first subscription with a free trial becomes the popup's offer.
        assertEquals("vip_1_month", AdPrefs.getCurrentSku());
        assertEquals("3 days free, then $2.99 every 1 month", vip.getTrialDescription("vip_1_month"));
        assertEquals("", vip.getTrialDescription("vip_3_month"));

        // A product billing does not sell opens no flow and fails at once.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        vip.purchase(activity, "vip_2_weeks", BillingClient.SkuType.SUBS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("purchase false vip false"), results);
    }

    @Test
    public void completedPurchaseMakesVip() throws Exception {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A pending purchase and a product not in the catalog grant nothing.
        vip.onPurchasesUpdated(ok, Arrays.asList(purchase("vip_1_month", 4), purchase("other_product", 0)));
        assertFalse(vip.isVip());

        vip.onPurchasesUpdated(ok, Arrays.asList(purchase("vip_1_month", 0)));
        assertTrue(vip.isVip());
        assertTrue(vip.isSubscribed());
        assertEquals("vip_1_month", AdPrefs.getSubscriptionSku());
        assertEquals(Arrays.asList("purchase false vip false", "purchase true vip true"), results);
        // The next process starts from the purchase billing reported, until billing lists none.
        VipManager next = new VipManager();
        next.init(RuntimeEnvironment.getApplication());
        assertTrue(next.isVip());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(next.isVip());
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.talrobex.dualspaceprox\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"tok-" + sku
                + "\",\"acknowledged\":false,\"autoRenewing\":true}";
        return new Purchase(json, "sig");
    }
}
