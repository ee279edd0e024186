/*
 * Runs the screen where a new pattern or number lock is drawn or entered. onCreate sets the
 * layout, the inset padding and the background. It then reads the lock type, operation and
 * other-app flag from the intent, wires the views, and puts a pattern or number fragment in create
 * mode into the container. The fragment reports back through the PasswordCallback methods, which
 * rewrite the prompt and the switch link for steps 1 and 2. The switch link and the back key
 * either restart the current type or flip to the other type. The static starters build an intent
 * aimed at the create activity class from AppLockManager2's config.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.i_2;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.applock.AppLockController;
import com.talrobex.dualspaceprox.applock.AppLockManager2;
import com.talrobex.dualspaceprox.applock.fragment.BaseLockFragment;
import com.talrobex.dualspaceprox.applock.fragment.LockNumberFragment;
import com.talrobex.dualspaceprox.applock.fragment.LockPatternFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import lockcallback.PasswordCallback;

/**
 * Common base page for lock types creation
 */
public abstract class BaseLockCreateActivity extends BaseLockActivity implements PasswordCallback, View.OnClickListener {

    public static final int MODE_PATTERN = 1;
    public static final int MODE_NUMBER = 2;
    public static final int STEP_FIRST = 3;
    public static final int STEP_SECOND = 4;
    public static final String KEY_LOCK_PWD_TYPE = "key_lock_pwd_type";
    public static final String KEY_OPERATION_TYPE = "key_operation_type";
    public static final String KEY_LOCK_OTHER_APP = "key_lock_other_app";
    protected TextView promptView;
    protected TextView switchTypeView;
    /**
     * Holds MODE_PATTERN or MODE_NUMBER, or -1 when the extra is missing; onClick flips it between
     * the two modes before showing a new fragment.
     */
    protected int pwdType;
    /**
     * Read by initViews and updateSwitchText, which decide from it whether the switch link is
     * shown and relabelled.
     */
    protected int operationType;
    protected boolean otherApp;
    /**
     * The fragment last put in the container; onBackPressed and onClick ask it for the current
     * step.
     */
    private BaseLockFragment lockFragment;

    /**
     * Public entry to the inset padding rule so other classes can reuse it; it only delegates to
     * applyStatusAndNavPadding.
     */
    public static WindowInsetsCompat applyInsetPadding(int leftInPx, int topInPx, int rightInPx, int bottomInPx, View paddingView, WindowInsetsCompat insets) {
        return applyStatusAndNavPadding(leftInPx, topInPx, rightInPx, bottomInPx, paddingView, insets);
    }

    /**
     * Pads the root layout for the system bars, because applyWindowStyle makes the window
     * edge-to-edge and content no longer stays clear of them on its own. Without root_layout no
     * listener is attached.
     */
    private void attachInsetsListener() {
        final View paddingView = findViewById(R.id.root_layout);
        if (paddingView == null) {
            return;
        }
        // The layout's own padding is captured once, so each insets pass sets base plus inset
        // instead of adding to padding that the last pass already grew.
        final int startPx = paddingView.getPaddingLeft();
        final int topPx = paddingView.getPaddingTop();
        final int endPx = paddingView.getPaddingRight();
        final int bottomPx = paddingView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(paddingView,
                (view, insets) -> applyInsetPadding(startPx, topPx, endPx, bottomPx, view, insets));
        // Asks for an insets pass now so the padding is applied without waiting for the next
        // system change.
        ViewCompat.requestApplyInsets(paddingView);
    }

    /**
     * A missing extra yields -1 for both ints, which showLockFragment treats as no type; with no
     * intent at all the fields keep their defaults.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        pwdType = intent.getIntExtra(KEY_LOCK_PWD_TYPE, -1);
        operationType = intent.getIntExtra(KEY_OPERATION_TYPE, -1);
        otherApp = intent.getBooleanExtra(KEY_LOCK_OTHER_APP, false);
    }

    /**
     * Builds a fresh fragment for the current pwdType, sets it up in create mode and puts it in
     * the container. Calling this again with the same type restarts entry from the first step;
     * calling it with a flipped type changes the lock kind.
     */
    private void showLockFragment() {
        if (pwdType == -1) {
            return;
        }
        if (pwdType == MODE_PATTERN) {
            lockFragment = new LockPatternFragment();
        } else if (pwdType == MODE_NUMBER) {
            lockFragment = new LockNumberFragment();
        }
        if (null == lockFragment) {
            return;
        }
        // 开启密码设置流程
        lockFragment.setup(BaseLockFragment.MODE_CREATE, isVerifyRequired());

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // replace is used once a fragment sits in the container so the old one is removed; add
        // covers the first call from onCreate.
        Fragment container = fragmentManager.findFragmentById(R.id.container);
        if (container != null) {
            fragmentTransaction.replace(R.id.container, lockFragment);
        } else {
            fragmentTransaction.add(R.id.container, lockFragment);
        }
        // commitAllowingStateLoss lets this run from click or back handlers even after state is
        // saved, though the change is then not kept in that saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        promptView = findViewById(R.id.tv_prompt_msg);
        switchTypeView = findViewById(R.id.tv_switch_lock_type);
        switchTypeView.setOnClickListener(this);

        // the switch is only offered for operation types 1 and 4
        if (operationType != AppLockController.OP_FIRST_CREATE && operationType != AppLockController.OP_RESET) {
            switchTypeView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the status bar height to the top and the navigation bar height to the bottom, keeping
     * the given left and right. For example, a base top of 16px with a 72px status bar gives 88px
     * of top padding. The insets are returned unconsumed so child views still see them.
     */
    private static WindowInsetsCompat applyStatusAndNavPadding(int leftInPx, int topInPx, int rightInPx, int bottomInPx, View paddingView, WindowInsetsCompat insets) {
        Insets statusInset = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        paddingView.setPadding(
                leftInPx,
                topInPx + statusInset.top,
                rightInPx,
                bottomInPx + navInset.bottom
        );
        return insets;
    }

    /**
     * Starts creation for a result under requestCode; KEY_LOCK_OTHER_APP is not set, so otherApp
     * reads false on the new page.
     */
    public static void startCreateForResult(Activity activity, @LockTypeDef int pwdType,
                                            int operationType, int requestCode) {
        Intent intent = new Intent(activity, AppLockManager2.getInstance().getConfig().lockActivities.createActivityClass);
        intent.putExtra(KEY_LOCK_PWD_TYPE, pwdType);
        intent.putExtra(KEY_OPERATION_TYPE, operationType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts creation without a result, passing on whether the request came from another app.
     */
    public static void startCreate(Activity activity, @LockTypeDef int pwdType,
                                   int operationType, boolean fromOtherApp) {
        Intent intent = new Intent(activity, AppLockManager2.getInstance().getConfig().lockActivities.createActivityClass);
        intent.putExtra(KEY_LOCK_PWD_TYPE, pwdType);
        intent.putExtra(KEY_OPERATION_TYPE, operationType);
        intent.putExtra(KEY_LOCK_OTHER_APP, fromOtherApp);
        activity.startActivity(intent);
    }

    /**
     * 刷新step对应的提示文字等内容
     */
    private void updatePromptForStep(int step) {
        // Steps 1 and 2 arrive from the fragment through onStepChanged. Step 1 asks for the new
        // secret and offers switching to the other kind; step 2 asks for confirmation and offers a
        // reset of the same kind. Any other step leaves the text unchanged.
        switch (step) {
            case 1:
                if (pwdType == MODE_NUMBER) {
                    promptView.setText(getString(R.string.enter_a_new_number_pwd));
                    updateSwitchText(getString(R.string.switch_pattern_password));
                } else if (pwdType == MODE_PATTERN) {
                    promptView.setText(getString(R.string.draw_a_new_unlock_pattern));
                    updateSwitchText(getString(R.string.switch_number_password));
                }
                break;
            case 2:
                if (pwdType == MODE_NUMBER) {
                    promptView.setText(getString(R.string.enter_number_again_to_confirm));
                    updateSwitchText(getString(R.string.reset_number_password));
                } else if (pwdType == MODE_PATTERN) {
                    promptView.setText(getString(R.string.draw_the_pattern_again_to_confirm));
                    updateSwitchText(getString(R.string.reset_pattern_password));
                }
                break;
        }
    }

    /**
     * Guarded by the same two operations that keep the switch link visible in initViews, so a
     * hidden link is never relabelled.
     */
    private void updateSwitchText(String text) {
        if (operationType == AppLockController.OP_FIRST_CREATE || operationType == AppLockController.OP_RESET) {
            switchTypeView.setText(text);
        }
    }

    @Override
    protected void applyWindowStyle() {
        super.applyWindowStyle();
        // Lets content draw behind the system bars with a transparent navigation bar;
        // attachInsetsListener supplies the padding that this takes away.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i_2.a(getWindow(), false);
        }
    }

    @Override
    public void onPromptChanged(int promptType, int duration, String msg) {
        // Both prompt type 1 and PROMPT_ERROR show the message text; the duration is not used and
        // other types are ignored.
        switch (promptType) {
            case 1:
                promptView.setText(msg);
                break;
            case BaseLockFragment.PROMPT_ERROR:
                promptView.setText(msg);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On step 2, back restarts the same kind at step 1 instead of leaving; on any other step
        // the page closes.
        int step = lockFragment.getStep();
        if (step == 2) {
            showLockFragment();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_switch_lock_type) {
            // At step 2 the link reads as a reset and restarts the same kind. Before that it
            // switches kind: for example, pattern becomes number and a number fragment replaces
            // the pattern one.
            int step = lockFragment.getStep();
            if (step == 2) {
                showLockFragment();
            } else {
                switch (pwdType) {
                    case MODE_PATTERN:
                        pwdType = MODE_NUMBER;
                        showLockFragment();
                        break;
                    case MODE_NUMBER:
                        pwdType = MODE_PATTERN;
                        showLockFragment();
                        break;
                }
            }
        }
    }

    /**
     * 页面初始化调用
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: initViews reads operationType set by readIntentExtras, and
        // showLockFragment needs both pwdType and the container from the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_create);
        attachInsetsListener();
        applyBackground();
        readIntentExtras();
        initViews();
        showLockFragment();
    }

    @Override
    public void onFingerReleased() {
        // Only the pattern view shows the release-finger hint.
        if (pwdType == MODE_PATTERN) {
            promptView.setText(getString(R.string.release_finger_when_done));
        }
    }

    @Override
    public void onStepChanged(int newStep) {
        updatePromptForStep(newStep);
    }

    /**
     * Kept in source only, to mark pwdType parameters; it declares no permitted values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LockTypeDef {

    }
}
