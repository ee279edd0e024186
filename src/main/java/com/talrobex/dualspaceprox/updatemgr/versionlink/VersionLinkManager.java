package com.talrobex.dualspaceprox.updatemgr.versionlink;

import android.text.TextUtils;

import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;
import com.talrobex.dualspaceprox.util.keylog.PrefLines;

/**
 * The app's version history on this device: each install or update is kept as
 * "type:versionCode@time" (the last {@link #MAX_EVENTS}); feedback sends it as update_log.
 */
public class VersionLinkManager {
    private static final int MAX_EVENTS = 20;
    private static VersionLinkManager instance;

    private final PrefLines events = new PrefLines("version_link", "events", MAX_EVENTS);

    /** One install or update of this app. */
    public static class Event {
        public final String type;
        public final int versionCode;
        public final long time;

        Event(String type, int versionCode, long time) {
            this.type = type;
            this.versionCode = versionCode;
            this.time = time;
        }

        @Override
        public String toString() {
            return type + ":" + versionCode + "@" + time;
        }
    }

    public static synchronized VersionLinkManager getInstance() {
        if (instance == null) {
            instance = new VersionLinkManager();
        }
        return instance;
    }

    /** An event of the given type ("install", "update") for the running version, now. */
    public Event createEvent(String type) {
        return new Event(type, UpdateHelper.getAppVersionCode(), System.currentTimeMillis());
    }

    public void process(Event event) {
        events.add(event.toString());
    }

    /** The events, oldest first, joined with ";". */
    public String getUpdateLog() {
        return TextUtils.join(";", events.read());
    }
}
