package com.talrobex.dualspaceprox.ads;

/**
 * Ad placement ids (AdMgr) and ad formats (AdProvider.getAdCache).
 */
public final class AdConstants {
    private AdConstants() {
    }

    /** Where in the app an ad shows. */
    public static final class AdPlacement {
        public static final String REMOVE_ADS_PLACEMENT = "remove_ads";
        public static final String INTERSTITIAL = "main_interstitial";
        public static final String BANNER = "main_banner";
        public static final String VAPP_LOADING = "vapp_loading";
        public static final String VAPP_RESUME = "vapp_resume";

        private AdPlacement() {
        }
    }

    /** Ad formats a provider caches. */
    public static final class AdFormat {
        public static final String INSERT = "insert";

        private AdFormat() {
        }
    }
}
