package com.talrobex.dualspaceprox.util;

import android.text.TextUtils;

import com.talrobex.framework.utils.log.Logger;

/**
 * Results are cached in static fields, but an empty result counts as not cached, so a failed
 * lookup is retried on every call.
 */
public class CpuInfo {
    private static final String TAG = "cpuinfo";

    private static String cpuInfoName;
    private static String cpuModel;

    public static String getCpuModel() {
        if (TextUtils.isEmpty(cpuModel)) {
            cpuModel = getRawCpuName();
            if (!TextUtils.isEmpty(cpuModel)) {
                // 删除(R)，(TM) 和 @
                cpuModel = cpuModel.replaceFirst("\\s*\\(R\\)\\s*", " ");
                cpuModel = cpuModel.replaceFirst("\\s*\\(TM\\)\\s*CPU\\s*", " ");
                cpuModel = cpuModel.replaceFirst("\\s*@.*$", "");
            }
        }
        return cpuModel;
    }

    public static String getRawCpuName() {
        if (TextUtils.isEmpty(cpuInfoName)) {
            try {
                // A failure to load the library or run the native call is caught as Throwable and
                // logged, and the name becomes "".
                System.loadLibrary("cpuinfo_x86");
                cpuInfoName = getIntelCpuName();
            } catch (Throwable e) {
                Logger.error(TAG, e);
            }
            if (!TextUtils.isEmpty(cpuInfoName)) {
                cpuInfoName = cpuInfoName.trim();
            } else {
                cpuInfoName = "";
            }
        }
        return cpuInfoName;
    }

    /**
     * @return intel CPU名称
     */
    private static native String getIntelCpuName();


}
