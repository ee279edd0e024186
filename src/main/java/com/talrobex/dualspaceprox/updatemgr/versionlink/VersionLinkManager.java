package com.talrobex.dualspaceprox.updatemgr.versionlink;

import android.text.TextUtils;

import com.talrobex.dualspaceprox.updatemgr.UpdateHelper;
import com.talrobex.framework.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import sharedpref.SharedPrefStore;

/**
 * The app's version history on this device: each install or update is kept as
 * "type:versionCode@time" (the last {@link #MAX_EVENTS}); feedback sends it as update_log.
 */
public class VersionLinkManager {
    private static final String TAG = "VersionLink";
    private static final String FILE = "version_link";
    private static final String KEY = "events";
    private static final int MAX_EVENTS = 20;
    private static VersionLinkManager instance;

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

    public synchronized void process(Event event) {
        List<String> events = events();
        events.add(event.toString());
        while (events.size() > MAX_EVENTS) {
            events.remove(0);
        }
        SharedPrefStore.setString(KEY, new JSONArray(events).toString(), FILE);
    }

    /** The events, oldest first, joined with ";". */
    public synchronized String getUpdateLog() {
        return TextUtils.join(";", events());
    }

    private List<String> events() {
        List<String> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(SharedPrefStore.getString(KEY, "[]", FILE));
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (JSONException e) {
            Logger.w(TAG, "version events unreadable, starting over");
        }
        return list;
    }
}
