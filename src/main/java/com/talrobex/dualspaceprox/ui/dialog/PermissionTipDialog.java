package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Shown before the system permission dialog to say why the permissions are needed. Its only way
 * out is the confirm button, whose listener dismisses it and requests the permissions.
 */
public class PermissionTipDialog extends BaseDialog {

    public PermissionTipDialog(Context context) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.dlg_tip_title));
        setText(R.id.dlg_message, context.getString(R.string.dlg_tip_message));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_ok));
        setCancelable(false);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        setClick(R.id.dlg_positive, listener);
    }
}
