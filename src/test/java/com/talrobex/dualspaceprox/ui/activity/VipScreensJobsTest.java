package com.talrobex.dualspaceprox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.TestApps;
import com.talrobex.dualspaceprox.ads.AdConstants;
import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.payinapp.SkuDetailsCallback;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.util.AdIntervalChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VIP screens J19-J21. Play billing is unavailable under Robolectric, so the app is unpaid; a
 * test makes it VIP only by handing VipManager's purchases listener a Purchase built from JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class VipScreensJobsTest {
    private static final BillingResult OK = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.OK).build();

    private Application app;
    private ShadowApplication shadowApp;
    private final List<Boolean> purchases = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
        TestApps.idle();
        VipManager.getInstance().addListener(new VipManager.PayListener() {
            @Override
            public void onPurchaseResult(boolean success) {
                purchases.add(success);
            }

            @Override
            public void onRestoreResult(boolean success) {
            }
        });
    }

    /** A completed purchase as Play's purchases listener gets it. */
    private static void buy(String sku) throws Exception {
        VipManager.getInstance().onPurchasesUpdated(OK, Arrays.asList(new Purchase("{\"orderId\":\"GPA.1\","
                + "\"packageName\":\"com.talrobex.dualspaceprox\",\"productId\":\"" + sku + "\",\"purchaseTime\":1,"
                + "\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":true}", "sig")));
        TestApps.idle();
    }

    private static SkuDetails sku(String id, String type, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"title\":\"VIP " + id
                + "\",\"price\":\"" + price + "\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\","
                + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\"}");
    }

    @Test
    public void j19_purchasePageListsSkusAndBuys() throws Exception {
        // Unpaid: the page asks Play for the SKUs; the store is unavailable, so it lists nothing.
        PurchaseVipActivity page = Robolectric.buildActivity(PurchaseVipActivity.class).setup().get();
        TestApps.idle();
        LinearLayout rows = page.findViewById(R.id.layout_sku);
        assertEquals(0, rows.getChildCount());
        assertEquals(View.GONE, page.findViewById(R.id.layout_account_hold).getVisibility());

        // Play's answer with the products (the path VipManager's queries take) fills the next page.
        new SkuDetailsCallback().onSkuDetailsResponse(OK, Arrays.asList(
                sku("vip_1_month", "subs", "$1.99"), sku("id_vip_no_ads", "inapp", "$9.99")));
        page = Robolectric.buildActivity(PurchaseVipActivity.class).setup().get();
        TestApps.idle();
        rows = page.findViewById(R.id.layout_sku);
        assertEquals(2, rows.getChildCount());
        assertTrue(((TextView) ((LinearLayout) rows.getChildAt(1)).getChildAt(0)).getText().toString()
                .contains("vip_1_month"));
        rows.getChildAt(1).performClick();
        TestApps.idle();
        // The purchase started and failed: Play's flow can't open here. Still unpaid.
        assertEquals(Arrays.asList(false), purchases);
        assertEquals(View.VISIBLE, rows.getVisibility());

        // A completed purchase switches the open page, and a new one, to the VIP state.
        buy("vip_1_month");
        assertEquals(View.GONE, rows.getVisibility());
        page = Robolectric.buildActivity(PurchaseVipActivity.class).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.layout_sku).getVisibility());
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.layout_sku)).getChildCount());
    }

    @Test
    public void j20_freeTrialPopupGatesAndCloses() throws Exception {
        // The remove-ads popup: past the close threshold, but pay is unavailable, so it stays shut.
        for (int i = 0; i < AdPrefs.getCloseThreshold(); i++) {
            FreeTrialActivity.onAdDismissed(AdConstants.AdPlacement.REMOVE_ADS_PLACEMENT);
        }
        FreeTrialActivity.onAdDismissed("interstitial");
        assertFalse(FreeTrialActivity.showAdRemovalPopup(true));
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals(AdPrefs.getCloseThreshold() + 1, AdPrefs.getCloseCount());
        assertFalse(AdIntervalChecker.getInstance().shouldShowVipDialog());

        // Each start the app calls opens the popup; its button can't buy without pay.
        FreeTrialActivity.startFromApp(FreeTrialActivity.SOURCE_PASSWORD_LOCK);
        FreeTrialActivity.startSubscribeStyle("main_multspace_pay");
        FreeTrialActivity.startFromActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "main");
        List<ActivityController<FreeTrialActivity>> popups = new ArrayList<>();
        for (Intent next; (next = shadowApp.getNextStartedActivity()) != null; ) {
            popups.add(Robolectric.buildActivity(FreeTrialActivity.class, next).setup());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.dlg_positive).performClick();
            TestApps.idle();
            assertEquals("不支持Pay", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, popups.size());
        assertEquals(3, AdPrefs.getPopupCount());
        assertTrue(purchases.isEmpty());

        // The auto-finish broadcast closes them; a completed purchase closes one too.
        FreeTrialActivity.sendAutoFinishBroadcast(app);
        TestApps.idle();
        for (ActivityController<FreeTrialActivity> shown : popups) {
            assertTrue(shown.get().isFinishing());
        }
        ActivityController<FreeTrialActivity> popup = Robolectric.buildActivity(FreeTrialActivity.class).setup();
        buy("vip_1_month");
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void j21_manageSubscriptionOpensPlay() throws Exception {
        SubscriptionActivity page = Robolectric.buildActivity(SubscriptionActivity.class,
                SubscriptionActivity.createIntent()).setup().get();
        page.findViewById(R.id.bt_subscription).performClick();
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());

        buy("vip_3_month");
        page.findViewById(R.id.bt_subscription).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vip_3_month&package=com.talrobex.dualspaceprox",
                shadowApp.getNextStartedActivity().getDataString());
    }
}
