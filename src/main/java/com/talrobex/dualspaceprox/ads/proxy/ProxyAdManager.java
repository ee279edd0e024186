package com.talrobex.dualspaceprox.ads.proxy;

import com.talrobex.dualspaceprox.ads.AdConstants;
import com.talrobex.dualspaceprox.ads.AdMgr;
import com.talrobex.dualspaceprox.ads.factory.AdProvider;

/**
 * Shows insert ads of the proxy sources ("1007", "1009"), whose network opens its own screen.
 */
public class ProxyAdManager {
    private static ProxyAdManager instance;

    public static synchronized ProxyAdManager getInstance() {
        if (instance == null) {
            instance = new ProxyAdManager();
        }
        return instance;
    }

    /**
     * Shows the source's ad for the position; the callback gets onSuccess when it was shown, else
     * onFailed. With reload the position is loaded again for next time.
     */
    public void show(String source, final String posId, String scene, boolean reload, AdMgr.AdCallback callback) {
        AdProvider provider = AdMgr.getInstance().getAdProvider(source);
        boolean shown = provider != null && provider.hasCache(scene, posId)
                && provider.getAdCache(AdConstants.AdFormat.INSERT, scene, posId).show(null, scene, null);
        if (reload && provider != null) {
            provider.preload(posId);
        }
        AdMgr.report(callback, shown);
    }
}
