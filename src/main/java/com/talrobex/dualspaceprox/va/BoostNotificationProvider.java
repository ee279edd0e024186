/*
 * Builds the ongoing, low-priority foreground notification that the engine's stub asks for through
 * ForegroundNotificationProvider. It creates its channel on first use and adds a tap intent that
 * opens this app's launcher activity when one exists.
 */
package com.talrobex.dualspaceprox.va;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elrozo.virtual.client.stub.ForegroundNotificationProvider;
import com.talrobex.dualspaceprox.R;

/**
 * The foreground notification of the boost service: the app name and a line of text; a tap opens
 * the app.
 */
public class BoostNotificationProvider implements ForegroundNotificationProvider {
    static final String CHANNEL_ID = "boost_service";

    @Override
    public Notification createNotification(Context context) {
        // Notification channels exist only from Android 8.0; on earlier versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Checked first so that the channel is created only once.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.boost_channel_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_add_folder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.boost_notification_text))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent is null when the package has no launcher activity; the notification
        // then has no tap action.
        if (launch != null) {
            // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12;
            // FLAG_UPDATE_CURRENT reuses the one with request code 0 and refreshes its extras.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
