/*
 * Connects the draggable app grid to the main screen. A long press opens the item menu with a new
 * MenuCallback bound to the pressed view and position, and a real drag closes that menu again.
 * Each move during a drag reorders InstalledAppManager's list and sets the activity's isReordering
 * flag. onDragFinished reads that flag to decide whether the new order is saved. onDragStarted
 * clears the flag first, so a drag that moves nothing saves nothing.
 */
package com.talrobex.dualspaceprox;

import android.text.TextUtils;
import android.view.View;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.server.pm.PackageSetting;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.ui.widget.DragGridView;
import com.talrobex.dualspaceprox.ui.widget.LauncherItemView;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.log.Logger;

class GridDragListener implements DragGridView.DragListener {
    final MainActivity activity;

    GridDragListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositionChanged(int oldPosition, int newPosition) {
        // Records that at least one move happened in this drag, so onDragFinished will persist the
        // order.
        activity.isReordering = true;
        Logger.log(MainActivity.TAG, "DragGridMoveListener reOrderItems oldPos " + oldPosition + " newPos "
                + newPosition);
        InstalledAppManager.getInstance().move(oldPosition, newPosition);
    }

    @Override
    public void onDragFinished(View movingView) {
        Logger.log(MainActivity.TAG, "DragGridMoveListener onStopMove");
        // The grid is redrawn from the manager's current order at the end of every drag, moved or
        // not. The flag is then reset for the next drag.
        activity.onAppListUpdated(InstalledAppManager.getInstance().getApps());
        if (activity.isReordering) {
            InstalledAppManager.getInstance().save();
        }
        activity.isReordering = false;
    }

    @Override
    public void onDetached() {
        Logger.log(MainActivity.TAG, "DragGridMoveListener onForceStop");
    }

    @Override
    public boolean isPositionLocked(int fromPos) {
        // A position the manager reports as not movable is locked, so the grid will not drag it.
        return !InstalledAppManager.getInstance().canMove(fromPos);
    }

    @Override
    public void onDragModeEntered(final View view, int x, int y, final int position) {

        // The install mode is only logged, and only for packages the virtual core has a setting
        // for.
        if (view instanceof LauncherItemView) {
            AppItemModel appItemModel = ((LauncherItemView) view).getModel();
            PackageSetting packageSetting = VirtualCore.get().getPackageSetting(appItemModel.pkgName);
            if (packageSetting != null) {
                Logger.e(appItemModel.pkgName + "install_mode:" + packageSetting.installMode);
            }
        }

        // If there is no menu dialog, for example after onDestroy cleared it, the long press shows
        // nothing.
        if (activity.mainMenuDialog == null) {
            return;
        }
        // A new MenuCallback is made on each press, so menu actions always act on this view and
        // position.
        activity.mainMenuDialog.setListener(new MenuCallback(this, view, position));

        if (view instanceof LauncherItemView) {
            AppItemModel model = ((LauncherItemView) view).getModel();
            if (model != null) {
                activity.mainMenuDialog.setInstalled(model.installed);
            }
        }

        if (view instanceof LauncherItemView) {
            // The com.android.vending item gets the shortcut entry turned off. Every other item
            // turns it back on, because the same dialog is reused for each press.
            if (TextUtils.equals(((LauncherItemView) view).getModel().getPackageName(), "com.android.vending")) {
                activity.mainMenuDialog.setShortcutEnabled(false);
            } else {
                activity.mainMenuDialog.setShortcutEnabled(true);
            }
        }
        activity.mainMenuDialog.showAt(view);

        StaticsReporter2.getInstance().report("long_push_menu", "show", false);
        Logger.log(MainActivity.TAG, "DragGridMoveListener onLongClick");
    }

    @Override
    public void onDragStarted(View view) {
        // Once the user actually drags, the long-press menu is closed so it does not stay over the
        // moving grid.
        if (activity.mainMenuDialog != null && activity.mainMenuDialog.isShowing()) {
            activity.mainMenuDialog.dismiss();
        }
        activity.isReordering = false;
        Logger.log(MainActivity.TAG, "DragGridMoveListener onStartMove");
    }

}
