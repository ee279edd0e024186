// Stand-in for the virtual-app engine's activity-manager client (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.ipc;

import com.elrozo.virtual.client.core.VirtualCore;

/** Virtual activity manager: launches clones. */
public final class VActivityManager {
    private static VActivityManager instance;

    private VActivityManager() {
    }

    public static synchronized VActivityManager get() {
        if (instance == null) {
            instance = new VActivityManager();
        }
        return instance;
    }

    /** Launches pkg for userId (VirtualCore.launchApp); the third argument has no effect here. */
    public boolean launchApp(int userId, String pkg, boolean unused) {
        return VirtualCore.get().launchApp(pkg, userId);
    }
}
