/*
 * Answers whether the device currently has a connection that reports internet access. It uses the
 * capabilities API where available and the older NetworkInfo as a fallback.
 */
package com.talrobex.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Whether the device has a network that can reach the internet (ConnectivityManager: the active
 * network's capabilities, else its NetworkInfo).
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // From Android 6.0 the active network's capabilities decide; with no active network or no
        // capabilities, the check falls through to NetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps != null) {
                return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when no network is active.
        return info != null && info.isConnected();
    }

    /** Same as {@link #isAvailable()}. */
    public static boolean isNetworkAvailable() {
        return isAvailable();
    }
}
