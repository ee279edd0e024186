// Stand-in for an engine constant holder of the virtual-app engine (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.stub;

/** Names the 32-bit plugin app. */
public final class Plugin32 {
    /** Package name of the 32-bit plugin app: {@code <host package>.plugin32}, set by VirtualCore.startup. */
    public static String packageName;

    private Plugin32() {
    }
}
