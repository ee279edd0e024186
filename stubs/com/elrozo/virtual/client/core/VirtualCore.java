// Stand-in for the virtual-app engine core (com.elrozo.virtual, an outside library that is not
// served). Clones are recorded in a registry and run as the apps installed on the device.
package com.elrozo.virtual.client.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.elrozo.virtual.client.env.VirtualRuntime;
import com.elrozo.virtual.client.stub.Plugin32;
import com.elrozo.virtual.server.pm.PackageSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Engine core: the registry of installed clones (package, user ids, install mode, APK path, version
 * code) kept in the host's SharedPreferences, the engine's package broadcasts, launching through the
 * host's launch intent and launcher shortcuts.
 */
public final class VirtualCore {
    private static final String TAG = "VirtualCore";
    private static final String PREFS = "va_registry";
    public static final String ACTION_PACKAGE_ADDED = "com.elrozo.virtual.client.pm.PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_REMOVED = "com.elrozo.virtual.client.pm.PACKAGE_REMOVED";
    public static final String ACTION_SHORTCUT = "com.elrozo.virtual.action.SHORTCUT";
    /** Install mode: the APK is copied into the engine. */
    public static final int MODE_COPY_APK = 0;
    /** Install mode: the host's installed APK is used. */
    public static final int MODE_HOST_APK = 1;

    private static VirtualCore instance;

    private Context hostContext;
    private final Map<String, Record> registry = new HashMap<>();

    /** One installed package. */
    private static final class Record {
        String apkPath;
        int mode;
        int versionCode;
        final TreeSet<Integer> users = new TreeSet<>();
    }

    /** Shortcut icon and label transform. */
    public interface OnEmitShortcutListener {
        Bitmap getIcon(Bitmap icon);

        String getName(String name);
    }

    private VirtualCore() {
    }

    public static synchronized VirtualCore get() {
        if (instance == null) {
            instance = new VirtualCore();
        }
        return instance;
    }

    /** Keeps the host context, names the 32-bit plugin and loads the registry. */
    public synchronized void startup(Context context) {
        hostContext = context;
        Plugin32.packageName = context.getPackageName() + ".plugin32";
        load();
    }

    /** Host application context (the context given to startup while the Application is attaching). */
    public Context getContext() {
        Context app = ctx().getApplicationContext();
        return app != null ? app : hostContext;
    }

    /** Host PackageManager: clones are the installed apps, so it reads their label and icon. */
    public PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Installs pkg for userId. mode 0 copies the APK into the engine, 1 uses the given host APK.
     * Records it and broadcasts PACKAGE_ADDED; false when the APK is missing or cannot be copied.
     */
    public boolean installPackage(String pkg, String apkPath, int userId, int mode) {
        if (TextUtils.isEmpty(pkg) || apkPath == null || !new File(apkPath).exists()) {
            Log.w(TAG, "install " + pkg + ": no apk at " + apkPath);
            return false;
        }
        String path = mode == MODE_COPY_APK ? copyApk(pkg, apkPath) : apkPath;
        if (path == null) {
            return false;
        }
        int version = versionOf(pkg, path);
        boolean update;
        int oldVersion;
        synchronized (this) {
            Record r = registry.get(pkg);
            if (r == null) {
                r = new Record();
                registry.put(pkg, r);
            }
            update = r.users.contains(userId);
            oldVersion = r.users.isEmpty() ? -1 : r.versionCode;
            r.apkPath = path;
            r.mode = mode;
            r.versionCode = version;
            r.users.add(userId);
            save(pkg, r);
        }
        Log.i(TAG, "installed " + pkg + " user=" + userId + " mode=" + mode + " update=" + update);
        Intent added = packageIntent(ACTION_PACKAGE_ADDED, pkg, userId, mode);
        added.putExtra("apk.install.update", update);
        added.putExtra("apk.install.old_versioncode", oldVersion);
        ctx().sendBroadcast(added);
        return true;
    }

    /** Removes pkg for userId and broadcasts PACKAGE_REMOVED; false if it was not installed for that user. */
    public boolean uninstallPackageAsUser(String pkg, int userId) {
        int mode;
        synchronized (this) {
            Record r = registry.get(pkg);
            if (r == null || !r.users.remove(userId)) {
                return false;
            }
            mode = r.mode;
            if (r.users.isEmpty()) {
                registry.remove(pkg);
                new File(ctx().getDir("va_apps", Context.MODE_PRIVATE), pkg + ".apk").delete();
                save(pkg, null);
            } else {
                save(pkg, r);
            }
        }
        Log.i(TAG, "uninstalled " + pkg + " user=" + userId);
        ctx().sendBroadcast(packageIntent(ACTION_PACKAGE_REMOVED, pkg, userId, mode));
        return true;
    }

    /** Removes pkg for every user, one PACKAGE_REMOVED per user; false if it was not installed. */
    public boolean uninstallPackage(String pkg) {
        int[] users = getInstalledUsers(pkg);
        for (int userId : users) {
            uninstallPackageAsUser(pkg, userId);
        }
        return users.length > 0;
    }

    public synchronized int[] getInstalledUsers(String pkg) {
        Record r = registry.get(pkg);
        if (r == null) {
            return new int[0];
        }
        int[] out = new int[r.users.size()];
        int i = 0;
        for (int u : r.users) {
            out[i++] = u;
        }
        return out;
    }

    /** Starts the host's launch intent of pkg; false if not installed for userId or not launchable. */
    public boolean launchApp(String pkg, int userId) {
        if (!isAppInstalledAsUser(userId, pkg)) {
            return false;
        }
        Context context = getContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            Log.w(TAG, "no launch intent for " + pkg);
            return false;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "launch " + pkg + " failed", e);
            return false;
        }
    }

    /** Installed for userId. */
    public synchronized boolean isAppInstalledAsUser(int userId, String pkg) {
        Record r = registry.get(pkg);
        return r != null && r.users.contains(userId);
    }

    /** Installed for any user. */
    public synchronized boolean isAppInstalled(String pkg) {
        return registry.containsKey(pkg);
    }

    /** The package's record, or null when it is not installed. */
    public synchronized PackageSetting getPackageSetting(String pkg) {
        Record r = registry.get(pkg);
        return r == null ? null : new PackageSetting(r.mode, r.apkPath);
    }

    /** Pins (or refreshes) the launcher shortcut of pkg for userId, id {@code <pkg>@<userId>}. */
    public void createShortcut(int userId, String pkg, Intent splash, OnEmitShortcutListener listener) {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "shortcut: " + pkg + " not found");
            return;
        }
        String label = String.valueOf(ai.loadLabel(pm));
        Bitmap icon = toBitmap(ai.loadIcon(pm));
        if (listener != null) {
            label = listener.getName(label);
            icon = listener.getIcon(icon);
        }
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, pkg + "@" + userId)
                .setShortLabel(TextUtils.isEmpty(label) ? pkg : label)
                .setIcon(IconCompat.createWithBitmap(icon))
                .setIntent(shortcutIntent(context, userId, pkg, splash))
                .build();
        try {
            // A shortcut disabled by removeShortcut must be enabled again; a pinned one takes the new label/icon.
            List<ShortcutInfoCompat> list = Collections.singletonList(info);
            ShortcutManagerCompat.enableShortcuts(context, list);
            ShortcutManagerCompat.updateShortcuts(context, list);
        } catch (RuntimeException e) {
            Log.w(TAG, "shortcut update failed", e);
        }
        boolean requested = ShortcutManagerCompat.requestPinShortcut(context, info, null);
        Log.i(TAG, "shortcut " + pkg + "@" + userId + " requested=" + requested);
    }

    /** Removes the shortcut createShortcut made: disabled on API 25+, the legacy uninstall broadcast before API 26. */
    public void removeShortcut(int userId, String pkg, Intent splash, OnEmitShortcutListener listener) {
        Context context = getContext();
        try {
            ShortcutManagerCompat.disableShortcuts(context,
                    Collections.singletonList(pkg + "@" + userId), null);
        } catch (RuntimeException e) {
            Log.w(TAG, "shortcut disable failed", e);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            String name;
            try {
                name = String.valueOf(pm.getApplicationInfo(pkg, 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            Intent remove = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            remove.putExtra(Intent.EXTRA_SHORTCUT_NAME, listener != null ? listener.getName(name) : name);
            remove.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent(context, userId, pkg, splash));
            context.sendBroadcast(remove);
        }
    }

    /** Stops the clone's background processes; userId -1 means all users. */
    public void killApp(String pkg, int userId) {
        if (userId == -1 ? !isAppInstalled(pkg) : !isAppInstalledAsUser(userId, pkg)) {
            return;
        }
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        try {
            am.killBackgroundProcesses(pkg);
        } catch (SecurityException e) {
            Log.w(TAG, "cannot stop " + pkg, e);
        }
    }

    /** Virtual-process init: re-reads the registry the main process wrote. */
    public synchronized void initVirtualProcess() {
        if (hostContext != null) {
            load();
        }
    }

    /** Applies a speed-mode change: running clones are stopped so they start again under the new mode. */
    public void applySpeedMode() {
        List<String> pkgs;
        synchronized (this) {
            pkgs = new ArrayList<>(registry.keySet());
        }
        for (String pkg : pkgs) {
            killApp(pkg, -1);
        }
    }

    /** True when the runtime is 64-bit and the clone's APK carries only 32-bit native libraries. */
    public boolean needs32BitPlugin(String pkg) {
        String path;
        synchronized (this) {
            Record r = registry.get(pkg);
            if (r == null) {
                return false;
            }
            path = r.apkPath;
        }
        if (!VirtualRuntime.is64bit()) {
            return false;
        }
        Set<String> abis = new HashSet<>();
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                int slash = name.indexOf('/', 4);
                if (name.startsWith("lib/") && slash > 4) {
                    abis.add(name.substring(4, slash));
                }
            }
        } catch (IOException e) {
            return false;
        }
        return !abis.isEmpty() && !abis.contains("arm64-v8a") && !abis.contains("x86_64");
    }

    private Context ctx() {
        if (hostContext == null) {
            throw new IllegalStateException("VirtualCore.startup was not called");
        }
        return hostContext;
    }

    private Intent packageIntent(String action, String pkg, int userId, int mode) {
        // Hierarchical form: the receiver reads the package as the URI's authority.
        Intent intent = new Intent(action, Uri.parse("package://" + pkg));
        intent.setPackage(ctx().getPackageName());
        intent.putExtra("user.id", userId);
        intent.putExtra("apk.install.mode", mode);
        return intent;
    }

    private Intent shortcutIntent(Context context, int userId, String pkg, Intent splash) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        launch.setPackage(pkg);
        Intent intent = new Intent(ACTION_SHORTCUT);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("_VA_|_user_id_", userId);
        intent.putExtra("_VA_|_uri_", launch.toUri(0));
        if (splash != null) {
            intent.putExtra("_VA_|_splash_", splash.toUri(0));
        }
        return intent;
    }

    private static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 192;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 192;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Copies the APK to the engine's folder; returns the copy's path, or null on failure. */
    private String copyApk(String pkg, String apkPath) {
        File dir = ctx().getDir("va_apps", Context.MODE_PRIVATE);
        File dst = new File(dir, pkg + ".apk");
        if (dst.getAbsolutePath().equals(new File(apkPath).getAbsolutePath())) {
            return apkPath;
        }
        File tmp = new File(dir, pkg + ".apk.tmp");
        try (InputStream in = new FileInputStream(apkPath); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "copy " + apkPath + " failed", e);
            tmp.delete();
            return null;
        }
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            return null;
        }
        return dst.getAbsolutePath();
    }

    private int versionOf(String pkg, String path) {
        PackageManager pm = ctx().getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
        if (pi == null) {
            try {
                pi = pm.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
        return pi.versionCode;
    }

    private void load() {
        registry.clear();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            try {
                JSONObject o = new JSONObject(String.valueOf(e.getValue()));
                Record r = new Record();
                r.apkPath = o.optString("apk", null);
                r.mode = o.optInt("mode");
                r.versionCode = o.optInt("ver");
                JSONArray users = o.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    r.users.add(users.getInt(i));
                }
                if (!r.users.isEmpty()) {
                    registry.put(e.getKey(), r);
                }
            } catch (JSONException ex) {
                Log.w(TAG, "bad registry entry " + e.getKey());
            }
        }
    }

    private void save(String pkg, Record r) {
        SharedPreferences.Editor editor = prefs().edit();
        if (r == null) {
            editor.remove(pkg);
        } else {
            try {
                JSONObject o = new JSONObject();
                o.put("apk", r.apkPath);
                o.put("mode", r.mode);
                o.put("ver", r.versionCode);
                o.put("users", new JSONArray(r.users));
                editor.putString(pkg, o.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        editor.apply();
    }

    private SharedPreferences prefs() {
        return ctx().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
