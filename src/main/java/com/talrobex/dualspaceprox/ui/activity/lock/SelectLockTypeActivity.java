/*
 * Lets the user pick a pattern or PIN lock. Each button first checks VIP status. A non-VIP user is
 * sent to the free-trial page with a source tag, and an event is reported. A VIP user starts lock
 * creation through AppLockManager2 under REQUEST_CODE_SELECT_TYPE. When creation returns
 * RESULT_OK, the page opens email setup in first-setup mode and closes itself.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockManager2;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.ui.activity.FreeTrialActivity;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.ContextHolder;

/**
 * 密码锁类型选择页面
 */
public class SelectLockTypeActivity extends AppLockBaseActivity implements View.OnClickListener {

    /**
     * Ties openLockCreate to onActivityResult; only results under this code lead on to email
     * setup.
     */
    private static final int REQUEST_CODE_SELECT_TYPE = 1001;
    private FrameLayout patternButton;
    private FrameLayout passwordButton;

    private void openLockCreate(int type) {
        // Passes this activity so that the result comes back to onActivityResult.
        AppLockManager2.getInstance().startLockCreate(this, type, REQUEST_CODE_SELECT_TYPE);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setupToolbar(true, getString(R.string.password_lock));
        patternButton = findViewById(R.id.btn_pattern);
        passwordButton = findViewById(R.id.btn_password);
        patternButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
    }

    public static void start() {
        // The application context is not an activity, hence NEW_TASK.
        Intent intent = new Intent(ContextHolder.getContext(), SelectLockTypeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextHolder.getContext().startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed creation leaves the user on this page to choose again.
        if (REQUEST_CODE_SELECT_TYPE == requestCode && resultCode == Activity.RESULT_OK) {
            SetupEmailActivity.start(SelectLockTypeActivity.this, true);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == patternButton) {
            if (!VipManager.getInstance().isVip()) {
                StaticsReporter2.getInstance().reportEvent("password", "not_vip_choose_pattern", false);
                FreeTrialActivity.startFromApp("choose_pattern");
                return;
            }
            StaticsReporter2.getInstance().reportEvent("password", "choose_pattern", false);
            openLockCreate(BaseLockCreateActivity.MODE_PATTERN);
        } else {
            if (!VipManager.getInstance().isVip()) {
                StaticsReporter2.getInstance().reportEvent("password", "not_vip_choose_pin", false);
                FreeTrialActivity.startFromApp("choose_pin");
                return;
            }
            StaticsReporter2.getInstance().reportEvent("password", "choose_pin", false);
            openLockCreate(BaseLockCreateActivity.MODE_NUMBER);
        }
    }

    /**
     * 页面初始化调用
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lock_type);
        initViews();
    }
}
