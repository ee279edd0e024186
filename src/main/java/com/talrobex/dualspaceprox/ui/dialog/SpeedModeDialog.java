package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Confirms a speed-mode change. Both listeners dismiss the dialog themselves.
 */
public class SpeedModeDialog extends BaseDialog {

    public SpeedModeDialog(Context context) {
        super(context, 0, R.layout.dialog_message);
        setText(R.id.dlg_negative, context.getString(R.string.cancel));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_ok));
    }

    public void setConfirmListener(View.OnClickListener listener) {
        setClick(R.id.dlg_positive, listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        setClick(R.id.dlg_negative, listener);
    }

    /** enabled: the mode's current state, so the title asks to turn it the other way. */
    public void setContent(boolean enabled, String appName) {
        setTitle(getContext().getString(enabled ? R.string.dlg_speed_off_title : R.string.dlg_speed_on_title));
        setText(R.id.dlg_message, getContext().getString(R.string.dlg_speed_message, appName));
    }
}
