package com.talrobex.dualspaceprox.ui.widget.placeholderview.placeholder;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ui.widget.placeholderview.core.PlaceHolder;

/**
 * Overlay on the speed mode screen while a mode change is being applied.
 */
public class SpeedModePlaceholder extends PlaceHolder {

    @Override
    protected View onCreateView(Context context) {
        return SplashPlaceholder.inflateLoading(context, R.string.ui_speed_mode_applying);
    }
}
