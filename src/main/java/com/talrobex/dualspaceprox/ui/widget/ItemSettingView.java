/*
 * Builds a settings row with a title, an optional description and a trailing icon from
 * layout_item_setting, filling them from the itemTitle, itemDesc and itemTrailingIcon XML
 * attributes when they are given. Every constructor ends in the three-argument one, which calls
 * the overridable init hook, so subclasses can add setup after the layout and attributes are
 * applied.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.talrobex.dualspaceprox.R;

/**
 * item_setting_view
 */
public class ItemSettingView extends RelativeLayout {

    protected TextView titleView;
    protected TextView descView;
    protected ImageView rightIconView;

    public ItemSettingView(Context context) {
        this(context, null);
    }

    public ItemSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public ItemSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_item_setting, this);
        titleView = findViewById(R.id.tv_title);
        descView = findViewById(R.id.tv_desc);
        rightIconView = findViewById(R.id.iv_right);
        // attrs is null when the view is built from code, so the attributes are skipped. A missing
        // attribute reads as null, which hides the description and clears the icon.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemSettingView);
            setTitle(typedArray.getString(R.styleable.ItemSettingView_itemTitle));
            setDesc(typedArray.getString(R.styleable.ItemSettingView_itemDesc));
            setRightIcon(typedArray.getDrawable(R.styleable.ItemSettingView_itemTrailingIcon));
            // The TypedArray is pooled and must be returned once it has been read.
            typedArray.recycle();
        }
    }

    /**
     * 描述(若为空则隐藏)
     * @param descRes
     */
    public void setDesc(@StringRes int descRes) {
        // getText keeps any styling in the string resource, and the text then goes through the
        // same empty check.
        setDesc(getContext().getResources().getText(descRes));
    }

    /**
     * 描述(若为空则隐藏)
     * @param desc
     */
    public void setDesc(CharSequence desc) {
        if (TextUtils.isEmpty(desc)) {
            descView.setVisibility(GONE);
        } else {
            descView.setVisibility(VISIBLE);
            descView.setText(desc);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the title colour reflects the enabled state; the description and icon look the same
        // either way.
        if (enabled) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_666666));
        } else {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_CCCCCC));
        }
    }

    /**
     * 右侧图标
     * @param resId
     */
    public void setRightIcon(@DrawableRes int resId) {
        setRightIcon(ContextCompat.getDrawable(getContext(), resId));
    }

    /**
     * 右侧图标
     * @param drawable
     */
    public void setRightIcon(Drawable drawable) {
        rightIconView.setImageDrawable(drawable);
    }

    /**
     * 标题
     * @param title
     */
    public void setTitle(@StringRes int title) {
        setTitle(getContext().getResources().getText(title));
    }

    /**
     * 标题
     * @param title
     */
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
