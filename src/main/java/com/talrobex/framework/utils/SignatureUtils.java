/*
 * Computes the app's signing fingerprint: it asks PackageManager for the signers using the API
 * that fits the running Android version, hashes the first signer's certificate with SHA-1 and
 * writes it as lowercase hex.
 */
package com.talrobex.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.talrobex.framework.utils.log.Logger;

import java.security.MessageDigest;

/**
 * This app's signing certificate, as the SHA-1 hex digest of its first certificate.
 */
public final class SignatureUtils {

    private static final String TAG = "SignatureUtils";

    private SignatureUtils() {
    }

    /** Lowercase hex SHA-1 of the signing certificate, or "" when it can't be read. */
    @SuppressWarnings("deprecation")
    public static String getSignature() {
        Context context = ContextHolder.getContext();
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From Android 9 (P), signers come from signingInfo; older versions read the
            // deprecated signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // No signers gives "", the same value as a failure.
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive, so byte -1 prints "ff"; 20
                // digest bytes give 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.w(TAG, "getSignature " + e);
            return "";
        }
    }
}
