package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.talrobex.dualspaceprox.R;

/**
 * Edits a clone's name. OK hands the typed name (without surrounding spaces) to the listener,
 * which checks it and dismisses the dialog when it is accepted; cancel calls onClose.
 */
public class RenameDialog extends BaseDialog {

    public interface Listener {
        void onConfirm(String name);

        void onClose();
    }

    private final EditText editText;
    private Listener listener;

    public RenameDialog(Context context) {
        super(context, 0, R.layout.dialog_rename);
        editText = findViewById(R.id.dlg_edit);
        setClick(R.id.dlg_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(editText.getText().toString().trim());
                }
            }
        });
        setClick(R.id.dlg_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    /** Starts the field with the current name, cursor at its end. */
    public void setName(String name) {
        editText.setText(name);
        editText.setSelection(editText.length());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
