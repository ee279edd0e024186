// Stand-in for the virtual-app engine's activity-manager client (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.ipc;

import com.elrozo.virtual.client.core.VirtualCore;

/** Virtual activity manager: launches clones. */
public final class f_2 {
    private static f_2 instance;

    private f_2() {
    }

    public static synchronized f_2 t() {
        if (instance == null) {
            instance = new f_2();
        }
        return instance;
    }

    /** Launches pkg for userId (VirtualCore.launchApp); the third argument has no effect here. */
    public boolean h0(int userId, String pkg, boolean unused) {
        return VirtualCore.get().launchApp(pkg, userId);
    }
}
