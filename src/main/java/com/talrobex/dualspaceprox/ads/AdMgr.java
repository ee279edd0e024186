package com.talrobex.dualspaceprox.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.talrobex.dualspaceprox.ads.factory.AdProvider;
import com.talrobex.framework.utils.log.Logger;

import net.adsdk.AdSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's ad front: initialises the ad network, loads and shows ads by placement, hands banner
 * placements to their listeners once an ad is loaded, and keeps one {@link AdProvider} per source.
 * A VIP gets no ads: nothing is loaded and every show reports failure.
 */
public class AdMgr {
    private static final String TAG = "AdMgr";
    private static final String[] PLACEMENTS = {AdConstants.AdPlacement.BANNER,
            AdConstants.AdPlacement.INTERSTITIAL, AdConstants.AdPlacement.VAPP_LOADING, AdConstants.AdPlacement.VAPP_RESUME};
    private static AdMgr instance;

    /** The home screen is in the foreground. */
    public static boolean mainForeground;

    /** Result of showing an ad; each caller overrides what it needs. */
    public interface AdCallback {
        default void onSuccess() {
        }

        /** No ad was shown. Goes on to {@link #onFailure()} unless overridden. */
        default void onFailed() {
            onFailure();
        }

        default void onFailure() {
        }

        default void onAdClosed() {
        }
    }

    /** Told when an ad of its placement is loaded and can be shown in its container. */
    public interface Listener {
        void onAdShown();

        void showAdInContainer(String placement);
    }

    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private final Map<String, AdProvider> providers = new HashMap<>();
    private volatile boolean initialized;
    private int launchesSinceInterstitial;

    public static synchronized AdMgr getInstance() {
        if (instance == null) {
            instance = new AdMgr();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        if (initialized || context == null) {
            return;
        }
        AdSdk.initialize(context.getApplicationContext());
        initialized = true;
        Logger.log(TAG, "ad network initialised");
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isReady() {
        return initialized && AdSdk.isInitialized();
    }

    /** Makes sure the network is up and the home placements are loading. */
    public void prepare(Activity activity) {
        init(activity.getApplicationContext());
        preload(AdConstants.AdPlacement.BANNER, activity);
        preload(AdConstants.AdPlacement.INTERSTITIAL, activity);
    }

    public void preload(String placement, Activity activity) {
        loadAd(activity, placement);
    }

    /** Loads every placement (splash start-up). */
    public void loadAds(Activity activity) {
        for (String p : PLACEMENTS) {
            loadAd(activity, p);
        }
    }

    public void loadAd(Activity activity, final String placement) {
        if (!isReady() || AdHelper.isVip()) {
            return;
        }
        AdSdk.load(placement, new AdSdk.LoadListener() {
            @Override
            public void onLoaded(String unitId) {
                for (Listener l : listenersOf(placement)) {
                    l.showAdInContainer(placement);
                }
            }

            @Override
            public void onFailed(String unitId, int errorCode, String message) {
                Logger.log(TAG, placement + " not loaded: " + errorCode + " " + message);
            }
        });
    }

    /** Shows a full-screen ad of the placement; false (and callback.onFailed) when none. */
    public boolean showAd(Activity activity, String placement, AdCallback callback) {
        boolean shown = isReady() && !AdHelper.isVip() && AdSdk.show(activity, placement);
        report(callback, shown);
        return shown;
    }

    /** Tells the callback (if any) whether the ad was shown: onSuccess, else onFailed. */
    public static void report(AdCallback callback, boolean shown) {
        if (callback == null) {
            return;
        }
        if (shown) {
            callback.onSuccess();
        } else {
            callback.onFailed();
        }
    }

    public boolean showInterstitial(Activity activity, String placement) {
        boolean shown = showAd(activity, placement, null);
        if (shown) {
            launchesSinceInterstitial = 0;
        }
        return shown;
    }

    /** Shows the placement's banner in the container; callback.onFailed when there is none. */
    public void showBanner(Activity activity, String placement, ViewGroup container, AdCallback callback) {
        report(callback, container != null && showAd(activity, placement, null));
    }

    public synchronized void addListener(String placement, Listener listener) {
        List<Listener> list = listeners.get(placement);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(placement, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(String placement, Listener listener) {
        List<Listener> list = listeners.get(placement);
        if (list != null) {
            list.remove(listener);
        }
    }

    private synchronized List<Listener> listenersOf(String placement) {
        List<Listener> list = listeners.get(placement);
        return list == null ? new ArrayList<Listener>() : new ArrayList<>(list);
    }

    /** Drops the banner listeners (the home screen is gone). */
    public synchronized void release() {
        listeners.clear();
    }

    /** The ad network of a source id, or null before init. */
    public synchronized AdProvider getAdProvider(String source) {
        if (!initialized || source == null) {
            return null;
        }
        AdProvider p = providers.get(source);
        if (p == null) {
            p = new AdProvider(source);
            providers.put(source, p);
        }
        return p;
    }

    /** Counts a clone launch (from 1 home, 2 shortcut); a launch makes the home interstitial due. */
    public void recordLaunch(String pkg, int from) {
        synchronized (this) {
            launchesSinceInterstitial++;
        }
        Logger.log(TAG, "launch " + pkg + " from " + from);
    }

    synchronized int getLaunchesSinceInterstitial() {
        return launchesSinceInterstitial;
    }
}
