package com.talrobex.dualspaceprox.share;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ui.dialog.BaseDialog;

/**
 * Asks to share the app and sends its store link through the system share sheet. Once the share
 * sheet is opened, dismissOnPause is set: the host dismisses the dialog when it pauses.
 */
public class ShareDialog extends BaseDialog {

    /** Set when the share sheet was opened; MainActivity's onPause then dismisses the dialog. */
    public boolean dismissOnPause;

    public ShareDialog(final Context context) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.share));
        setText(R.id.dlg_message, context.getString(R.string.dlg_share_message));
        setCancelButton(context.getString(R.string.cancel));
        setText(R.id.dlg_positive, context.getString(R.string.share));
        setClick(R.id.dlg_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOnPause = true;
                String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.dlg_share_text, context.getString(R.string.app_name), link));
                context.startActivity(Intent.createChooser(send, context.getString(R.string.share)));
            }
        });
    }
}
