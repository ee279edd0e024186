package com.talrobex.dualspaceprox.dualspace.model;

/**
 * One entry of the home overflow menu, keyed by its title string id (MainActivity switches on it).
 */
public class MenuItemModel {
    public final int titleId;
    /** Drawable id of the entry's icon, 0 for none. */
    public final int iconId;

    public MenuItemModel(int titleId, int iconId) {
        this.titleId = titleId;
        this.iconId = iconId;
    }
}
