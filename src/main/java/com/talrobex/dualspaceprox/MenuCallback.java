/*
 * Carries out the long-press menu for one grid item and is bound to the view and position that
 * were pressed. GridDragListener builds a new one for each press. Install and shortcut go through
 * MainActivity.installApp, with flags choosing what follows. Delete and rename open dialogs whose
 * listeners reach the activity back through this object's dragListener.
 */
package com.talrobex.dualspaceprox;

import android.view.View;

import com.elrozo.virtual.client.core.VirtualCore;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.ui.activity.FreeTrialActivity;
import com.talrobex.dualspaceprox.ui.dialog.DeleteDialog;
import com.talrobex.dualspaceprox.ui.dialog.MainMenuDialog;
import com.talrobex.dualspaceprox.ui.dialog.RenameDialog;
import com.talrobex.dualspaceprox.ui.widget.LauncherItemView;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.dualspaceprox.va.VirtualAppManager;

class MenuCallback implements MainMenuDialog.Listener {
    final GridDragListener dragListener;
    final View view;
    final int position;

    MenuCallback(GridDragListener dragListener, View view, int position) {
        this.dragListener = dragListener;
        this.view = view;
        this.position = position;
    }

    @Override
    public void onInstall() {
        // Installs as a new entry, with no open and no shortcut afterwards.
        if (view instanceof LauncherItemView) {
            AppItemModel model = ((LauncherItemView) view).getModel();
            if (model != null) {
                dragListener.activity.viewHelper.showInstallProgress(model.getAppName());
                dragListener.activity.installApp(model, false, false, false);
            }
        }
    }

    @Override
    public void onShortcut() {
        // Shortcuts are for VIP users only. Others are sent to the free trial and the menu is
        // closed.
        if (!VipManager.getInstance().isVip()) {
            FreeTrialActivity.startFromApp("shortcut");
            dragListener.activity.mainMenuDialog.dismiss();
            return;
        }

        if (view instanceof LauncherItemView) {
            AppItemModel model = ((LauncherItemView) view).getModel();
            if (model != null) {
                // Three cases. An installed clone with an update is reinstalled, then gets its
                // shortcut. An installed clone without an update gets the shortcut now. A missing
                // clone is installed first, then gets the shortcut. The stats report is sent in
                // all three cases.
                if (VirtualCore.get().isAppInstalled(model.getPackageName())) {
                    if (VirtualAppManager.getInstance().hasUpdate(model.getPackageName(), model.userId)) {
                        dragListener.activity.viewHelper.showUpdateProgress(model.getAppName());

                        StaticsReporter2.getInstance().report("main_click", "app_item_update", false);

                        dragListener.activity.installApp(model, true, false, true);
                    } else {
                        dragListener.activity.createShortcut(model);
                    }
                } else {
                    dragListener.activity.viewHelper.showInstallProgress(model.getAppName());
                    dragListener.activity.installApp(model, false, false, true);
                }
                StaticsReporter2.getInstance().report("create_shortcut", model.getStatisPkgName(), false);
            }
        }
    }

    @Override
    public void onDelete() {
        final DeleteDialog deleteDialog = new DeleteDialog(dragListener.activity);
        // The position is marked selected before the dialog is built, even when the dialog is not
        // shown.
        InstalledAppManager.getInstance().markSelected(position);

        deleteDialog.setListener(new DeleteListener(this, deleteDialog));

        // The dialog and its listener are prepared first, but the dialog is not shown once the
        // activity is gone.
        if (!dragListener.activity.canUpdateUi()) {
            return;
        }
        deleteDialog.show();
        StaticsReporter2.getInstance().report("APP_ITEM_MENU", "delete_warm_show", false);
    }

    @Override
    public void onRename() {
        StaticsReporter2.getInstance().report("APP_ITEM_MENU", "rename_click", false);
        final RenameDialog renameDialog = new RenameDialog(dragListener.activity);
        if (view instanceof LauncherItemView) {
            final AppItemModel model = ((LauncherItemView) view).getModel();

            // The dialog is pre-filled with the current alias.
            renameDialog.setName(model.getAlias());
            renameDialog.setListener(new RenameListener(this, model, renameDialog));

            if (!dragListener.activity.canUpdateUi()) {
                return;
            }
            renameDialog.show();
        }
    }
}
