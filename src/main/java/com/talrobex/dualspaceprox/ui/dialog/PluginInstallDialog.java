package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;

/**
 * The 32-bit plugin prompt under the names the shortcut path uses (setPackageName/getPackageName).
 */
public class PluginInstallDialog extends Install32BitDialog {

    public PluginInstallDialog(Context context) {
        super(context);
    }

    public void setPackageName(String packageName) {
        setPkgName(packageName);
    }

    public String getPackageName() {
        return getPkgName();
    }
}
