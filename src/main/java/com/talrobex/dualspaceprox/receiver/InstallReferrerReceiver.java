/*
 * Handles the install referrer broadcast by reporting the raw referrer string first, then the
 * utm_source value parsed from it as a separate event; a missing or empty referrer or source stops
 * the reporting at that point.
 */
package com.talrobex.dualspaceprox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;

public class InstallReferrerReceiver extends BroadcastReceiver {
    public static final String TAG = "InstallReferrerReceiver";
    private static final String UTM_SOURCE_PREFIX = "utm_source%3D";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        Log.i(TAG,"onReceive referrer " + referrer);
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        // 上报渠道信息
        StaticsReporter2.getInstance().reportEventValue("app_env","new_install_referrer",referrer,false);
        // The "?" prefix turns the referrer into a query string that Uri can parse; for example
        // "utm_source=x&utm_medium=y" yields utm_source "x".
        Uri uri = Uri.parse("?" + referrer);
        String utmSource = uri.getQueryParameter("utm_source");
        Log.i(TAG,"onReceive channel " + utmSource);
        if (TextUtils.isEmpty(utmSource)) {
            return;
        }
        StaticsReporter2.getInstance().reportEventValue("app_env","new_install_channel",utmSource,true);
    }
}
