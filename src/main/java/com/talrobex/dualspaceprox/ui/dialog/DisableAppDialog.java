package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Tells that the host app behind a clone is disabled or gone and offers to remove the clone.
 * Remove dismisses and calls the listener; cancel only dismisses.
 */
public class DisableAppDialog extends BaseDialog {

    public interface Listener {
        void onConfirm();
    }

    private Listener listener;

    public DisableAppDialog(Context context, String packageName) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.dlg_disable_title));
        setText(R.id.dlg_message, context.getString(R.string.dlg_disable_message, labelOf(context, packageName)));
        setCancelButton(context.getString(R.string.cancel));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_remove));
        setClick(R.id.dlg_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    /** The host app's label, or the package name when the host no longer knows the package. */
    private static CharSequence labelOf(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationInfo(packageName, 0).loadLabel(pm);
        } catch (Exception e) {
            return packageName;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
