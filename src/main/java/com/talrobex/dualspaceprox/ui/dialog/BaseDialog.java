package com.talrobex.dualspaceprox.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;

/**
 * Base of the app's dialogs: a plain Dialog without a title bar that shows a layout of its own.
 * Most subclasses use dialog_message (dlg_title, dlg_message, dlg_extra, dlg_negative,
 * dlg_positive); a view of those shows only while it has text.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId, int layoutResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);
    }

    /** Sets the text of one TextView of the layout; empty text hides the view. */
    protected void setText(int viewId, CharSequence text) {
        TextView view = findViewById(viewId);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setClick(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    /** Shows text on dlg_negative (hidden when empty), which then only closes the dialog. */
    protected void setCancelButton(CharSequence text) {
        setText(R.id.dlg_negative, text);
        setClick(R.id.dlg_negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /** Shows the title in the layout's dlg_title. */
    @Override
    public void setTitle(CharSequence title) {
        setText(R.id.dlg_title, title);
    }
}
