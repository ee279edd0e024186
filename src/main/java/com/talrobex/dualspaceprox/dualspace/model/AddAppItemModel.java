package com.talrobex.dualspaceprox.dualspace.model;

/**
 * A row of the clone picker: an app cell (type 0) that can be checked, or a section header
 * (type 1) with a title.
 */
public class AddAppItemModel extends AppItemModel {
    public static final int TYPE_APP = 0;
    public static final int TYPE_HEADER = 1;

    public boolean checked;
    public int type = TYPE_APP;
    /** Header title (also the app name of a header row). */
    public String title;
    /** Section of a header: 1 recommended, 2 others. */
    public int group;

    public AddAppItemModel(AppItemModel app) {
        super(app);
    }

    public AddAppItemModel(int type, String title, int group) {
        this.type = type;
        this.title = title;
        this.appName = title;
        this.group = group;
    }
}
