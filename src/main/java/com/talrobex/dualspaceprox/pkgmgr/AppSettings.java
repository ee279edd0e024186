package com.talrobex.dualspaceprox.pkgmgr;

import com.talrobex.framework.utils.ContextHolder;

import sharedpref.SharedPrefStore;

/**
 * Settings the shortcut launch path writes; they share AccountPrefs' file and keys.
 */
public final class AppSettings {
    private static final String KEY_APP_LIST_DIRTY = "app_list_dirty";

    private AppSettings() {
    }

    public static String getSelfPackage() {
        return ContextHolder.getContext().getPackageName();
    }

    /** Same flag as {@link AccountPrefs#setCloneLaunched}. */
    public static void setCloneAppLaunched(boolean launched) {
        AccountPrefs.setCloneLaunched(launched);
    }

    /** Counts one clone launch (read by {@link AccountPrefs#getLaunchCount()}). */
    public static void recordCloneLaunch() {
        SharedPrefStore.setInt(AccountPrefs.KEY_LAUNCH_COUNT, AccountPrefs.getLaunchCount() + 1,
                AccountPrefs.FILE);
    }

    /** The clone list changed outside the home screen and should be read again. */
    public static void setAppListDirty(boolean dirty) {
        SharedPrefStore.setBoolean(KEY_APP_LIST_DIRTY, dirty, AccountPrefs.FILE);
    }
}
