// Stand-in for the virtual-app engine's notification provider type (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.stub;

import android.app.Notification;
import android.content.Context;

/** Builds the notification the engine shows while a service runs in the foreground. */
public interface ForegroundNotificationProvider {
    Notification createNotification(Context context);
}
