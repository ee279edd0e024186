/*
 * Shows a cached interstitial ad in a screen of its own. launch packs the scene, position id and
 * source into the intent and starts the screen from any context. On resume the extras are read
 * back, the provider for the source is looked up from AdMgr, and its insert-format cache is asked
 * to show the ad. The screen closes at once if a value is missing or empty, if there is no
 * provider, or if the show fails. It closes two seconds after a successful show, and also whenever
 * it pauses.
 */
package com.talrobex.dualspaceprox.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.talrobex.dualspaceprox.ads.factory.AdProvider;
import com.talrobex.dualspaceprox.application.SuperBoostApplication;

public class InsertAdHandlerActivity extends Activity {
    public static final String EXTRA_SCENE = "key_insert_scene";
    public static final String EXTRA_POSID = "key_insert_posid";
    public static final String EXTRA_SOURCE = "key_insert_source";

    private void scheduleFinish() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
     * context, not from an activity.
     */
    public static void launch(String scene, String posId, String source) {
        Intent intent = new Intent(SuperBoostApplication.getAppContext(), InsertAdHandlerActivity.class);
        intent.putExtra(EXTRA_SCENE, scene);
        intent.putExtra(EXTRA_POSID, posId);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                );
        SuperBoostApplication.getAppContext().startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        String scene = intent.getStringExtra(EXTRA_SCENE);
        final String posId = intent.getStringExtra(EXTRA_POSID);
        String source = intent.getStringExtra(EXTRA_SOURCE);
        if (TextUtils.isEmpty(scene) || TextUtils.isEmpty(posId)
                || TextUtils.isEmpty(source)) {
            finish();
            return;
        }
        final AdProvider provider = AdMgr.getInstance().getAdProvider(source);
        if (provider == null) {
            finish();
            return;
        }
        boolean shown = provider.getAdCache(AdConstants.AdFormat.INSERT, scene, posId).show(this, scene, null);
        if (shown) {
            scheduleFinish();
        } else {
            finish();
        }
    }

}
