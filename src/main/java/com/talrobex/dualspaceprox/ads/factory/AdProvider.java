package com.talrobex.dualspaceprox.ads.factory;

import android.app.Activity;

import net.adsdk.AdSdk;

/**
 * The ad network of one source id: whether it holds a loaded ad for a position and the cached ad
 * to show. A unit of the network is "source/position".
 */
public class AdProvider {
    private final String source;

    public AdProvider(String source) {
        this.source = source;
    }

    String unitId(String posId) {
        return source + "/" + posId;
    }

    public boolean hasCache(String scene, String posId) {
        return AdSdk.hasAd(unitId(posId));
    }

    /** Asks the network for an ad of the position (kept by the network when it fills). */
    public void preload(String posId) {
        AdSdk.load(unitId(posId), null);
    }

    /** The ad of the position in the given format; never null, show() is false when none. */
    public AdCache getAdCache(String format, String scene, String posId) {
        return new AdCache(unitId(posId));
    }

    /** One cached ad. */
    public static class AdCache {
        private final String unitId;

        AdCache(String unitId) {
            this.unitId = unitId;
        }

        /** Shows the ad; true when it was shown. The listener is not used by this network. */
        public boolean show(Activity activity, String scene, Object listener) {
            return AdSdk.show(activity, unitId);
        }
    }
}
