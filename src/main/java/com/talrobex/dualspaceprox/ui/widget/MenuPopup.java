/*
 * Builds a vertical white list of text rows, one per id in TITLES, each holding a MenuItemModel
 * made from that title id with 0 as its second value. Row taps are forwarded to the single
 * registered Listener. Detaching from the window is reported as the menu closing through
 * onMenuDismissed.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.dualspace.model.MenuItemModel;
import com.talrobex.framework.utils.DensityUtils;

/**
 * Content of the home screen's overflow menu: one row per entry, keyed by its title string id.
 */
public class MenuPopup extends LinearLayout {

    /** Entries in the order shown. */
    static final int[] TITLES = {R.string.share, R.string.setting, R.string.five_star_praise,
            R.string.password_lock, R.string.speed_mode};

    public interface Listener {
        void onMenuItemClick(MenuItemModel menuItem);

        void onMenuDismissed();
    }

    private Listener listener;

    public MenuPopup(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Paddings are given in dp and converted to pixels, so rows keep the same size across
        // screen densities.
        int padH = DensityUtils.dp2px(context, 20);
        int padV = DensityUtils.dp2px(context, 12);
        for (int titleId : TITLES) {
            // Final so that each row's click listener captures its own item rather than the last
            // one.
            final MenuItemModel item = new MenuItemModel(titleId, 0);
            TextView row = new TextView(context);
            row.setText(titleId);
            row.setTextColor(Color.parseColor("#333333"));
            row.setTextSize(16);
            row.setPadding(padH, padV, padH, padV);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made before setListener is called are dropped.
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The popup window holding this view has closed.
        if (listener != null) {
            listener.onMenuDismissed();
        }
    }
}
