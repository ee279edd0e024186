package com.talrobex.dualspaceprox.pkgmgr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.ipc.VPackageManager;
import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.dualspace.model.AppItemModel;
import com.talrobex.dualspaceprox.va.VirtualAppManager;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import sharedpref.SharedPrefStore;

/**
 * Two lists: the launchable apps installed on the device (what can be cloned) and the clone list
 * of the home grid (package + engine user id + alias, in the user's order). The clone list is kept
 * as JSON in SharedPreferences by {@link #save()}; a clone appears once per package and user.
 * Listeners are called on the main thread.
 */
public class InstalledAppManager {
    private static final String TAG = "InstalledAppManager";
    private static final String PREFS = "clone_list";
    private static final String KEY_APPS = "apps";

    /** Apps shown in the picker's recommended section. */
    private static final Set<String> RECOMMENDED = new HashSet<>(Arrays.asList(
            "com.whatsapp", "com.whatsapp.w4b", "com.facebook.katana", "com.facebook.orca",
            "com.instagram.android", "org.telegram.messenger", "com.snapchat.android",
            "com.twitter.android", "jp.naver.line.android"));

    /** Changes of the clone list (home grid). */
    public interface Listener {
        void onAppListUpdated(List<AppItemModel> apps);

        void onAppRemoved(String packageName);
    }

    /** Changes of the device's app list and progress of {@link #cloneApps}. */
    public interface InstalledAppListener {
        void onInstalledAppsChanged(List<AppItemModel> apps);

        void onCloneStatus(String status);

        void onCloneFinished();
    }

    private static InstalledAppManager instance;

    private final List<AppItemModel> apps = new ArrayList<>();
    private final List<AppItemModel> installedApps = new ArrayList<>();
    private volatile boolean appsLoaded;
    private volatile boolean installedLoaded;
    private int selectedPosition = -1;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<InstalledAppListener> installedListeners = new CopyOnWriteArrayList<>();

    public static synchronized InstalledAppManager getInstance() {
        if (instance == null) {
            instance = new InstalledAppManager();
        }
        return instance;
    }

    private InstalledAppManager() {
    }

    /** Packages never listed nor cloned (see {@link AppInfoManager#isRestricted}). */
    public static boolean isIgnoredPackage(String pkg) {
        return AppInfoManager.isRestricted(pkg);
    }

    // ---------------------------------------------------------------- device apps

    /** Reads the device's launchable apps, sorted by name (runs on the calling thread). */
    public List<AppItemModel> queryInstalledApps() {
        Context context = ContextHolder.getContext();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(main, 0);
        Set<String> seen = new HashSet<>();
        List<AppItemModel> result = new ArrayList<>();
        for (ResolveInfo ri : activities) {
            String pkg = ri.activityInfo.packageName;
            if (isIgnoredPackage(pkg) || !seen.add(pkg)) {
                continue;
            }
            PackageInfo info = AppInfoManager.getHostPackage(pkg);
            if (info != null) {
                result.add(hostModel(info));
            }
        }
        Collections.sort(result, (a, b) -> a.appName.compareToIgnoreCase(b.appName));
        return result;
    }

    /** Loads the device's apps once. */
    public void loadInstalledApps() {
        if (!installedLoaded) {
            updateInstalledApps();
        }
    }

    /** Reads the device's apps again and tells the listeners. */
    public void updateInstalledApps() {
        List<AppItemModel> list = queryInstalledApps();
        synchronized (installedApps) {
            installedApps.clear();
            installedApps.addAll(list);
            installedLoaded = true;
        }
        notifyInstalledChanged();
    }

    public List<AppItemModel> getLoadedApps() {
        synchronized (installedApps) {
            return new ArrayList<>(installedApps);
        }
    }

    /** Both lists are loaded. */
    public boolean isLoaded() {
        return installedLoaded && appsLoaded;
    }

    /** A package was installed on the device: it joins the device list if it is launchable. */
    public void onPackageAdded(String pkg) {
        Intent launch = ContextHolder.getContext().getPackageManager().getLaunchIntentForPackage(pkg);
        PackageInfo info = AppInfoManager.getHostPackage(pkg);
        if (launch == null || info == null) {
            return;
        }
        synchronized (installedApps) {
            removeByPackage(installedApps, pkg);
            installedApps.add(hostModel(info));
        }
        notifyInstalledChanged();
    }

    /** A package was removed from the device: it leaves the device list and the clone list. */
    public void onPackageRemoved(String pkg) {
        boolean removed;
        synchronized (installedApps) {
            removed = removeByPackage(installedApps, pkg);
        }
        if (removed) {
            notifyInstalledChanged();
        }
        removePackage(pkg);
    }

    /**
     * Model of pkg from the device, or from the engine when the package was first installed inside
     * it (user 0; the caller sets the user).
     */
    public AppItemModel getAppItem(String pkg) {
        PackageInfo info = AppInfoManager.getHostPackage(pkg);
        if (info == null) {
            int[] users = VirtualCore.get().getInstalledUsers(pkg);
            if (users.length > 0) {
                info = VPackageManager.get().getPackageInfo(pkg, 0, users[0]);
            }
        }
        if (info == null) {
            return null;
        }
        AppItemModel model = hostModel(info);
        model.installed = VirtualCore.get().isAppInstalled(pkg);
        return model;
    }

    private static AppItemModel hostModel(PackageInfo info) {
        AppItemModel model = new AppItemModel(info, false, 0);
        model.isRecommend = RECOMMENDED.contains(info.packageName);
        return model;
    }

    // ---------------------------------------------------------------- clone list

    /** Reads the clone list from storage (runs on the calling thread) and returns it. */
    public List<AppItemModel> loadApps() {
        List<AppItemModel> loaded = new ArrayList<>();
        String json = SharedPrefStore.getString(KEY_APPS, null, PREFS);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AppItemModel model = cloneModel(o.getString("pkg"), o.getInt("uid"));
                    if (model == null) {
                        continue;
                    }
                    String alias = o.optString("alias");
                    if (!TextUtils.isEmpty(alias)) {
                        model.alias = alias;
                    }
                    loaded.add(model);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "bad clone list: " + e);
            }
        }
        synchronized (apps) {
            apps.clear();
            apps.addAll(loaded);
            appsLoaded = true;
        }
        return getApps();
    }

    /** Loads the clone list once. */
    public void loadAppCache() {
        if (!appsLoaded) {
            loadApps();
        }
    }

    /** The clone list in grid order (a copy). */
    public List<AppItemModel> getApps() {
        synchronized (apps) {
            return new ArrayList<>(apps);
        }
    }

    /** Adds a clone; an already listed package + user is updated in place, not added twice. */
    public void add(AppItemModel model) {
        synchronized (apps) {
            AppItemModel listed = find(model.pkgName, model.userId);
            if (listed == null) {
                apps.add(model);
            } else if (model.installed) {
                listed.installed = true;
            }
        }
        save();
        notifyListUpdated();
    }

    /** A clone the engine reported installed. */
    public void addClonedApp(AppItemModel model) {
        if (model != null) {
            add(model);
        }
    }

    /** Deletes a clone: it leaves the list and the engine. A null model means the marked position. */
    public void delete(AppItemModel model) {
        if (model == null) {
            synchronized (apps) {
                if (selectedPosition < 0 || selectedPosition >= apps.size()) {
                    return;
                }
                model = apps.get(selectedPosition);
            }
        }
        removeClonedApp(model.pkgName, model.userId, true);
    }

    /**
     * Drops the clone of pkg for userId (every user when userId is negative) from the list, and
     * from the engine too when uninstall is set.
     */
    public void removeClonedApp(String pkg, int userId, boolean uninstall) {
        List<AppItemModel> removed = new ArrayList<>();
        synchronized (apps) {
            Iterator<AppItemModel> it = apps.iterator();
            while (it.hasNext()) {
                AppItemModel model = it.next();
                if (TextUtils.equals(model.pkgName, pkg) && (userId < 0 || model.userId == userId)) {
                    it.remove();
                    removed.add(model);
                }
            }
        }
        if (uninstall) {
            for (AppItemModel model : removed) {
                VirtualAppManager.getInstance().uninstall(pkg, model.userId);
            }
        }
        if (!removed.isEmpty()) {
            save();
            for (Listener l : listeners) {
                ThreadUtils.runOnMainThread(() -> l.onAppRemoved(pkg));
            }
            notifyListUpdated();
        }
    }

    /** Drops every clone of pkg from the list (the caller uninstalls it). */
    public void removePackage(String pkg) {
        removeClonedApp(pkg, -1, false);
    }

    /** Sets the clone's alias; returns the listed (renamed) model. */
    public AppItemModel rename(AppItemModel model, String alias) {
        AppItemModel target;
        synchronized (apps) {
            target = find(model.pkgName, model.userId);
            if (target == null) {
                target = model;
            }
            target.alias = alias;
        }
        save();
        notifyListUpdated();
        return target;
    }

    /** Moves the clone at from to position to (during a drag; the caller saves at its end). */
    public void move(int from, int to) {
        synchronized (apps) {
            if (from == to || !canMove(from) || !canMove(to)) {
                return;
            }
            apps.add(to, apps.remove(from));
        }
    }

    /** Positions of clones move; the plus tile after them does not. */
    public boolean canMove(int position) {
        synchronized (apps) {
            return position >= 0 && position < apps.size();
        }
    }

    /** Remembers the long-pressed position (see {@link #delete}). */
    public void markSelected(int position) {
        selectedPosition = position;
    }

    /** Writes order, users and aliases of the clone list. */
    public void save() {
        JSONArray array = new JSONArray();
        try {
            for (AppItemModel model : getApps()) {
                JSONObject o = new JSONObject();
                o.put("pkg", model.pkgName);
                o.put("uid", model.userId);
                o.put("alias", model.alias);
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SharedPrefStore.setString(KEY_APPS, array.toString(), PREFS);
    }

    /**
     * Clones the apps one after another in the background: each gets the next free user id of its
     * package, is installed in the engine and joins the list. Listeners get a status text per app,
     * then onCloneFinished.
     */
    public void cloneApps(List<AppItemModel> models) {
        final List<AppItemModel> todo = new ArrayList<>(models);
        ThreadUtils.runInBackground(() -> {
            Context context = ContextHolder.getContext();
            for (int i = 0; i < todo.size(); i++) {
                AppItemModel clone = new AppItemModel(todo.get(i));
                String status = context.getString(R.string.clone_status_progress,
                        clone.getAppName(), i + 1, todo.size());
                for (InstalledAppListener l : installedListeners) {
                    ThreadUtils.runOnMainThread(() -> l.onCloneStatus(status));
                }
                clone.userId = nextUserId(clone.pkgName);
                AppItemModel installed = VirtualAppManager.getInstance().installNow(clone);
                if (installed != null) {
                    add(installed);
                }
            }
            for (InstalledAppListener l : installedListeners) {
                ThreadUtils.runOnMainThread(l::onCloneFinished);
            }
        });
    }

    /** Lowest user id that no listed clone of pkg uses. */
    private int nextUserId(String pkg) {
        synchronized (apps) {
            int userId = 0;
            while (find(pkg, userId) != null) {
                userId++;
            }
            return userId;
        }
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addListener(InstalledAppListener listener) {
        if (!installedListeners.contains(listener)) {
            installedListeners.add(listener);
        }
    }

    public void removeListener(InstalledAppListener listener) {
        installedListeners.remove(listener);
    }

    private AppItemModel cloneModel(String pkg, int userId) {
        PackageInfo info = AppInfoManager.getHostPackage(pkg);
        if (info == null) {
            info = VPackageManager.get().getPackageInfo(pkg, 0, userId);
        }
        return info == null ? null : new AppItemModel(info, VirtualCore.get().isAppInstalledAsUser(userId, pkg), userId);
    }

    /** Caller holds the apps lock. */
    private AppItemModel find(String pkg, int userId) {
        for (AppItemModel model : apps) {
            if (model.isSameClone(pkg, userId)) {
                return model;
            }
        }
        return null;
    }

    private static boolean removeByPackage(List<AppItemModel> list, String pkg) {
        boolean removed = false;
        Iterator<AppItemModel> it = list.iterator();
        while (it.hasNext()) {
            if (TextUtils.equals(it.next().pkgName, pkg)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private void notifyListUpdated() {
        List<AppItemModel> snapshot = getApps();
        for (Listener l : listeners) {
            ThreadUtils.runOnMainThread(() -> l.onAppListUpdated(snapshot));
        }
    }

    private void notifyInstalledChanged() {
        List<AppItemModel> snapshot = getLoadedApps();
        for (InstalledAppListener l : installedListeners) {
            ThreadUtils.runOnMainThread(() -> l.onInstalledAppsChanged(snapshot));
        }
    }
}
