/*
 * The constructor fills in the fixed delete texts and wires both buttons to the listener. Neither
 * button dismisses the dialog, so the listener must do that. The handlers read the field at click
 * time, so setListener may be called after construction; with no listener set, clicks do nothing
 * and the dialog stays open.
 */
package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Asks before a clone is deleted. The listener decides and dismisses the dialog itself.
 */
public class DeleteDialog extends BaseDialog {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Null until setListener is called; each click checks it.
     */
    private Listener listener;

    public DeleteDialog(Context context) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.dlg_delete_title));
        setText(R.id.dlg_message, context.getString(R.string.dlg_delete_message));
        setText(R.id.dlg_negative, context.getString(R.string.cancel));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_delete));
        setClick(R.id.dlg_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        setClick(R.id.dlg_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
