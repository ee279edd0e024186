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

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.TestApps;
import com.talrobex.dualspaceprox.ads.AdConstants;
import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.payinapp.VipManager;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VIP screens J19-J21. The billing stand-in is ready, lists the products and ends every purchase
 * flow unpaid; a test makes the user VIP only by handing VipManager's purchases listener a Purchase
 * built from JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class VipScreensJobsTest {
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

    private static String text(View row, int index) {
        return ((TextView) ((LinearLayout) row).getChildAt(index)).getText().toString();
    }

    @Test
    public void j19_purchasePageListsProductsAndComesBackUnpaid() throws Exception {
        // Billing is ready: the page lists every product with its price, and no restore route.
        PurchaseVipActivity page = Robolectric.buildActivity(PurchaseVipActivity.class).setup().get();
        TestApps.idle();
        LinearLayout rows = page.findViewById(R.id.layout_sku);
        assertEquals(5, rows.getChildCount());
        assertEquals("VIP 1 month", text(rows.getChildAt(1), 0));
        assertEquals("$2.99", text(rows.getChildAt(1), 1));
        assertEquals(View.GONE, page.findViewById(R.id.layout_account_hold).getVisibility());

        // Tapping one opens billing's flow; the buyer closes it, so the user stays unpaid.
        rows.getChildAt(1).performClick();
        TestApps.idle();
        assertEquals(Arrays.asList(false), purchases);
        assertFalse(VipManager.getInstance().isVip());
        assertEquals(View.VISIBLE, rows.getVisibility());

        // A completed purchase switches the open page, and a new one, to the VIP state.
        TestApps.buy("vip_1_month");
        assertEquals(View.GONE, rows.getVisibility());
        page = Robolectric.buildActivity(PurchaseVipActivity.class).setup().get();
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.layout_sku)).getChildCount());

        // Billing no longer lists that subscription: the page offers its restore in Play.
        VipManager.getInstance().refresh();
        TestApps.idle();
        page = Robolectric.buildActivity(PurchaseVipActivity.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_account_hold).getVisibility());
        page.findViewById(R.id.btn_restore).performClick();
        assertTrue(shadowApp.getNextStartedActivity().getDataString().contains("sku=vip_1_month"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void j20_freeTrialPopupGatesAndComesBackUnpaid() throws Exception {
        // An ad closed below the close threshold opens nothing; the one that reaches it does.
        FreeTrialActivity.onAdDismissed("interstitial");
        assertNull(shadowApp.getNextStartedActivity());
        for (int i = 2; i < AdPrefs.getCloseThreshold(); i++) {
            FreeTrialActivity.onAdDismissed(AdConstants.AdPlacement.REMOVE_ADS_PLACEMENT);
        }
        FreeTrialActivity.onAdDismissed("interstitial");
        Intent popup = shadowApp.getNextStartedActivity();
        assertEquals("remove_ads", popup.getStringExtra("from"));
        assertEquals(0, AdPrefs.getCloseCount());
        // The interval then holds the next one back; the ad-type popup skips counts and interval.
        for (int i = 0; i <= AdPrefs.getCloseThreshold(); i++) {
            FreeTrialActivity.onAdDismissed("interstitial");
        }
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(FreeTrialActivity.showAdRemovalPopup(true));
        assertEquals("first_enter", shadowApp.getNextStartedActivity().getStringExtra("from"));

        // The popup offers the trial subscription; "Start free trial" comes back unpaid and the
        // popup stays for another try.
        ActivityController<FreeTrialActivity> shown = Robolectric.buildActivity(FreeTrialActivity.class, popup).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.three_day_free_trial),
                ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        assertEquals("VIP 1 month\n$2.99\n3 days free, then $2.99 every 1 month",
                ((TextView) dialog.findViewById(R.id.dlg_extra)).getText().toString());
        dialog.findViewById(R.id.dlg_positive).performClick();
        TestApps.idle();
        assertEquals(Arrays.asList(false), purchases);
        assertTrue(dialog.isShowing());
        assertFalse(shown.get().isFinishing());

        // The auto-finish broadcast closes it; a completed purchase closes another, and a VIP
        // gets no more popups.
        FreeTrialActivity.sendAutoFinishBroadcast(app);
        TestApps.idle();
        assertTrue(shown.get().isFinishing());
        shown = Robolectric.buildActivity(FreeTrialActivity.class).setup();
        TestApps.buy("vip_1_month");
        assertTrue(shown.get().isFinishing());
        assertFalse(FreeTrialActivity.showAdRemovalPopup(true));
    }

    @Test
    public void j21_manageSubscriptionOpensPlay() throws Exception {
        SubscriptionActivity page = Robolectric.buildActivity(SubscriptionActivity.class,
                SubscriptionActivity.createIntent()).setup().get();
        page.findViewById(R.id.bt_subscription).performClick();
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());

        TestApps.buy("vip_3_month");
        page.findViewById(R.id.bt_subscription).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vip_3_month&package=com.talrobex.dualspaceprox",
                shadowApp.getNextStartedActivity().getDataString());
    }
}
