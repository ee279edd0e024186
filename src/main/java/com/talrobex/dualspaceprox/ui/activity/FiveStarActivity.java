/*
 * Shows a rating prompt on its own screen and records what the user chooses. Callers first ask
 * shouldShowRating, which reads launch count, last prompt time, interval and rated flag from
 * AccountPrefs, then call start to open the screen from the held context. onCreate registers a
 * receiver for the close-system-dialogs broadcast and then builds and shows the dialog. Each
 * dialog action reports its own event, dismisses the dialog and finishes the activity, and
 * onDestroy unregisters the receiver. Leaving through the home key or recent apps also finishes
 * the screen after a short delay.
 */
package com.talrobex.dualspaceprox.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.base.BaseActivity;
import com.talrobex.dualspaceprox.feedback.FeedbackActivity;
import com.talrobex.dualspaceprox.payinapp.VipManager;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.dualspaceprox.ui.dialog.RatingDialog;
import com.talrobex.dualspaceprox.util.AppStoreUtil;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.AppUtils;
import com.talrobex.framework.utils.ContextHolder;

import java.util.concurrent.TimeUnit;

public class FiveStarActivity extends BaseActivity {
    /**
     * Launches needed before the prompt is eligible: shouldShowRating returns false at 9 launches
     * and passes this check at 10.
     */
    private static final int MIN_LAUNCH_COUNT = 10;
    /**
     * Created with the activity, so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver();
    /**
     * Kept in a field so every listener and the back-key handler dismiss this same dialog before
     * finishing.
     */
    private RatingDialog dialog;

    /**
     * Any failed check returns false: fewer than 10 launches, less than intervalDays since the
     * stored prompt time, the package com.android.vending not installed, or the rated flag set.
     * Example: with a 7-day interval and a prompt 3 days ago, the elapsed milliseconds are below 7
     * days' worth, so the method returns false.
     */
    public static boolean shouldShowRating() {
        if (AccountPrefs.getLaunchCount() < MIN_LAUNCH_COUNT) {
            return false;
        }

        long remindTime = AccountPrefs.getLastRatingTime();
        int intervalDays = AccountPrefs.getRatingIntervalDays();
        // Elapsed wall-clock milliseconds are compared with the interval converted from days to
        // milliseconds.
        if (System.currentTimeMillis() - remindTime < TimeUnit.DAYS.toMillis(intervalDays)) {
            return false;
        }

        if (!AppUtils.isAppInstalled("com.android.vending") || AccountPrefs.hasRated()) {
            return false;
        }
        return true;
    }

    private void registerHomeKeyReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // On Android 13 and later the receiver is registered with the exported flag. Older
        // versions use the two-argument overload, which has no flag parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(homeKeyReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(homeKeyReceiver, filter);
        }
    }

    /**
     * The held context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required for startActivity
     * to succeed.
     */
    public static void start() {
        Intent intent = new Intent(ContextHolder.getContext(), FiveStarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextHolder.getContext().startActivity(intent);
    }

    /**
     * Each path out of the dialog reports a distinct event, dismisses it and finishes. The show
     * event and markRatingShown are recorded before show, so the interval checked in
     * shouldShowRating restarts from this moment even if the user closes the prompt at once.
     */
    public void showRatingDialog() {
        dialog = new RatingDialog(this);
        dialog.setSubmitListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = (TextView) v;
                // One button serves two roles and is told apart by its current label. Text equal
                // to the submit string sets the rated flag and opens the store page. Any other
                // label opens feedback without setting the flag, so the prompt can return after
                // the interval.
                if (TextUtils.equals(text.getText(), getString(R.string.submit))) {
                    StaticsReporter2.getInstance().report("five_star_praise", "five_star_submit", false);
                    AccountPrefs.setRated(true);
                    AppStoreUtil.openStore(FiveStarActivity.this, "com.talrobex.dualspaceprox", "google");
                } else {
                    StaticsReporter2.getInstance().report("five_star_praise", "five_star_feedback", false);
                    startActivity(FeedbackActivity.createStartIntent());
                }
                // The dialog is dismissed before finish so its window does not outlive the
                // activity that owns it.
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticsReporter2.getInstance().report("five_star_praise", "five_star_close", false);
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticsReporter2.getInstance().report("five_star_praise", "five_star_cancel", false);
                dialog.dismiss();
                finish();
            }
        });
        // Outside touches are ignored, so the prompt closes only through its buttons or back, and
        // each of those also finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back event (repeat count 0) is handled, so holding the key does
                // not dismiss and finish repeatedly. Returning true consumes the event so the
                // dialog's default cancel does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    // The listener parameter shadows the field, so the outer reference is used to
                    // reach the dialog this activity created.
                    FiveStarActivity.this.dialog.dismiss();
                    finish();
                    return true;
                }
                return false;
            }
        });
        StaticsReporter2.getInstance().report("five_star_praise", "five_star_praise_show", false);
        AccountPrefs.markRatingShown();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerHomeKeyReceiver();
        showRatingDialog();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(homeKeyReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchase state is refreshed each time the screen returns to the foreground.
        VipManager.getInstance().refresh();
    }

    /**
     * Closes the rating screen when the user leaves via the home key or recent apps.
     */
    private class HomeKeyReceiver extends BroadcastReceiver {
        private static final String TAG = "HomeWatcherReceiver";
        private static final String EXTRA_REASON = "reason";
        private static final String REASON_RECENT_APPS = "recentapps";
        private static final String REASON_HOME_KEY = "homekey";
        private static final String REASON_LOCK = "lock";
        private static final int FINISH_DELAY_MS = 200;

        /**
         * The Runnable is posted to the main looper, so finish runs on the UI thread 200 ms after
         * the broadcast rather than inside onReceive.
         */
        private void finishWithDelay() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    FiveStarActivity.this.finish();
                }
            }, FINISH_DELAY_MS);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action: " + action);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(EXTRA_REASON);
                Log.i(TAG, "from: " + reason);
                // Home and recent-apps reasons both finish the screen, and matching ignores case.
                // The lock reason is only logged, so locking the device leaves the prompt open. A
                // missing reason matches no branch because equalsIgnoreCase returns false for
                // null.
                if (REASON_HOME_KEY.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "Home Key");
                    finishWithDelay();
                } else if (REASON_RECENT_APPS.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "long press home key or activity switch");
                    finishWithDelay();
                } else if (REASON_LOCK.equalsIgnoreCase(reason)) {
                    Log.i(TAG, "lock");
                }
            }
        }
    }
}
