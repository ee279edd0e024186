package com.talrobex.dualspaceprox.util;

import android.content.Context;

import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.log.Logger;

import java.util.Map;

/**
 * Makes sure AppEnv is ready, once per process, from the context the Application gave
 * ContextHolder; entry screens call it so they never depend on the order of Application init.
 */
public final class AppInitializer {

    private static final String TAG = "AppInitializer";
    private static boolean initialized;

    private AppInitializer() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }
        if (AppEnv.getProcessName() == null) {
            AppEnv.init(context);
        }
        initialized = true;
        Logger.log(TAG, "ready in " + AppEnv.getProcessName());
    }

    /** The first key mapped to the value (equals), or null. */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> e : map.entrySet()) {
            if (value == null ? e.getValue() == null : value.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
