package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Explains the display-over-other-apps permission before the permission guide (below Android 6).
 * The confirm listener dismisses it.
 */
public class OverlayDialog extends BaseDialog {

    public OverlayDialog(Context context) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.dlg_overlay_title));
        setText(R.id.dlg_message, context.getString(R.string.dlg_overlay_message));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_ok));
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        setClick(R.id.dlg_positive, listener);
    }
}
