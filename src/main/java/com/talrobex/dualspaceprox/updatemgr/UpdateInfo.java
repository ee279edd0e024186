package com.talrobex.dualspaceprox.updatemgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest app version the API server announces (checkUpdate): version, release notes and
 * whether the update is forced.
 */
public class UpdateInfo {
    public int versionCode;
    public String versionName;
    public String desc;
    public boolean force;

    /** The info in a checkUpdate answer's data, or null when it names no version. */
    public static UpdateInfo fromJson(JSONObject json) {
        if (json == null || json.optInt("versionCode", 0) <= 0) {
            return null;
        }
        UpdateInfo info = new UpdateInfo();
        info.versionCode = json.optInt("versionCode");
        info.versionName = json.optString("versionName");
        info.desc = json.optString("desc");
        info.force = json.optBoolean("force");
        return info;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("desc", desc).put("force", force);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
