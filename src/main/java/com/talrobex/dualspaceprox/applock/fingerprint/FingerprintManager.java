package com.talrobex.dualspaceprox.applock.fingerprint;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

/**
 * Listens for one fingerprint on the framework service while the verify screen is in front.
 */
@SuppressWarnings("deprecation")
public class FingerprintManager {
    private static FingerprintManager instance;

    private CancellationSignal cancellationSignal;

    public static synchronized FingerprintManager getInstance() {
        if (instance == null) {
            instance = new FingerprintManager();
        }
        return instance;
    }

    public boolean isAvailable() {
        return FingerprintHelper.getInstance().isReady();
    }

    /**
     * Starts a read; results go to callback on the main thread. A running read is cancelled first.
     * The caller checks {@link #isAvailable()} first.
     */
    public void startListening(FingerprintCallback callback) {
        cancel();
        cancellationSignal = new CancellationSignal();
        FingerprintHelper.getInstance().getService().authenticate(null, cancellationSignal, 0, callback,
                new Handler(Looper.getMainLooper()));
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
