/*
 * Static helpers that describe the device CPU using a native library and Linux sysfs and procfs
 * files. getCpuModel cleans up the name from getRawCpuName, and both cache their results in static
 * fields. The other readers go to the files on every call and return "" or a fallback value
 * instead of throwing.
 */
package com.talrobex.dualspaceprox.util;

import android.text.TextUtils;

import com.talrobex.framework.utils.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CpuInfo {
    private static final String TAG = "cpuinfo";

    /**
     * An empty cached value counts as not cached, so a failed lookup is tried again on each call.
     */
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
                // Throwable is caught so that a missing library or native method, which throws an
                // Error, is logged instead of crashing.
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

    /** Number of CPU cores (the cpuN entries under /sys/devices/system/cpu). */
    public static int getCpuCore() {
        String[] cpus = new File("/sys/devices/system/cpu").list();
        int count = 0;
        if (cpus != null) {
            for (String name : cpus) {
                // The pattern matches cpu0, cpu1 and so on, and skips entries such as cpufreq and
                // cpuidle.
                if (name.matches("cpu\\d+")) {
                    count++;
                }
            }
        }
        // Uses the runtime's processor count when the directory cannot be read or has no matching
        // entries.
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    /** Highest frequency of core 0 in kHz (cpufreq's cpuinfo_max_freq), or "" when unknown. */
    public static String getCpuFreq() {
        String freq = readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        return freq == null ? "" : freq.trim();
    }

    /** The "Hardware" line of /proc/cpuinfo (the chip name on ARM), or "" when absent. */
    public static String getCpuHd() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware")) {
                    // Keeps the text after the first colon. A line with no colon gives indexOf -1,
                    // so the whole line is returned, trimmed.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
        return "";
    }

    private static String readFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // Returns null for an empty file or when the file cannot be read.
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return intel CPU名称
     */
    private static native String getIntelCpuName();


}
