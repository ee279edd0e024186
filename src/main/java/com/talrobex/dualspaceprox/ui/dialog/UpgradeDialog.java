package com.talrobex.dualspaceprox.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.updatemgr.UpdateInfo;
import com.talrobex.dualspaceprox.util.AppStoreUtil;

/**
 * Offers the new version of this app; "update" opens its store page. A forced update has no
 * "later" button, is not cancelable (UpdateManager may make it so again when the user opened it)
 * and stays up after "update".
 */
public class UpgradeDialog extends BaseDialog {

    private final boolean force;
    private boolean cancelable;

    public UpgradeDialog(final Activity activity, UpdateInfo info) {
        super(activity, 0, R.layout.dialog_message);
        force = info.force;
        setTitle(activity.getString(R.string.dlg_upgrade_title, info.versionName));
        setText(R.id.dlg_message, info.desc);
        setText(R.id.dlg_positive, activity.getString(R.string.dlg_upgrade_now));
        setCancelButton(force ? null : activity.getString(R.string.dlg_later));
        setCancelable(!force);
        setClick(R.id.dlg_positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStoreUtil.openStore(activity, activity.getPackageName(), "google");
                if (!force) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
    }

    public void dismissDialog() {
        if (isShowing()) {
            dismiss();
        }
    }

    /** Back from the host: dismisses and returns true, or false when the dialog is not cancelable. */
    public boolean onBackKey() {
        if (!cancelable) {
            return false;
        }
        dismissDialog();
        return true;
    }
}
