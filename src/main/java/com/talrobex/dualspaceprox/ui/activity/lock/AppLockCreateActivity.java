/*
 * Finishes the creation of an app lock password. When setup reports step 2, it confirms the saved
 * pattern or PIN, updates the lock settings according to the operation type, and returns both
 * types to the caller before finishing.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockController;
import com.talrobex.dualspaceprox.applock.AppLockHelper;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.util.ToastUtil;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import locksettings.PasswordConfig;

/**
 * 应用锁密码创建界面。
 */
public class AppLockCreateActivity extends BaseLockCreateActivity {

    /**
     * Only compared in onActivityResult, where a result carrying this code closes the screen.
     */
    private static final int REQUEST_CODE_LOCK = 1003;

    @Override
    public void onPromptChanged(int step, CharSequence message) {
    }

    /**
     * Steps other than 2 are ignored. A pwdType that is neither pattern nor number gets no toast
     * or event, but it is still marked created and its type is saved.
     */
    @Override
    public void onSetupFinished(int step, int type) {
        if (step == 2) {
            if (MODE_PATTERN == pwdType) {
                ToastUtil.show(getString(R.string.pattern_saved));
                StaticsReporter2.getInstance().reportLabeledEvent("password", "setting_done", "pattern", false);
            } else if (MODE_NUMBER == pwdType) {
                StaticsReporter2.getInstance().reportLabeledEvent("password", "setting_done", "pin", false);
                ToastUtil.show(getString(R.string.pin_saved));
            }
            PasswordConfig.setPasswordCreated(true);

            // OP_FIRST_CREATE and OP_RESET both call setOptionEnabled(false), and OP_CHANGE is the
            // only operation that does not save the password type. OP_RESET also launches
            // AppLockVerifyActivity before this screen returns.
            if (operationType == AppLockController.OP_FIRST_CREATE) {
                AppLockManager.getInstance().setOptionEnabled(false);
            }
            if (operationType != AppLockController.OP_CHANGE) {
                // 保存密码类型。
                AppLockManager.getInstance().savePasswordType(pwdType);
            }


            if (operationType == AppLockController.OP_RESET) {
                AppLockManager.getInstance().setOptionEnabled(false);
                AppLockHelper.launchActivity(AppLockVerifyActivity.class.getName());
            }


            // Returns RESULT_OK with pwdType and operationType under the base class keys.
            Intent intent = new Intent();
            // 返回密码类型和操作类型
            intent.putExtra(KEY_LOCK_PWD_TYPE, pwdType);
            intent.putExtra(KEY_OPERATION_TYPE, operationType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Supplies the background drawable, a translucent white colour, the layout and the
     * verification flag to the base class.
     */
    @Nullable
    @Override
    protected Drawable getBackgroundDrawable() {
        return getResources().getDrawable(R.drawable.app_lock_bg);
    }

    @Override
    protected int getBackgroundColor() {
        return ResourcesCompat.getColor(getResources(), R.color.white_trans, null);
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.activity_lock_create;
    }

    @Override
    protected boolean isVerifyRequired() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_LOCK == requestCode) {
            finish();
        }
    }

    /**
     * Delegates to the base class with no extra handling.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
