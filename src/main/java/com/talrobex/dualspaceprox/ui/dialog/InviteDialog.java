/*
 * The texts are fixed in the constructor, and the cancel button comes from
 * BaseDialog.setCancelButton. The listener is captured once and there is no setter, so it can't be
 * changed later. A null listener gives an invite button that only closes the dialog.
 */
package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Invites the user to share the app. Invite dismisses and calls the listener; cancel dismisses.
 */
public class InviteDialog extends BaseDialog {

    public interface Listener {
        void onInviteClick();
    }

    public InviteDialog(Context context, final Listener listener) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.dlg_invite_title));
        setText(R.id.dlg_message, context.getString(R.string.dlg_invite_message));
        setCancelButton(context.getString(R.string.cancel));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_invite));
        setClick(R.id.dlg_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the listener runs, so any share flow starts with the dialog
                // already closed.
                dismiss();
                if (listener != null) {
                    listener.onInviteClick();
                }
            }
        });
    }
}
