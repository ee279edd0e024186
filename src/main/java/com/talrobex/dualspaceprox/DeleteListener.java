/*
 * Answers the delete confirmation dialog raised from an app's long-press menu. Confirm removes the
 * item the menu was opened on, reached through MenuCallback's view, and cancel only closes the
 * dialog.
 */
package com.talrobex.dualspaceprox;

import com.talrobex.dualspaceprox.ui.dialog.DeleteDialog;

class DeleteListener implements DeleteDialog.Listener {
    final MenuCallback menuCallback;
    final DeleteDialog dialog;

    DeleteListener(MenuCallback menuCallback, DeleteDialog dialog) {
        this.menuCallback = menuCallback;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        // If the activity is finishing or destroyed, the dialog is left alone and nothing is
        // deleted.
        if (!menuCallback.dragListener.activity.canUpdateUi()) {
            return;
        }

        dialog.dismiss();
        menuCallback.dragListener.activity.deleteAppView(menuCallback.view);
    }

    @Override
    public void onCancel() {
        if (!menuCallback.dragListener.activity.canUpdateUi()) {
            return;
        }
        dialog.dismiss();
    }
}
