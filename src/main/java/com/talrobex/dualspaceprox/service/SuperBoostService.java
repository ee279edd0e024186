/*
 * Runs a boost task on a background thread when the service is created and, when asked, promotes
 * the service to the foreground with a notification. start() launches it with a plain startService
 * and the notification flag off. startBoost() picks that path or startForegroundService with the
 * flag on, depending on AccountPrefs.useForegroundService(). onCreate starts BoostTaskRunner and
 * sends a report. onStartCommand calls startForeground only when the intent carries the flag, and
 * returns START_STICKY.
 */
package com.talrobex.dualspaceprox.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elrozo.virtual.client.stub.HiddenForeNotification;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.report.ReportManager;
import com.talrobex.dualspaceprox.va.BoostNotificationProvider;
import com.talrobex.framework.utils.ThreadUtils;

import tasks.BoostTaskRunner;

public class SuperBoostService extends Service {

    public static final String TAG = "SuperBoostService";

    private static final String SHOW_NOTIFICATION_KEY = "key_show_notification";
    private static final int DELAY_MS = 1000;
    private boolean isRunning = false;

    @NonNull
    private static Intent createIntent(Context c, String wakedFrom, boolean showNotification) {
        Intent intent = new Intent(c, SuperBoostService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_NOTIFICATION_KEY, showNotification);
        intent.putExtras(bundle);
        return intent;
    }

    public static void start(Context c, String wakedFrom) {
        if (TextUtils.isEmpty(wakedFrom)) {
            throw new IllegalArgumentException("wakedFrom must not be empty");
        }
        Intent intent = createIntent(c, wakedFrom, false);
        // startService can throw, for example IllegalStateException when the app is in the
        // background on newer Android versions. The exception is printed and swallowed, so callers
        // never see a failure.
        try {
            c.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBackgroundTask() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                BoostTaskRunner.getInstance().start();
            }
        });
    }

    private void showNotificationIfNeeded(Intent intent) {
        // A sticky restart by the system can deliver a null intent; in that case no notification
        // is shown.
        if (intent == null) {
            return;
        }

        if (!intent.getBooleanExtra(SHOW_NOTIFICATION_KEY, false)) {
            return;
        }
        HiddenForeNotification.startForeground(this, new BoostNotificationProvider());
    }

    public static void startBoost(Context c, String wakedFrom) {
        if (!AccountPrefs.useForegroundService()) {
            start(c, wakedFrom);
            return;
        }
        if (TextUtils.isEmpty(wakedFrom)) {
            throw new IllegalArgumentException("wakedFrom must not be empty");
        }
        // A service started with startForegroundService must call startForeground shortly
        // afterwards. The true flag makes onStartCommand do that through HiddenForeNotification.
        ContextCompat.startForegroundService(c, createIntent(c, wakedFrom, true));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so repeated start commands do not start the
        // boost task again.
        startBackgroundTask();
        ReportManager.getInstance().report();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotificationIfNeeded(intent);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the boost task again.
        return START_STICKY;
    }
}
