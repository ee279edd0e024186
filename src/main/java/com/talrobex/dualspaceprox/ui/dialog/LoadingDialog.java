package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;

import com.talrobex.dualspaceprox.R;

/**
 * Blocking spinner (clone auto-update). Back does not close it; its owner dismisses it.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context) {
        super(context, 0, R.layout.dialog_loading);
        setCancelable(false);
    }
}
