// Stand-in for the virtual-app engine's foreground-notification helper (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.stub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/** Puts a service in the foreground with a quiet (minimum importance) notification. */
public final class HiddenForeNotification {
    private static final String TAG = "HiddenForeNotification";
    /** Channel used when the provider's notification names none. */
    public static final String CHANNEL_ID = "va_foreground";
    public static final int NOTIFICATION_ID = 1001;

    private HiddenForeNotification() {
    }

    /** Creates the notification's channel if needed and calls startForeground with it. */
    public static void startForeground(Service service, ForegroundNotificationProvider provider) {
        Notification notification = provider.createNotification(service);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = notification.getChannelId();
            if (channel == null) {
                channel = CHANNEL_ID;
                notification = Notification.Builder.recoverBuilder(service, notification)
                        .setChannelId(channel).build();
            }
            NotificationManager nm = service.getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(channel) == null) {
                CharSequence name = service.getApplicationInfo().loadLabel(service.getPackageManager());
                nm.createNotificationChannel(
                        new NotificationChannel(channel, name, NotificationManager.IMPORTANCE_MIN));
            }
        }
        try {
            service.startForeground(NOTIFICATION_ID, notification);
        } catch (IllegalStateException e) {
            // API 31+: a foreground start from the background is refused.
            Log.w(TAG, "startForeground refused", e);
        }
    }

    /**
     * Intent to start when the host app is not valid: its store page (to install the genuine app
     * again), or null when nothing can open it.
     */
    public static Intent getStorePageIntent(Context context, String hostPkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + hostPkg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
