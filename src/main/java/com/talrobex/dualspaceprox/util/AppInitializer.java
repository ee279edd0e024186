package com.talrobex.dualspaceprox.util;

import android.content.Context;

import com.talrobex.framework.utils.ContextHolder;

import java.util.Map;
import java.util.Objects;

/**
 * Makes sure AppEnv is ready, once per process, from the context the Application gave
 * ContextHolder; entry screens call it so they never depend on the order of Application init.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /** Reads the process names into AppEnv if the Application has not done so yet. */
    public static synchronized void init() {
        Context context = ContextHolder.getContext();
        if (context != null && AppEnv.getProcessName() == null) {
            AppEnv.init(context);
        }
    }

    /** The first key mapped to the value (equals), or null. */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> e : map.entrySet()) {
            if (Objects.equals(value, e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }
}
