/*
 * ChoiceDialog.Builder collects a title, the options and a listener, then create() builds the
 * dialog on dialog_list and sets the title through BaseDialog.setText, which hides the title view
 * when the title is null or empty. The radio group is filled only when items were given. Each
 * button click dismisses the dialog first and reports the chosen option afterwards.
 */
package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talrobex.dualspaceprox.R;
import com.talrobex.framework.utils.DensityUtils;

import java.util.List;

import locksettings.PwdTypeOption;

/**
 * Single-choice list (the password type), one radio button per option with the selected one
 * checked. Picking an option dismisses the dialog and calls the listener.
 */
public class ChoiceDialog extends BaseDialog {

    public interface ChoiceListener {
        void onChoose(View view, PwdTypeOption option);
    }

    ChoiceDialog(Context context) {
        super(context, 0, R.layout.dialog_list);
    }

    /**
     * Adds one RadioButton per option in list order, checked when the option's selected flag is
     * set. The 10 dp padding is turned into pixels for this screen's density, and the text size of
     * 16 is in sp.
     */
    private void setItems(List<PwdTypeOption> items, final ChoiceListener listener) {
        RadioGroup group = findViewById(R.id.dlg_list);
        int pad = DensityUtils.dp2px(getContext(), 10);
        for (final PwdTypeOption option : items) {
            RadioButton button = new RadioButton(getContext());
            button.setText(option.name);
            button.setTextSize(16);
            button.setPadding(0, pad, 0, pad);
            group.addView(button);
            button.setChecked(option.selected);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the listener runs; with no listener a click only
                    // closes it.
                    dismiss();
                    if (listener != null) {
                        listener.onChoose(v, option);
                    }
                }
            });
        }
    }

    public static class Builder {
        private final Context context;
        private String title;
        private List<PwdTypeOption> items;
        private ChoiceListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setItems(List<PwdTypeOption> items) {
            this.items = items;
            return this;
        }

        public Builder setListener(ChoiceListener listener) {
            this.listener = listener;
            return this;
        }

        public ChoiceDialog create() {
            ChoiceDialog dialog = new ChoiceDialog(context);
            dialog.setTitle(title);
            // Null items leave the radio group empty, so only the title shows.
            if (items != null) {
                dialog.setItems(items, listener);
            }
            return dialog;
        }
    }
}
