/*
 * Lists subscription products and starts a purchase for the one the user taps. onCreate binds the
 * layout views and registers for VipManager results, then either shows the loading state when VIP
 * is already bought or loads sku details, querying them when they are not cached. Once loaded,
 * showSubscribeOrRestore shows either the restore panel or the sku list. Each sku row carries its
 * list index as a tag, which onClick uses to look up skuList, and purchase or restore success
 * switches to the loading state.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.payinapp.SkuCatalog;
import com.talrobex.dualspaceprox.payinapp.SkuDetailsCallback;
import com.talrobex.dualspaceprox.payinapp.SkuInfo;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.ui.widget.SkuItemView;
import com.talrobex.dualspaceprox.util.AppStoreUtil;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.DensityUtils;

import java.util.List;

/**
 * 去广告VIP订阅展示页（购买页面）
 */
public class PurchaseVipActivity extends BaseActivity implements View.OnClickListener, VipManager.PayListener {

    private LinearLayout skuContainer;
    private ImageView icon;
    /**
     * Filled by showSkuList so each row's integer tag indexes into it in onClick.
     */
    private List<SkuInfo> skuList;
    private LinearLayout loadingLayout;
    private View accountHoldLayout;
    private Button restoreButton;

    /**
     * Hides the restore panel and shows the loading layout. Rows are added only once: a later call
     * that finds the container already has children returns without rebuilding. Each row's tag is
     * its position in skuList.
     */
    private void showSkuList() {
        accountHoldLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        if (skuContainer.getChildCount() > 0) {
            return;
        }
        skuList = VipManager.getInstance().getSkuList();
        for (int i = 0; i < skuList.size(); ++i) {
            SkuInfo skuInfo = skuList.get(i);
            SkuItemView skuItemView = new SkuItemView(this);
            skuItemView.setTag(i);
            skuItemView.setData(skuInfo);
            skuItemView.setOnClickListener(this);
            skuContainer.addView(skuItemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A free-trial sku reports the trial event whatever its id. Other known ids map to their own
     * event, and an unknown id leaves the key empty so nothing is reported.
     */
    private void trackSkuClick(SkuInfo skuInfo) {
        String key = "";
        if (skuInfo.isFreeTrial) {
            key = "click_subscribe_free_trial";
        } else {
            switch (skuInfo.skuId) {
                case "id_vip_no_ads":
                    key = "click_subscribe_life_time";
                    break;
                case "vip_1_month":
                    key = "click_subscribe_one_month";
                    break;
                case "vip_3_month":
                    key = "click_subscribe_three_month";
                    break;
                case "vip_6_month":
                    key = "click_subscribe_six_month";
                    break;
                case "vip_1_year":
                    key = "click_subscribe_one_year";
                    break;
                default:
                    break;
            }
        }

        if (!TextUtils.isEmpty(key)) {
            StaticsReporter2.getInstance().report("REMOVE_ADS", key, false);
        }
    }

    /**
     * Uses cached details when VipManager has them. Otherwise it queries subscription details for
     * the catalog ids and continues in SkuDetailsHandler.
     */
    private void loadSkus() {
        if (VipManager.getInstance().isSkuLoaded()) {
            showSubscribeOrRestore();
        } else {
            VipManager.getInstance().querySkuDetails(BillingClient.SkuType.SUBS, SkuCatalog.getInstance().getSkuIds(), new SkuDetailsHandler());
        }
    }

    public static void start(Context context, boolean openFromService) {
        Intent intent = new Intent(context, PurchaseVipActivity.class);
        // A non-activity context such as a service needs NEW_TASK to start an activity.
        if (openFromService) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private class SkuDetailsHandler extends SkuDetailsCallback {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // The base handling runs first. The screen moves on only if VipManager now reports the
            // skus as loaded; otherwise it stays as it is.
            super.onSkuDetailsResponse(billingResult, skuDetailsList);
            if (VipManager.getInstance().isSkuLoaded()) {
                showSubscribeOrRestore();
            }
        }
    }

    private void purchaseSku(SkuInfo info) {
        if (info == null) {
            return;
        }
        trackSkuClick(info);
        VipManager.getInstance().purchase(this, info.skuId, info.skuType);
    }

    private void showSubscribeOrRestore() {
        if (VipManager.getInstance().hasRestorableSubscription()) {
            showRestoreView();
        } else {
            showSkuList();
        }
    }

    /**
     * The restore panel replaces the loading layout, and the sku container is left untouched.
     */
    private void showRestoreView() {
        loadingLayout.setVisibility(View.GONE);
        accountHoldLayout.setVisibility(View.VISIBLE);

        StaticsReporter2.getInstance().report("REMOVE_ADS", "page_subscribe_restore_show", false);
    }

    /**
     * Only the loading layout stays visible. The icon is pushed down 80 dp, converted to pixels
     * for the screen density, and new layout params are created when the icon has none.
     */
    private void showLoadingState() {
        loadingLayout.setVisibility(View.VISIBLE);
        skuContainer.setVisibility(View.GONE);
        accountHoldLayout.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.topMargin = DensityUtils.dpToPx(this, 80.0F);
        icon.setLayoutParams(layoutParams);
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * A SkuItemView's tag is the index set in showSkuList. The restore button opens the store's
     * subscription page for the subscription sku and closes with no transition.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof SkuItemView) {
            int idx = (int) v.getTag();
            purchaseSku(skuList.get(idx));
        }
        if (v == restoreButton) {
            StaticsReporter2.getInstance().report("REMOVE_ADS", "page_subscribe_restore_click", false);
            AppStoreUtil.openSubscriptions(PurchaseVipActivity.this, AdPrefs.getSubscriptionSku());
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_vip);
        skuContainer = findViewById(R.id.layout_sku);
        icon = findViewById(R.id.iv_icon);
        loadingLayout = findViewById(R.id.l_linearlayout);
        accountHoldLayout = findViewById(R.id.layout_account_hold);
        restoreButton = findViewById(R.id.btn_restore);
        restoreButton.setOnClickListener(this);
        // Registered here and removed in onDestroy, so purchase and restore results reach this
        // screen.
        VipManager.getInstance().addListener(this);
        // If VIP is already bought, goes straight to the loading state without loading skus.
        if (VipManager.getInstance().isVipPurchased()) {
            showLoadingState();
        } else {
            loadSkus();
        }
        StaticsReporter2.getInstance().report("REMOVE_ADS", "show", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VipManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchase state is refreshed each time the screen returns to the foreground.
        VipManager.getInstance().refresh();
    }

    @Override
    public void onPurchaseResult(boolean success) {
        // On success, reports the event and switches to the loading state. On failure, only
        // reports, and the sku list stays for another attempt.
        if (success) {
            StaticsReporter2.getInstance().report("REMOVE_ADS", "page_subscribe_success", false);
            showLoadingState();
            return;
        }
        StaticsReporter2.getInstance().report("REMOVE_ADS", "page_subscribe_failure", false);
    }

    @Override
    public void onRestoreResult(boolean success) {
        // A successful restore switches to the loading state; a failed one changes nothing.
        if (success) {
            showLoadingState();
        }
    }
}
