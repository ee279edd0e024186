package permissionutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.talrobex.framework.utils.ContextHolder;

/**
 * Checks one runtime permission of this app and opens its system settings page.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(ContextHolder.getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens this app's details page in system settings, where permissions can be turned on. */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
