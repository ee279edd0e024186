package com.talrobex.dualspaceprox.util;

import java.util.List;

/** List helpers. */
public final class ListUtils {

    private ListUtils() {
    }

    /** True for null or empty. */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
