/*
 * Shows a full-screen promotion popup after a desktop shortcut is added: it displays a cached
 * image and links to a store page. The start method passes a flag saying whether the popup came
 * from a resume. That flag picks between the "enter" and "exit" names of both the show event and
 * the click event. onCreate reads the flag before it injects the views and calls setupViews. If no
 * cached image exists, the screen finishes at once, without reporting the show or marking the
 * shortcut. Either button ends the screen.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ads.AdImageCache;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.util.AppStoreUtil;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;

import viewinject.BindView;
import viewinject.ViewInjector;

/**
 * 定义桌面快捷图标后弹出推荐和推广下载easy clean
 */
public class ShortCutInsertCleanRecommendActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra carrying the resume flag. When the extra is missing it reads as false, which
     * selects the "exit" event names.
     */
    private static final String KEY_ON_RESUME = "key_on_resume";
    @BindView(R.id.iv_bg)
    ImageView bgImage;
    @BindView(R.id.btn_ad)
    Button adButton;
    @BindView(R.id.iv_easy_clean_close)
    ImageView closeButton;

    /**
     * Must be set from the intent before setupViews runs, because that method already uses it to
     * choose the event name.
     */
    private boolean fromResume = false;

    private void setupViews() {
        adButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The same key is passed to the store page on click, so the image and the store link share
        // one identifier.
        Bitmap background = AdImageCache.getBitmap("icon_popup_shortcut");
        // A missing image ends the popup before anything else runs. The show event is not reported
        // and markShortcutInserted is not called.
        if (background == null) {
            finish();
            return;
        }
        bgImage.setImageBitmap(background);

        if (fromResume) {
            StaticsReporter2.getInstance().report("RECOMMEND_CLEAN", "recommend_clean_show_enter_shortcut", false);
        } else {
            StaticsReporter2.getInstance().report("RECOMMEND_CLEAN", "recommend_clean_show_exit_shortcut", false);
        }
        // Reached only after the image has been set, so the shortcut is marked only when the popup
        // was actually shown.
        AccountPrefs.markShortcutInserted();
    }

    public static void start(@NonNull Context context, boolean fromResume) {
        Intent intent = new Intent();
        intent.setClass(context, ShortCutInsertCleanRecommendActivity.class);
        // NEW_TASK lets a non-activity context start this screen. SINGLE_TOP stops a second copy
        // from stacking on top of one already showing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(KEY_ON_RESUME, fromResume);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ad) {
            if (fromResume) {
                StaticsReporter2.getInstance().report("RECOMMEND_CLEAN", "recommend_clean_click_enter_shortcut", false);
            } else {
                StaticsReporter2.getInstance().report("RECOMMEND_CLEAN", "recommend_clean_click_exit_shortcut", false);
            }

            // 下载easy clean
            AppStoreUtil.openStorePage(this, "icon_popup_shortcut");
            finish();
        } else if (id == R.id.iv_easy_clean_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView; the fullscreen
        // flag also hides the status bar for the popup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fromResume = getIntent().getBooleanExtra(KEY_ON_RESUME, false);
        setContentView(R.layout.activity_shortcut_insert_easyclean_recommend);
        ViewInjector.inject(this);
        setupViews();
    }
}
