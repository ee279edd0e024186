package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Free-trial / subscribe / restore popup of FreeTrialActivity. The primary button is the
 * subscribe (or restore) action; close and the primary listener dismiss the dialog themselves.
 */
public class TrialDialog extends BaseDialog {

    public TrialDialog(Context context) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.three_day_free_trial));
        setMessage(context.getString(R.string.dlg_trial_message));
        setPrimaryText(context.getString(R.string.free_trial_start));
        setText(R.id.dlg_negative, context.getString(R.string.dlg_close));
    }

    public void setPrimaryListener(View.OnClickListener listener) {
        setClick(R.id.dlg_positive, listener);
    }

    public void setCloseListener(View.OnClickListener listener) {
        setClick(R.id.dlg_negative, listener);
    }

    public void setMessage(String message) {
        setText(R.id.dlg_message, message);
    }

    public void setPrimaryText(String text) {
        setText(R.id.dlg_positive, text);
    }

    /** The offer: product title, price and trial terms, one a line; empty parts are left out. */
    public void setTrialInfo(String title, String price, String desc) {
        StringBuilder info = new StringBuilder();
        for (String part : new String[]{title, price, desc}) {
            if (!TextUtils.isEmpty(part)) {
                info.append(info.length() > 0 ? "\n" : "").append(part);
            }
        }
        setText(R.id.dlg_extra, info);
    }
}
