/*
 * Builds the chooser's rows in onStart from FeedbackChannelManager's current channel list, one
 * styled TextView per channel, inside the dlg_list container of the dialog_list layout. Each row
 * captures its own channel for the click.
 */
package com.talrobex.dualspaceprox.feedback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.ui.dialog.BaseDialog;
import com.talrobex.framework.utils.DensityUtils;

/**
 * Lets the user pick the feedback channel. The rows are read again each time the dialog shows;
 * a pick dismisses the dialog and goes to the listener.
 */
public class FeedbackChooserDialog extends BaseDialog {

    public interface ChooserListener {
        void onItemPicked(FeedbackChannel channel);
    }

    private ChooserListener listener;

    public FeedbackChooserDialog(Context context) {
        super(context, 0, R.layout.dialog_list);
        setTitle(context.getString(R.string.dlg_feedback_choose));
    }

    public void setChooserListener(ChooserListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ViewGroup list = findViewById(R.id.dlg_list);
        // Clears the rows from the previous show, so showing the dialog again does not duplicate
        // them.
        list.removeAllViews();
        // 12dp turned into pixels for this screen's density, used above and below each row.
        int pad = DensityUtils.dp2px(getContext(), 12);
        // With no mailto handler on the device the loop adds nothing, and the container stays
        // empty.
        for (final FeedbackChannel channel : FeedbackChannelManager.getInstance().getChannels()) {
            TextView row = new TextView(getContext());
            row.setText(channel.name);
            row.setTextSize(16);
            row.setTextColor(0xFF212121);
            row.setPadding(0, pad, 0, pad);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs. The listener is read at
                    // tap time, so one set after the dialog was shown still gets the pick.
                    dismiss();
                    if (listener != null) {
                        listener.onItemPicked(channel);
                    }
                }
            });
            list.addView(row);
        }
    }
}
