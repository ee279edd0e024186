/*
 * Answers the disabled-app dialog for one package: confirming uninstalls that clone and drops it
 * from the app list through MainActivity.removeClonedApp.
 */
package com.talrobex.dualspaceprox;

import com.talrobex.dualspaceprox.ui.dialog.DisableAppDialog;

class DisableListener implements DisableAppDialog.Listener {
    final MainActivity activity;
    final String packageName;

    DisableListener(MainActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public void onConfirm() {
        MainActivity.removeClonedApp(activity, packageName);
    }
}
