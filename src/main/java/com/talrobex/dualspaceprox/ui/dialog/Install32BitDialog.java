package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.talrobex.dualspaceprox.R;

/**
 * Asks to install the 32-bit support plugin before a 32-bit clone can run. The close and install
 * listeners dismiss the dialog themselves; the package name is kept for their reports.
 */
public class Install32BitDialog extends BaseDialog {

    private String pkgName;

    public Install32BitDialog(Context context) {
        super(context, 0, R.layout.dialog_message);
        setTitle(context.getString(R.string.dlg_plugin_title));
        setText(R.id.dlg_negative, context.getString(R.string.dlg_close));
        setText(R.id.dlg_positive, context.getString(R.string.dlg_plugin_install));
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        setClick(R.id.dlg_negative, listener);
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        setClick(R.id.dlg_positive, listener);
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPkgName() {
        return pkgName;
    }

    /** Names the app in the message; without a name the package name stands in. */
    public void setAppName(String appName) {
        String name = TextUtils.isEmpty(appName) ? pkgName : appName;
        setText(R.id.dlg_message, getContext().getString(R.string.dlg_plugin_message, name));
    }
}
