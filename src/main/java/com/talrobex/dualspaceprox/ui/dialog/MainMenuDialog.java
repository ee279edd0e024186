package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talrobex.dualspaceprox.R;

/**
 * Long-press menu of a clone on the home grid: install, shortcut, delete, rename. Not a Dialog:
 * a PopupWindow around the inflated dialog_main_menu_layout, shown at the pressed item. An item
 * closes the menu, then calls the listener.
 */
public class MainMenuDialog implements View.OnClickListener {

    public interface Listener {
        void onInstall();

        void onShortcut();

        void onDelete();

        void onRename();
    }

    private final View content;
    private final PopupWindow popup;
    private Listener listener;

    public MainMenuDialog(View content, Context context) {
        this.content = content;
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is needed for touches outside the popup to close it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        content.findViewById(R.id.dlg_menu_install).setOnClickListener(this);
        content.findViewById(R.id.dlg_menu_shortcut).setOnClickListener(this);
        content.findViewById(R.id.dlg_menu_delete).setOnClickListener(this);
        content.findViewById(R.id.dlg_menu_rename).setOnClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The install item is offered only for a clone that is not installed yet. */
    public void setInstalled(boolean installed) {
        content.findViewById(R.id.dlg_menu_install).setVisibility(installed ? View.GONE : View.VISIBLE);
    }

    /** Hides the shortcut item for apps that can't have one (the Play Store). */
    public void setShortcutEnabled(boolean enabled) {
        content.findViewById(R.id.dlg_menu_shortcut).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void showAt(View anchor) {
        if (popup.isShowing()) {
            popup.dismiss();
        }
        popup.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.dlg_menu_install) {
            listener.onInstall();
        } else if (id == R.id.dlg_menu_shortcut) {
            listener.onShortcut();
        } else if (id == R.id.dlg_menu_delete) {
            listener.onDelete();
        } else if (id == R.id.dlg_menu_rename) {
            listener.onRename();
        }
    }
}
