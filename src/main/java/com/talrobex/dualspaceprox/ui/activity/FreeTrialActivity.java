/*
 * Shows a subscription or free-trial dialog in its own activity and drives the purchase through
 * VipManager. Static entry points decide whether the popup may appear and start the activity with
 * a source tag; canShowAdPopup reads the ads-removed flag, billing availability, VIP state, the ad
 * close counter and the popup interval. onCreate registers this activity as a VipManager listener
 * and registers a local receiver for the auto-finish action, then builds the dialog, where
 * updateRestoreView picks trial pricing text or restore wording. Purchase or restore success, the
 * close button, back, or the auto-finish broadcast finish the activity, and onDestroy removes both
 * registrations.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ads.AdConstants;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.payinapp.SkuInfo;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.ui.dialog.TrialDialog;
import com.talrobex.dualspaceprox.util.AdIntervalChecker;
import com.talrobex.dualspaceprox.util.AppStoreUtil;
import com.talrobex.dualspaceprox.util.ToastUtil;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.log.Logger;

/**
 * 免费试用或购买弹窗
 */
public class FreeTrialActivity extends BaseActivity implements VipManager.PayListener {
    private static final String TAG = "AdManager";

    /**
     * Extra key for the caller's source tag. onCreate reads it, and the tag is attached to the
     * show, click and purchase-result events.
     */
    private static final String EXTRA_FROM = "from";
    public static final String SOURCE_MAIN = "main";
    public static final String SOURCE_MULTI_SPACE_PAY = "main_multspace_pay";
    public static final String SOURCE_SHORTCUT = "shortcut";
    public static final String SOURCE_SHORTCUT_VIP_EXPIRED = "shortcut_vip_expired";
    public static final String SOURCE_CHOOSE_PATTERN = "choose_pattern";
    public static final String SOURCE_PASSWORD_LOCK = "password_lock";
    public static final String SOURCE_CHOOSE_PIN = "choose_pin";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
     * process get it.
     */
    private static final String ACTION_VIP_AUTO_FINISH = "com.talrobex.dualspaceprox.action.vip.autofinish";
    private static final String EXTRA_SUBSCRIBE_STYLE = "subscribe_style";

    /**
     * Replaced in onCreate by the intent extra, which is null when a caller did not set it.
     */
    private String fromSource = "";
    private boolean subscribeStyle = false;

    private AutoFinishReceiver autoFinishReceiver;

    private TrialDialog dialog;

    /**
     * The popup is refused when ads are removed, billing is unavailable or VIP is already bought.
     * An ad-type request returns true straight after those checks. Other requests also need the
     * close count to reach the threshold and the interval checker to pass. Example: a close count
     * of 2 with a threshold of 3 returns false; at 3 the result depends on the interval check.
     */
    public static boolean canShowAdPopup(boolean isTypeAd) {
        if (AccountPrefs.isAdsRemoved()) {
            return false;
        }

        if (!VipManager.getInstance().isPayAvailable()) {
            Logger.log(TAG, "不支持Pay");
            return false;
        }

        if (VipManager.getInstance().isVipPurchased()) {
            Logger.log(TAG, "is Vip Purchased");
            return false;
        }

        if (isTypeAd) {
            return true;
        }

        if (AdPrefs.getCloseCount() < AdPrefs.getCloseThreshold()) {
            Logger.log(TAG, "当前广告关闭次数:" + AdPrefs.getCloseCount() + "次，小于云控阈值:" + AdPrefs.getCloseThreshold() + "次");
            return false;
        }

        if (!AdIntervalChecker.getInstance().check()) {
            Logger.log(TAG, "广告展示间隔时间小于云控字段vip_pop_interval设置的时间");
            return false;
        }
        return true;
    }

    /**
     * A null context returns without sending. Otherwise the broadcast finishes every
     * FreeTrialActivity instance that has registered its receiver.
     */
    public static void sendAutoFinishBroadcast(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_VIP_AUTO_FINISH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each activity instance registers its own receiver, so every open instance finishes when the
     * action arrives.
     */
    private class AutoFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(ACTION_VIP_AUTO_FINISH, action)) {
                finish();
            }
        }
    }

    /**
     * Trial text is applied first. When a restorable subscription exists, the restore wording then
     * overwrites title and message, so restore wins on the title.
     */
    private void updateRestoreView() {
        updateTrialText();
        if (VipManager.getInstance().hasRestorableSubscription()) {
            StaticsReporter2.getInstance().report("REMOVE_ADS", "dialog_subscribe_restore_show", false);
            dialog.setTitle(getString(R.string.restore_sub));
            dialog.setMessage(getString(R.string.restore_sub_desc));
        }
    }

    /**
     * Without sku details, or with an empty price, only the primary button text is set and the
     * title is left unchanged. With a price, the three-day trial title, sku title, price and trial
     * description are shown.
     */
    private void updateTrialText() {
        String skuId = AdPrefs.getCurrentSku();
        SkuInfo skuInfo = VipManager.getInstance().getSkuInfo(skuId);
        if (skuInfo == null || TextUtils.isEmpty(skuInfo.price)) {
            dialog.setPrimaryText(getString(R.string.free_trial_start));
            return;
        }
        dialog.setTitle(getString(R.string.three_day_free_trial));
        String freeTrialDesc = VipManager.getInstance().getTrialDescription(skuId);
        dialog.setTrialInfo(skuInfo.title, skuInfo.price, freeTrialDesc);
    }

    /**
     * Every dismissal increments the close counter. Dismissals from any placement other than the
     * remove-ads placement also try the popup, which opens only once the gate in canShowAdPopup
     * passes. Example: with a threshold of 3, the third such dismissal brings the count to 3, and
     * if the interval check passes the popup opens and the counter resets to 0.
     */
    public static void onAdDismissed(String placement) {
        if (TextUtils.equals(placement, AdConstants.AdPlacement.REMOVE_ADS_PLACEMENT)) {
            AdPrefs.incrementCloseCount();
        } else {
            AdPrefs.incrementCloseCount();
            showAdRemovalPopup(false);
        }
    }

    /**
     * Starts inside the caller's task; SINGLE_TOP reuses an instance already on top instead of
     * stacking another. Always returns true.
     */
    public static boolean startFromActivity(Activity context, String from) {
        Intent intent = new Intent(context, FreeTrialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_FROM, from);
        context.startActivity(intent);
        return true;
    }

    /**
     * The held context is not an activity, so NEW_TASK is required. Always returns true.
     */
    public static boolean startFromApp(String from) {
        Intent intent = new Intent(ContextHolder.getContext(), FreeTrialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FROM, from);
        Context context = ContextHolder.getContext();
        context.startActivity(intent);
        return true;
    }

    /**
     * When the gate fails, returns false with no side effects. For non-ad requests the close
     * counter is reset, so the next popup needs another full threshold of dismissals. The current
     * time is stored as the last popup time in both cases, and the source is "first_enter" or
     * "remove_ads". Past the gate it always returns true.
     */
    public static boolean showAdRemovalPopup(boolean isTypeAd) {
        if (!canShowAdPopup(isTypeAd)) {
            return false;
        }
        if (!isTypeAd) {
            Logger.log(TAG, "去广告VIP弹窗已展示，重置去广告计数为0");
            AdPrefs.resetCloseCount();
        }
        Logger.log(TAG, "记录去广告vip弹窗展示时间");
        AdPrefs.setLastPopupTime(System.currentTimeMillis());

        Intent intent = new Intent(ContextHolder.getContext(), FreeTrialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isTypeAd) {
            intent.putExtra(EXTRA_FROM, "first_enter");
        } else {
            intent.putExtra(EXTRA_FROM, "remove_ads");
        }
        Context context = ContextHolder.getContext();
        context.startActivity(intent);
        AccountPrefs.setAdRemovalPopupShown(true);
        return true;
    }

    /**
     * Adds the subscribe_style flag next to the source; onCreate reads the flag.
     */
    public static void startSubscribeStyle(String from) {
        Intent intent = new Intent(ContextHolder.getContext(), FreeTrialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_SUBSCRIBE_STYLE, true);
        Context context = ContextHolder.getContext();
        context.startActivity(intent);
    }

    /**
     * With billing unavailable, shows a toast and stops. With a restorable subscription, opens the
     * store's page for the subscription sku and closes instead of starting a new purchase.
     * Otherwise starts a subscription purchase for the current sku, and the outcome arrives in
     * onPurchaseResult.
     */
    private void onSubscribeClicked() {
        if (!VipManager.getInstance().isPayAvailable()) {
            Logger.log(TAG, "不支持Pay");
            ToastUtil.show("不支持Pay");
            return;
        }

        StaticsReporter2.getInstance().reportWithSource("REMOVE_ADS", "dialog_click", fromSource, false);
        String subsSku = AdPrefs.getSubscriptionSku();
        if (VipManager.getInstance().hasRestorableSubscription()) {
            StaticsReporter2.getInstance().report("REMOVE_ADS", "dialog_subscribe_restore_click", false);
            AppStoreUtil.openSubscriptions(FreeTrialActivity.this, subsSku);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            finish();
            // Passing 0 for both animations closes the screen with no transition.
            overridePendingTransition(0, 0);
            return;
        }

        VipManager.getInstance().purchase(FreeTrialActivity.this, AdPrefs.getCurrentSku(), BillingClient.SkuType.SUBS);
    }

    private void showTrialDialog() {
        dialog = new TrialDialog(this);
        dialog.setPrimaryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubscribeClicked();
            }
        });

        dialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticsReporter2.getInstance().report("REMOVE_ADS", "dialog_close", false);
                dialog.dismiss();
                FreeTrialActivity.this.finish();
                overridePendingTransition(0, 0);
            }
        });
        // Outside touches are ignored, so the dialog closes only through its close button, back or
        // a purchase outcome, each of which also finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back event is handled, and returning true consumes it so the
                // dialog's default cancel does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    FreeTrialActivity.this.dialog.dismiss();
                    finish();
                    overridePendingTransition(0, 0);
                    return true;
                }
                return false;
            }
        });
        // 开始恢复或订阅指引
        updateRestoreView();
        dialog.show();
        StaticsReporter2.getInstance().reportWithSource("REMOVE_ADS", "dialog_show", fromSource, false);

        // A separate shown-popup counter, raised on every show and untouched by the close-count
        // reset in showAdRemovalPopup.
        int popupCount = AdPrefs.getPopupCount();
        AdPrefs.setPopupCount(popupCount + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the dialog can start a purchase, so results reach this activity;
        // removed in onDestroy.
        VipManager.getInstance().addListener(this);
        if (autoFinishReceiver == null) {
            autoFinishReceiver = new AutoFinishReceiver();
        }
        fromSource = getIntent().getStringExtra(EXTRA_FROM);
        subscribeStyle = getIntent().getBooleanExtra(EXTRA_SUBSCRIBE_STYLE, false);

        // The receiver is registered before the dialog appears, so an auto-finish broadcast sent
        // while it is showing closes the screen.
        IntentFilter filter = new IntentFilter(ACTION_VIP_AUTO_FINISH);
        LocalBroadcastManager.getInstance(this).registerReceiver(autoFinishReceiver, filter);

        showTrialDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VipManager.getInstance().removeListener(this);
        if (autoFinishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(autoFinishReceiver);
        }
    }

    @Override
    public void onPurchaseResult(boolean success) {
        // On success, reports the event, dismisses the dialog if it is showing and closes without
        // animation. On failure, only reports, and the dialog stays open for another attempt.
        if (success) {
            StaticsReporter2.getInstance().reportWithSource("REMOVE_ADS", "dialog_subscribe_success", fromSource, false);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            FreeTrialActivity.this.finish();
            overridePendingTransition(0, 0);
            return;
        }
        StaticsReporter2.getInstance().reportWithSource("REMOVE_ADS", "dialog_subscribe_failure", fromSource, false);
    }

    @Override
    public void onRestoreResult(boolean success) {
        // A successful restore closes the screen the same way; a failed one leaves the dialog as
        // it is.
        if (success) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            FreeTrialActivity.this.finish();
            overridePendingTransition(0, 0);
        }
    }
}
