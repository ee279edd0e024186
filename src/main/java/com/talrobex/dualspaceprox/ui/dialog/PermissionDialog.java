package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Asks for access to all files (Android 11+). The action button goes to the system setting, the
 * close button gives up; both listeners dismiss the dialog themselves.
 */
public class PermissionDialog extends BaseDialog {

    public PermissionDialog(Context context, int themeResId) {
        super(context, themeResId, R.layout.dialog_message);
        setTitle(context.getString(R.string.dlg_files_title));
        setText(R.id.dlg_negative, context.getString(R.string.dlg_close));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_files_action));
        setAllFilesRequired(false);
    }

    /**
     * True gives the short form of the message (a shortcut launch that only needs the grant),
     * false the full explanation.
     */
    public void setAllFilesRequired(boolean shortForm) {
        setText(R.id.dlg_message, getContext().getString(shortForm ? R.string.dlg_files_short : R.string.dlg_files_message));
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        setClick(R.id.dlg_negative, listener);
    }

    public void setOnActionListener(View.OnClickListener listener) {
        setClick(R.id.dlg_positive, listener);
    }
}
