package com.talrobex.dualspaceprox.updatemgr;

import android.app.Activity;
import android.content.DialogInterface;

import com.talrobex.dualspaceprox.ui.dialog.UpgradeDialog;
import com.talrobex.dualspaceprox.util.statics.StaticsReporter2;
import com.talrobex.framework.utils.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Two halves: {@link #create(Activity)} gives a screen's self-update helper (is a newer version
 * out, show the upgrade dialog); {@link #getInstance()} waits for clone updates, which
 * {@link CloneUpdateManager} runs.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private static final UpdateManager INSTANCE = new UpdateManager(null);

    /** Clone update progress as the shortcut path reads it. */
    public interface UpdateListener {
        void onUpdating();

        void onFinished();
    }

    private final Activity activity;
    private final Map<UpdateListener, CloneUpdateManager.Listener> adapters = new HashMap<>();
    private String source = "";

    private UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public static UpdateManager create(Activity activity) {
        return new UpdateManager(activity);
    }

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /** The server announced a newer version of this app. */
    public boolean hasUpdate() {
        return UpdateHelper.isUpdateAvailable(UpdateHelper.getLatestInfo(), true);
    }

    /** Where the next dialog is shown from (for the log). */
    public void setSource(String source) {
        this.source = source;
    }

    public void reportClick(String from) {
        StaticsReporter2.getInstance().reportWithSource("update_dlg", "click", from, false);
    }

    /**
     * Shows the upgrade dialog for a newer version; null when there is none or no screen. Opened
     * by the user (manual) it can always be cancelled; opened by the app, a forced update cannot.
     */
    public UpgradeDialog showUpgradeDialog(UpdateInfo info, boolean manual, DialogInterface.OnShowListener onShow) {
        if (activity == null || activity.isFinishing() || !UpdateHelper.isUpdateAvailable(info, true)) {
            return null;
        }
        UpgradeDialog dialog = new UpgradeDialog(activity, info);
        dialog.setOnShowListener(onShow);
        dialog.setCancelable(manual || !info.force);
        dialog.show();
        Logger.log(TAG, "upgrade dialog " + info.versionName + " from " + source);
        return dialog;
    }

    /** Same as {@link #showUpgradeDialog}. */
    public UpgradeDialog showDialog(UpdateInfo info, boolean manual, DialogInterface.OnShowListener onShow) {
        return showUpgradeDialog(info, manual, onShow);
    }

    public boolean isUpdating() {
        return CloneUpdateManager.getInstance().isUpdating();
    }

    public void startUpdate() {
        CloneUpdateManager.getInstance().startUpdate();
    }

    public synchronized void addListener(final UpdateListener listener) {
        if (listener == null || adapters.containsKey(listener)) {
            return;
        }
        CloneUpdateManager.Listener adapter = new CloneUpdateManager.Listener() {
            @Override
            public void onUpdateStart() {
                listener.onUpdating();
            }

            @Override
            public void onUpdateFinish() {
                listener.onFinished();
            }
        };
        adapters.put(listener, adapter);
        CloneUpdateManager.getInstance().addListener(adapter);
    }

    public synchronized void removeListener(UpdateListener listener) {
        CloneUpdateManager.Listener adapter = adapters.remove(listener);
        if (adapter != null) {
            CloneUpdateManager.getInstance().removeListener(adapter);
        }
    }
}
