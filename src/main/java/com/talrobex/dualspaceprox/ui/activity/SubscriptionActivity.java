/*
 * Shows a screen that sends the user to the store's subscription management page. A tap on the
 * subscribe button reports an event and opens the page; the back view finishes the screen. When a
 * subscription SKU is stored, the link names that SKU and this app's package. Otherwise it opens
 * the general subscriptions list.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.gyf.immersionbar.ImmersionBar;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.payinapp.AdPrefs;
import com.talrobex.dualspaceprox.util.AppStoreUtil;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.log.Logger;

public class SubscriptionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built from the application instance rather than an activity, so NEW_TASK is set to let that
     * context start it.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(SuperBoostApplication.getInstance(), SubscriptionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    View navBack;
    Button subscribeButton;

    @Override
    protected void onAfterCreate() {
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(R.color.white)
                .navigationBarColor(R.color.white).navigationBarDarkIcon(true).fitsSystemWindows(true)
                .titleBar(findViewById(R.id.nav_bar)).init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        subscribeButton = findViewById(R.id.bt_subscription);
        navBack = findViewById(R.id.nav_back);
        navBack.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_subscription:
                Logger.e("SubscriptionActivity subscription");
                StaticsReporter2.getInstance().report("MENU", "click_manage_subscription_button", false);
                // A null or empty SKU falls back to the plain subscriptions page. Otherwise the
                // SKU and the fixed package name are put into the query string.
                String sku = AdPrefs.getSubscriptionSku();
                AppStoreUtil.openUrl(this,
                        TextUtils.isEmpty(sku) ? "https://play.google.com/store/account/subscriptions" : String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, "com.talrobex.dualspaceprox"));
                break;
            case R.id.nav_back:
                finish();
                break;
        }
    }
}
