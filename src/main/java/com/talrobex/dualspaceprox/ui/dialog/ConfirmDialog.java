/*
 * ConfirmDialog.Builder stores texts, listeners and two cancel flags, and create() writes them
 * onto the dialog_message views through BaseDialog.setText. Any title, message or button text left
 * null or empty hides its view: a builder given only setPositiveButton shows a single button. Both
 * buttons are wired through setButton even when they are hidden.
 */
package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Two-button confirm dialog. A button calls its listener with BUTTON_POSITIVE or BUTTON_NEGATIVE
 * and then dismisses the dialog. Built with {@link Builder}.
 */
public class ConfirmDialog extends BaseDialog {

    ConfirmDialog(Context context) {
        super(context, 0, R.layout.dialog_message);
    }

    /**
     * The listener receives this dialog and the which value, and it runs before dismiss, so the
     * dialog is still showing while it runs. A null listener leaves a button that only closes the
     * dialog.
     */
    private void setButton(int viewId, final int which, CharSequence text,
                           final DialogInterface.OnClickListener listener) {
        setText(viewId, text);
        setClick(viewId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(ConfirmDialog.this, which);
                }
                dismiss();
            }
        });
    }

    /**
     * Fluent builder. The lock screens use the setX(...).create() names, MainActivity the short
     * title(...)...showDialog() names; both fill the same fields.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Both flags default to true, so a plain builder gives a dialog that Back or a touch
         * outside can close.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * The short names only forward to the setX methods, so mixing both styles fills the same
         * fields, and the last call for a field wins.
         */
        public Builder title(String title) {
            return setTitle(title);
        }

        public Builder message(String message) {
            return setMessage(message);
        }

        public Builder positiveButton(String text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder negativeButton(String text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        public ConfirmDialog create() {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setTitle(title);
            dialog.setText(R.id.dlg_message, message);
            dialog.setButton(R.id.dlg_positive, DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            dialog.setButton(R.id.dlg_negative, DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            // With setCancelable(false) and the touch-outside flag left at its default of true,
            // the next line passes false && true = false, so only the buttons close the dialog.
            dialog.setCancelable(cancelable);
            // setCanceledOnTouchOutside(true) would make the dialog cancelable again.
            dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
            return dialog;
        }

        /** Creates the dialog and shows it. */
        public ConfirmDialog showDialog() {
            // The shown dialog is returned so the caller can dismiss it later.
            ConfirmDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
