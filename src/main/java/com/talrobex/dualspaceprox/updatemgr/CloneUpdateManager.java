package com.talrobex.dualspaceprox.updatemgr;

import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.pkgmgr.InstalledAppManager;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Clones whose host app was updated wait in a pending list; {@link #startUpdate()} re-installs
 * them one by one through VirtualAppManager and empties the list. Listeners get onUpdateStart
 * and always onUpdateFinish (also when there was nothing to do), on the main thread.
 */
public class CloneUpdateManager {
    private static final String TAG = "CloneUpdateManager";
    private static CloneUpdateManager instance;

    /** Progress of a clone update run. */
    public interface Listener {
        void onUpdateStart();

        void onUpdateFinish();
    }

    private final Map<String, AppItemModel> pending = new LinkedHashMap<>();
    private final List<AppItemModel> running = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized CloneUpdateManager getInstance() {
        if (instance == null) {
            instance = new CloneUpdateManager();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized void addPending(AppItemModel model) {
        pending.put(key(model), model);
    }

    private static String key(AppItemModel model) {
        return model.pkgName + "@" + model.userId;
    }

    /**
     * Clones (of host app pkg, or of any when pkg is null) whose host APK is newer than the
     * clone's and that are not pending yet.
     */
    private synchronized List<AppItemModel> scan(String pkg) {
        List<AppItemModel> found = new ArrayList<>();
        for (AppItemModel m : InstalledAppManager.getInstance().getApps()) {
            if ((pkg == null || pkg.equals(m.pkgName)) && !pending.containsKey(key(m))
                    && VirtualAppManager.getInstance().hasUpdate(m.pkgName, m.userId)) {
                found.add(m);
            }
        }
        return found;
    }

    public boolean needsRefresh() {
        return !isUpdating() && !scan(null).isEmpty();
    }

    /** Adds every clone with a newer host APK to the pending list. */
    public void refresh() {
        refresh(null);
    }

    /** Adds the clones of host app pkg (of every host app when null) that have a newer APK. */
    public synchronized void refresh(String pkg) {
        for (AppItemModel m : scan(pkg)) {
            addPending(m);
        }
    }

    public synchronized boolean isUpdating() {
        return !running.isEmpty();
    }

    public synchronized boolean isPackageUpdating(String pkg) {
        for (AppItemModel m : running) {
            if (m.pkgName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasPendingUpdates() {
        return !pending.isEmpty();
    }

    /** Re-installs the pending clones; a run already going reports its own finish. */
    public void startUpdate() {
        final List<AppItemModel> batch;
        synchronized (this) {
            if (isUpdating()) {
                return;
            }
            batch = new ArrayList<>(pending.values());
            pending.clear();
            running.addAll(batch);
        }
        if (batch.isEmpty()) {
            notifyFinish();
            return;
        }
        for (Listener l : listeners) {
            l.onUpdateStart();
        }
        installNext(batch, 0);
    }

    private void installNext(final List<AppItemModel> batch, final int index) {
        if (index >= batch.size()) {
            synchronized (this) {
                running.clear();
            }
            notifyFinish();
            return;
        }
        final AppItemModel model = batch.get(index);
        VirtualAppManager.getInstance().install(model, true, new VirtualAppManager.Callback() {
            @Override
            public void onSuccess(AppItemModel updated) {
                installNext(batch, index + 1);
            }

            @Override
            public void onFailed() {
                Logger.w(TAG, "re-install failed: " + model.pkgName + " u" + model.userId);
                installNext(batch, index + 1);
            }
        });
    }

    private void notifyFinish() {
        for (Listener l : listeners) {
            l.onUpdateFinish();
        }
    }
}
