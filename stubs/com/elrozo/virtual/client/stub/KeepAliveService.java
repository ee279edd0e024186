// Stand-in for the virtual-app engine's keep-alive service (com.elrozo.virtual, not served).
package com.elrozo.virtual.client.stub;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** A sticky started service that keeps the host process alive while clones run. */
public class KeepAliveService extends Service {
    private static final String TAG = "KeepAliveService";

    /** Starts the service; a start the system refuses (app in the background on API 26+) is logged. */
    public static void start(Context context) {
        try {
            context.startService(new Intent(context, KeepAliveService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "start refused", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
