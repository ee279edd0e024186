// Stand-in for the ad network SDK behind the app's AdProvider (the real SDKs are not available
// here). It takes ad requests and answers every one with "no fill", so no ad is ever ready or shown.
package net.adsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Ad units are strings. {@link #load} answers {@link LoadListener#onFailed} with {@link #NO_FILL}
 * on the main thread; {@link #hasAd} is false and {@link #show} returns false.
 */
public final class AdSdk {
    public static final int NO_FILL = 3;

    /** Answer of {@link #load}. */
    public interface LoadListener {
        void onLoaded(String unitId);

        void onFailed(String unitId, int errorCode, String message);
    }

    private static volatile boolean initialized;

    private AdSdk() {
    }

    public static void initialize(Context context) {
        initialized = context != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(final String unitId, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(unitId, NO_FILL, initialized ? "no fill" : "sdk not initialized");
                }
            }
        });
    }

    public static boolean hasAd(String unitId) {
        return false;
    }

    /** Shows the loaded ad of the unit; false when there is none (always, as nothing fills). */
    public static boolean show(Activity activity, String unitId) {
        return hasAd(unitId);
    }
}
