package com.talrobex.dualspaceprox.applock.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrobex.framework.utils.ContextHolder;

/**
 * Checks on the framework fingerprint service (API 23+): hardware present, a fingerprint
 * enrolled, and ready to use (enrolled and the permission held).
 */
@SuppressWarnings("deprecation")
public class FingerprintHelper {
    private static FingerprintHelper instance;

    public static synchronized FingerprintHelper getInstance() {
        if (instance == null) {
            instance = new FingerprintHelper();
        }
        return instance;
    }

    /** The framework service, or null below API 23 or without the feature. */
    android.hardware.fingerprint.FingerprintManager getService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        Context context = ContextHolder.getContext();
        return (android.hardware.fingerprint.FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isSupported() {
        android.hardware.fingerprint.FingerprintManager service = getService();
        return service != null && service.isHardwareDetected();
    }

    public boolean isEnrolled() {
        return isSupported() && getService().hasEnrolledFingerprints();
    }

    public boolean isReady() {
        return isEnrolled() && ContextHolder.getContext().checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }
}
