// Stand-in for the virtual-app engine's runtime-environment helper (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.env;

import android.os.Build;
import android.os.Process;

/** Runtime facts. */
public final class VirtualRuntime {
    private VirtualRuntime() {
    }

    /** True when this process runs 64-bit code. */
    public static boolean is64bit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit();
        }
        return System.getProperty("os.arch", "").contains("64");
    }
}
