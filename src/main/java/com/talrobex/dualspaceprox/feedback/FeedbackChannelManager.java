package com.talrobex.dualspaceprox.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The feedback channels of this device (each email app that handles mailto:) and sending
 * through one. With none, FeedbackActivity uploads the feedback to the API server instead.
 */
public class FeedbackChannelManager {
    private static final String TAG = "FeedbackChannelManager";
    private static FeedbackChannelManager instance;

    public static synchronized FeedbackChannelManager getInstance() {
        if (instance == null) {
            instance = new FeedbackChannelManager();
        }
        return instance;
    }

    /** One channel per app that resolves ACTION_SENDTO mailto:, in the package manager's order. */
    public List<FeedbackChannel> getChannels() {
        List<FeedbackChannel> channels = new ArrayList<>();
        Context context = ContextHolder.getContext();
        if (context == null) {
            return channels;
        }
        PackageManager pm = context.getPackageManager();
        Intent probe = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(probe, 0)) {
            String pkg = info.activityInfo.packageName;
            if (seen.add(pkg)) {
                channels.add(new FeedbackChannel(String.valueOf(info.loadLabel(pm)), pkg));
            }
        }
        return channels;
    }

    /** Opens the channel's app with the message ready to send. */
    public void sendVia(FeedbackChannel channel, String message) {
        Context context = ContextHolder.getContext();
        Intent intent = channel.buildIntent(context, message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "sendVia " + channel.packageName + " failed: " + e);
        }
    }
}
