/*
 * Base activity for app lock screens that gives every content view an edge-to-edge white window.
 * Each setContentView overload calls the superclass first and then setupWindow, so the window
 * flags, light bar icons and inset padding on the content frame are applied whenever the content
 * is set. The BaseLockActivity hooks get fixed defaults here, and setupToolbar gives subclasses a
 * toolbar with an optional back button.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.i_2;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.talrobex.dualspaceprox.R;

/**
 * 应用锁Activity基类，设置沉浸式窗口并提供Toolbar。
 */
public class AppLockBaseActivity extends BaseLockActivity {
    /**
     * Public forwarder to applyInsetPadding, used by the inset listener in setupWindow.
     */
    public static WindowInsetsCompat applyWindowInsets(int paddingLeft, int paddingTop, int paddingRight,
                                                        int paddingBottom, View view, WindowInsetsCompat insets) {
        return applyInsetPadding(paddingLeft, paddingTop, paddingRight, paddingBottom, view, insets);
    }

    /**
     * Defaults for the base class hooks: no background drawable, colour 0, layout resource 0 and
     * no verification; subclasses override them.
     */
    @Nullable
    @Override
    protected Drawable getBackgroundDrawable() {
        return null;
    }

    @Override
    protected int getBackgroundColor() {
        return 0;
    }

    @Override
    protected int getContentLayoutRes() {
        return 0;
    }

    @Override
    protected boolean isVerifyRequired() {
        return false;
    }

    /**
     * Calling the superclass first matters, because setupWindow looks up the content frame and
     * returns early if it is missing.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupWindow();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupWindow();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupWindow();
    }

    /**
     * Clears the translucent bar flags, paints both bars white, lets the decor extend under them
     * and asks for dark bar icons when an insets controller is returned. The inset padding goes on
     * android.R.id.content itself.
     */
    private void setupWindow() {
        View contentView = findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        // 背景设为白色
        contentView.setBackgroundColor(Color.WHITE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            i_2.a(getWindow(), false);
        }
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }
        // Padding is read from the content frame each time setupWindow runs, and the listener adds
        // insets on top of it, so a 63 px status bar on a frame with top padding 0 gives a top
        // padding of 63.
        int initialPaddingLeft = contentView.getPaddingLeft();
        int initialPaddingTop = contentView.getPaddingTop();
        int initialPaddingRight = contentView.getPaddingRight();
        int initialPaddingBottom = contentView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyWindowInsets(initialPaddingLeft,
                initialPaddingTop, initialPaddingRight, initialPaddingBottom, v, insets));
        ViewCompat.requestApplyInsets(contentView);
    }

    /**
     * Only top and bottom change, and left and right keep the captured values. Returning the
     * insets unconsumed lets child views still receive them.
     */
    private static WindowInsetsCompat applyInsetPadding(int paddingLeft, int paddingTop, int paddingRight,
                                                        int paddingBottom, View view, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        view.setPadding(paddingLeft, paddingTop + statusBarInsets.top, paddingRight,
                paddingBottom + navigationBarInsets.bottom);
        return insets;
    }

    /**
     * 设置工具栏。
     *
     * @param showUpAsBack 是否显示返回
     * @param title        标题
     */
    protected void setupToolbar(boolean showUpAsBack, CharSequence title) {
        // Requires R.id.toolbar in the current layout; it is found without a null check and
        // installed as the support action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.green));
        setSupportActionBar(toolbar);
        if (showUpAsBack) {
            toolbar.setNavigationIcon(R.drawable.icon_search_nav_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

}
