package permissionutil;

import android.os.Build;
import android.os.Environment;

/**
 * Whether the app holds all-files access (MANAGE_EXTERNAL_STORAGE, Android 11+).
 */
public final class AllFilesAccessChecker {

    private AllFilesAccessChecker() {
    }

    /** Environment.isExternalStorageManager() on Android 11+; true below, where no such grant exists. */
    public static boolean isGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return true;
    }
}
