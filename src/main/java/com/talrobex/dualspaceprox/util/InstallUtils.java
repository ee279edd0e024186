package com.talrobex.dualspaceprox.util;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Sends the user to the store to install a package (the 32-bit plugin).
 */
public final class InstallUtils {

    private InstallUtils() {
    }

    /** Opens the package's store page, with the install referrer when one is given. */
    public static void install(Activity activity, String packageName, String referrer) {
        String query = "id=" + Uri.encode(packageName);
        if (!TextUtils.isEmpty(referrer)) {
            query += "&referrer=" + Uri.encode(referrer);
        }
        AppStoreUtil.openDetails(activity, query, true);
    }
}
