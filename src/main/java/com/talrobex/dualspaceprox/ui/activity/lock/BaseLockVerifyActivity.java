/*
 * Base for the screen that checks the lock before letting the user in. onCreate reads the lock
 * type, next-page intent and package name from the intent, then sets the layout and background.
 * initViews then runs the setupRootLayout and createHeaderView hooks. setupContent runs
 * setupTitle, the fragment, setupPrompt and setupListeners, in that order. Fingerprint listening
 * starts on each resume and is cancelled on pause and on destroy. startVerify is the way in, aimed
 * at the verify activity class from AppLockManager2's config.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockManager;
import com.talrobex.dualspaceprox.applock.AppLockManager2;
import com.talrobex.dualspaceprox.applock.fingerprint.FingerprintCallback;
import com.talrobex.dualspaceprox.applock.fingerprint.FingerprintManager;
import com.talrobex.dualspaceprox.applock.fragment.BaseLockFragment;
import com.talrobex.dualspaceprox.applock.fragment.LockNumberFragment;
import com.talrobex.dualspaceprox.applock.fragment.LockPatternFragment;

import lockcallback.LockEventListener;
import lockcallback.PasswordCallback;
import lockrequest.LockIntentParams;

/**
 * 校验页面基类
 */
public abstract class BaseLockVerifyActivity extends BaseLockActivity implements PasswordCallback, LockEventListener {

    /**
     * Same key string as in BaseLockCreateActivity, but here it is used only by startVerify and
     * readIntentExtras.
     */
    protected static final String KEY_LOCK_PWD_TYPE = "key_lock_pwd_type";
    protected static final String KEY_NEXT_PAGE_INTENT = "key_next_page_intent";
    protected static final String KEY_APP_PKG_NAME = "key_app_pkg_name";
    protected int pwdType;
    /**
     * The intent to open after a successful check, carried as a parcelable extra; it is null when
     * not supplied.
     */
    protected Intent nextPageIntent;
    protected String appPkgName;
    protected FrameLayout rootLayout;
    private BaseLockFragment lockFragment;

    private void initViews() {
        rootLayout = findViewById(R.id.root_layout);
        setupRootLayout();

        createHeaderView((RelativeLayout) findViewById(R.id.layout_header));
    }

    /**
     * Called once from onCreate. A page recreated with its fragment restored keeps that one.
     */
    private void showLockFragment() {
        // -1 means the type extra was missing, so no input fragment is shown.
        if (pwdType == -1) {
            return;
        }
        if (pwdType == BaseLockCreateActivity.MODE_PATTERN) {
            lockFragment = new LockPatternFragment();
        } else if (pwdType == BaseLockCreateActivity.MODE_NUMBER) {
            lockFragment = new LockNumberFragment();
        }
        if (null == lockFragment) {
            return;
        }
        // 开启密码校验流程
        lockFragment.setup(BaseLockFragment.MODE_VERIFY, isVerifyRequired());

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentById(R.id.container) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.container, lockFragment);
        // commitAllowingStateLoss avoids an exception if state was already saved, though the
        // change is then not kept in it.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        pwdType = intent.getIntExtra(KEY_LOCK_PWD_TYPE, -1);
        nextPageIntent = intent.getParcelableExtra(KEY_NEXT_PAGE_INTENT);
        appPkgName = intent.getStringExtra(KEY_APP_PKG_NAME);
    }

    /**
     * The subclass hooks run in a fixed order: the title before the fragment, then the prompt and
     * listeners after the fragment has been requested.
     */
    private void setupContent() {
        // 设置标题公共部分
        setupTitle();
        // 设置输入框
        showLockFragment();
        // 设置提示语
        setupPrompt();
        // 设置其他监听器
        setupListeners();
    }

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
        return R.layout.activity_lock_verify;
    }

    @Override
    protected boolean isVerifyRequired() {
        // This false value is what the verify flow passes to the fragment's setup in
        // showLockFragment.
        return false;
    }

    // 注册指纹
    protected void registerFingerprint() {
        // Listening needs both the fingerprint setting to be on and a usable sensor; the callback
        // is built around this page.
        if (AppLockManager.getInstance().isFingerprintEnabled() && FingerprintManager.getInstance().isAvailable()) {
            FingerprintManager.getInstance().startListening(new FingerprintCallback(this));
        }
    }

    // 反注册指纹
    protected void unregisterFingerprint() {
        // Uses the same guard as registering, so cancel is only called when listening could have
        // started.
        if (AppLockManager.getInstance().isFingerprintEnabled() && FingerprintManager.getInstance().isAvailable()) {
            FingerprintManager.getInstance().cancel();
        }
    }

    /**
     * 创建主体部分
     */
    protected abstract View createBodyView(RelativeLayout container);

    /**
     * 创建头部内容
     */
    protected abstract View createHeaderView(RelativeLayout headerContainer);

    /**
     * 设置背景
     */
    protected abstract void setupRootLayout();

    /**
     * 设置标题公共部分，例如文案和图标
     */
    protected abstract void setupTitle();

    /**
     * 设置输入滑动界面的提示语
     */
    protected abstract void setupPrompt();

    /**
     * 设置其余的监听器
     */
    protected abstract void setupListeners();

    @Override
    public void onBackPressed() {
        // Unlike the create page there is no step to go back through; back always closes the page.
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // readIntentExtras runs before setupContent so that pwdType is known when the fragment is
        // built.
        super.onCreate(savedInstanceState);
        // 读取 Intent 参数
        readIntentExtras();
        // 设置页面样式
        setContentView(R.layout.activity_lock_verify);
        applyBackground();
        // 初始化布局
        initViews();
        // 设置页面内容
        setupContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listening is cancelled again here as the page is torn down, in addition to the cancel in
        // onPause.
        unregisterFingerprint();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterFingerprint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts listening each time the page comes to the front, pairing with the cancel in
        // onPause.
        registerFingerprint();
    }

    /**
     * The verify page has no release hint or step prompt, so these two callbacks do nothing.
     */
    @Override
    public void onFingerReleased() {
    }

    @Override
    public void onStepChanged(int newStep) {
    }

    public static void startVerify(Context context, LockIntentParams params) {
        Intent intent = new Intent(context, AppLockManager2.getInstance().getConfig().lockActivities.verifyActivityClass);
        intent.putExtra(KEY_LOCK_PWD_TYPE, params.pwdType);
        intent.putExtra(KEY_NEXT_PAGE_INTENT, params.nextPageIntent);
        intent.putExtra(KEY_APP_PKG_NAME, params.pkgName);
        // NEW_TASK lets a non-activity context, such as a service or the application, start the
        // page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
