/*
 * Answers the rename dialog for one item. Confirm runs isAliasValid, which shows its reason as a
 * toast and leaves the dialog open when the name fails. A valid name is stored through
 * InstalledAppManager.rename, and the launcher shortcut is re-emitted with the model it returns.
 */
package com.talrobex.dualspaceprox;

import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.ui.dialog.RenameDialog;

class RenameListener implements RenameDialog.Listener {
    final MenuCallback menuCallback;
    final AppItemModel model;
    final RenameDialog dialog;

    RenameListener(MenuCallback menuCallback, AppItemModel model, RenameDialog dialog) {
        this.menuCallback = menuCallback;
        this.model = model;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm(String newName) {
        if (!menuCallback.dragListener.activity.canUpdateUi()) {
            return;
        }

        if (!menuCallback.dragListener.activity.isAliasValid(newName)) {
            return;
        }
        final AppItemModel newModel = InstalledAppManager.getInstance().rename(model, newName);
        // The model returned by rename carries the new alias that refreshAppIcon writes to the
        // shortcut.
        menuCallback.dragListener.activity.refreshAppIcon(newModel);
        dialog.dismiss();
    }

    @Override
    public void onClose() {
        if (!menuCallback.dragListener.activity.canUpdateUi()) {
            return;
        }
        dialog.dismiss();
    }
}
