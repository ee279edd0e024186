package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * First-run guide: a start button and links to the terms of service and the privacy policy.
 * It can't be cancelled; the start button (handled by the listener) is the way on.
 */
public class GuideDialog extends BaseDialog implements View.OnClickListener {

    public interface GuideDialogListener {
        void onStartButtonClick();

        void onTermOfServiceClick();

        void onPrivacyPolicyClick();
    }

    private GuideDialogListener listener;

    public GuideDialog(Context context) {
        super(context, 0, R.layout.dialog_guide);
        setTitle(context.getString(R.string.dlg_guide_title, context.getString(R.string.app_name)));
        setCancelable(false);
        setClick(R.id.dlg_positive, this);
        setClick(R.id.dlg_terms, this);
        setClick(R.id.dlg_privacy, this);
    }

    public void setListener(GuideDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.dlg_positive) {
            listener.onStartButtonClick();
        } else if (id == R.id.dlg_terms) {
            listener.onTermOfServiceClick();
        } else if (id == R.id.dlg_privacy) {
            listener.onPrivacyPolicyClick();
        }
    }
}
