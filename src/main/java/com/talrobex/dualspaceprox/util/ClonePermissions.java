package com.talrobex.dualspaceprox.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime permissions a clone needs before it starts. A clone runs under this app's identity, so
 * the permissions are asked for this app: the dangerous ones the clone requests that this app
 * declares as well and does not hold yet. One denied for good is not asked again in this run.
 */
final class ClonePermissions {
    /** Value BasePermissionActivity puts in its result map for "denied, don't ask again". */
    private static final int DENIED_FOR_GOOD = -2;
    private static final Set<String> refused = new HashSet<>();

    private ClonePermissions() {
    }

    static String[] missing(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        String[] wanted = requested(pm, pkg);
        List<String> own = Arrays.asList(requested(pm, context.getPackageName()));
        List<String> result = new ArrayList<>();
        for (String permission : wanted) {
            if (own.contains(permission) && !refused.contains(permission) && isDangerous(pm, permission)
                    && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }

    /** Notes the permissions in a request's results that were denied for good. */
    static void remember(Map<String, Integer> results) {
        if (results == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : results.entrySet()) {
            if (entry.getValue() != null && entry.getValue() == DENIED_FOR_GOOD) {
                refused.add(entry.getKey());
            }
        }
    }

    private static String[] requested(PackageManager pm, String pkg) {
        try {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null ? info.requestedPermissions : new String[0];
        } catch (Exception e) {
            return new String[0];
        }
    }

    private static boolean isDangerous(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            int protection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getProtection()
                    : info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            return protection == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
