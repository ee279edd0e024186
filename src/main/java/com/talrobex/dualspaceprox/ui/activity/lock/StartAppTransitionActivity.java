/*
 * Reports where the app was opened from, then hands off to the main screen and closes itself
 * without setting any content view. Callers use start() to put a source tag under keyFrom.
 * onCreate passes the intent through reportOpenSource, which sends it as an "app_open" event, then
 * launches MainActivity and finishes. An intent delivered later to a live instance only finishes
 * it.
 */
package com.talrobex.dualspaceprox.ui.activity.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.talrobex.dualspaceprox.MainActivity;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;

public class StartAppTransitionActivity extends Activity {
    // 从浏览器链接打开
    public static final String fromBrowser = "from_browser";
    // 通知
    public static final String fromNotification = "from_notification";
    public static final String fromTheme = "from_theme";
    public static final String fromDial = "from_dial";

    public static final String keyFrom = "key_from";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context such as a service or
     * receiver.
     */
    public static void start(Context context, String from) {
        Intent intent = new Intent(context, StartAppTransitionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(keyFrom, from);
        context.startActivity(intent);
    }

    /**
     * An explicit tag in keyFrom is reported as given. Without one, only an ACTION_VIEW intent is
     * counted, and it is reported as fromBrowser. Any other intent, or a null one, reports
     * nothing.
     */
    private void reportOpenSource() {
        Intent intent = getIntent();
        if (intent == null)
            return;
        String from = intent.getStringExtra(keyFrom);
        if (!TextUtils.isEmpty(from)) {
            StaticsReporter2.getInstance().reportEvent("app_env", "app_open", from, true);
        } else {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
                StaticsReporter2.getInstance().reportEvent("app_env", "app_open", fromBrowser, true);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportOpenSource();
        // A fresh empty Intent and the browser tag are passed whatever source was reported above.
        MainActivity.start(new Intent(), MainActivity.MAIN_FROM_BROWSER);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
    }
}
