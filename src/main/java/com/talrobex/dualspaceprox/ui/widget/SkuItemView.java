/*
 * Builds a padded white card with rounded corners and a 1 dp amber border, holding a title on the
 * left and a price on the right. setData fills both from a SkuInfo and may be called again to show
 * another SKU.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrobex.dualspaceprox.payinapp.SkuInfo;
import com.talrobex.framework.utils.DensityUtils;

/**
 * One purchasable SKU on the purchase page: its title on the left, its price on the right.
 */
public class SkuItemView extends LinearLayout {
    private final TextView titleView;
    private final TextView priceView;

    public SkuItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = DensityUtils.dp2px(context, 16);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setStroke(DensityUtils.dp2px(context, 1), Color.parseColor("#FFB300"));
        bg.setCornerRadius(DensityUtils.dp2px(context, 8));
        setBackground(bg);
        setClickable(true);

        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(16);
        // A width of 0 with weight 1 lets the title take all the space the price leaves, so a long
        // title wraps instead of pushing the price off the card.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        priceView = new TextView(context);
        priceView.setTextColor(Color.parseColor("#E65100"));
        priceView.setTextSize(16);
        addView(priceView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setData(SkuInfo info) {
        titleView.setText(info.title);
        priceView.setText(info.price);
    }
}
