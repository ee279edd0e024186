/*
 * Adds an on/off switch to a settings row: the selected state of the trailing icon is the switch
 * value. A click on the icon reports the new value to an OnSwitchListener and, unless
 * setSwitchAuto turned this off, flips the icon itself.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * item_setting_switcher
 */
public class ItemSettingSwitcher extends ItemSettingView implements View.OnClickListener {

    private OnSwitchListener switchListener;
    private boolean switchAuto = true;

    public ItemSettingSwitcher(Context context) {
        super(context);
    }

    public ItemSettingSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemSettingSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        // Runs from the base constructor before this class's field initializers, so it must not
        // rely on switchListener or switchAuto. The fixed icon and description replace any
        // itemDesc or itemTrailingIcon given in XML.
        super.init(context, attrs);
        setRightIcon(R.drawable.selector_switch_pw);
        setDesc(R.string.item_lock_mode_at_screen_off);
        rightIconView.setOnClickListener(this);
    }

    public interface OnSwitchListener {
        void onSwitch(ItemSettingSwitcher view, boolean isChecked);
    }

    @Override
    public void onClick(View v) {
        if (v == rightIconView) {
            if (switchListener != null) {
                // The listener gets the value the switch is about to take, so false is reported as
                // true, before the icon changes; with switchAuto off, the listener must call
                // setChecked itself.
                switchListener.onSwitch(this, !rightIconView.isSelected());
            }
            if (switchAuto) {
                rightIconView.setSelected(!rightIconView.isSelected());
            }

        }
    }

    public void setChecked(boolean checked) {
        rightIconView.setSelected(checked);
    }

    public void setOnSwitchListener(OnSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    /**
     * 是否自动切换图标
     * @param switchAuto
     */
    public void setSwitchAuto(boolean switchAuto) {
        this.switchAuto = switchAuto;
    }

}
