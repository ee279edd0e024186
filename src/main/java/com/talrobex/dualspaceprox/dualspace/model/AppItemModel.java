package com.talrobex.dualspaceprox.dualspace.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.talrobex.framework.utils.ContextHolder;

/**
 * One app: a host app that can be cloned, or a clone (package + engine user id) on the home grid.
 * The alias is the name the user gave the clone; it falls back to the app's label.
 */
public class AppItemModel {
    public String pkgName;
    /** Engine user id of the clone; the second clone of a package gets 1, and so on. */
    public int userId;
    public String alias;
    public String appName;
    public Drawable drawable;
    /** The clone is installed in the engine for {@link #userId}. */
    public boolean installed;
    /** The plus tile at the end of the home grid, not an app. */
    public boolean isAddSymbol;
    /** Listed in the picker's recommended section. */
    public boolean isRecommend;
    public boolean isNeedDown;
    private String sourceDir;

    public AppItemModel() {
    }

    /** Reads package name, label, icon and APK path of a package through the host PackageManager. */
    public AppItemModel(PackageInfo info, boolean installed, int userId) {
        this.pkgName = info.packageName;
        this.installed = installed;
        this.userId = userId;
        ApplicationInfo ai = info.applicationInfo;
        Context context = ContextHolder.getContext();
        if (ai != null) {
            sourceDir = ai.sourceDir;
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                try {
                    appName = String.valueOf(pm.getApplicationLabel(ai));
                    drawable = pm.getApplicationIcon(ai);
                } catch (RuntimeException e) {
                    // A copied APK the host cannot read: keep the package name and no icon.
                }
            }
        }
        if (TextUtils.isEmpty(appName)) {
            appName = pkgName;
        }
        alias = appName;
    }

    /** Copy of another model (its subclass fields are not copied). */
    public AppItemModel(AppItemModel other) {
        pkgName = other.pkgName;
        userId = other.userId;
        alias = other.alias;
        appName = other.appName;
        drawable = other.drawable;
        installed = other.installed;
        isAddSymbol = other.isAddSymbol;
        isRecommend = other.isRecommend;
        isNeedDown = other.isNeedDown;
        sourceDir = other.sourceDir;
    }

    public String getPackageName() {
        return pkgName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAlias() {
        return TextUtils.isEmpty(alias) ? appName : alias;
    }

    public Drawable getLogoDrawable() {
        return drawable;
    }

    /** APK path of the host app (what the engine installs from). */
    public String getSourceDir() {
        return sourceDir;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /** Number on the clone's corner badge: user 0 is clone 1. */
    public int getShowUid() {
        return userId + 1;
    }

    /** Name sent with analytics events. */
    public String getStatisPkgName() {
        return pkgName;
    }

    /** Same package and engine user. */
    public boolean isSameClone(String pkg, int uid) {
        return TextUtils.equals(pkgName, pkg) && userId == uid;
    }
}
