package com.talrobex.dualspaceprox.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

/**
 * Which process this is. The main process has the package name, the service process
 * "&lt;package&gt;:service", and the engine's stub processes (where clones run) "&lt;package&gt;:p&lt;N&gt;".
 */
public final class AppEnv {

    private static final String SERVICE_SUFFIX = ":service";

    private static String packageName;
    private static String processName;

    private AppEnv() {
    }

    /** Reads the package and current process names; safe to call more than once. */
    public static void init(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (TextUtils.isEmpty(name)) {
            name = findProcessName(context);
        }
        setup(context.getPackageName(), name);
    }

    /** Sets the names; an unknown process name counts as the main process. */
    static void setup(String pkg, String process) {
        packageName = pkg;
        processName = TextUtils.isEmpty(process) ? pkg : process;
    }

    private static String findProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static String getProcessName() {
        return processName;
    }

    public static boolean isMainProcess() {
        return processName != null && processName.equals(packageName);
    }

    public static boolean isServiceProcess() {
        return processName != null && processName.equals(packageName + SERVICE_SUFFIX);
    }

    /** True in an engine stub process ("&lt;package&gt;:p0", ":p1", ...). */
    public static boolean isVirtualProcess() {
        return processName != null && processName.startsWith(packageName + ":p")
                && processName.length() > packageName.length() + 2
                && TextUtils.isDigitsOnly(processName.substring(packageName.length() + 2));
    }

    /**
     * What SuperBoostService records as the process that woke it: this process's name, never
     * empty (the service refuses an empty value).
     */
    public static String getBoostParam() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        return TextUtils.isEmpty(packageName) ? "main" : packageName;
    }
}
