package com.talrobex.dualspaceprox.pkgmgr;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.log.Logger;

/**
 * Background bitmaps of the app's windows: the system wallpaper where it can be read (it needs
 * storage access on recent Android versions), else a gradient made in code. The home screen's
 * background also serves as the snapshot behind the ad host screen.
 */
public class AppSnapshotManager {
    private static final String TAG = "AppSnapshotManager";
    private static final int DEFAULT_WIDTH = 360;
    private static final int DEFAULT_HEIGHT = 640;
    private static AppSnapshotManager instance;

    /** The system wallpaper was read. */
    public volatile boolean wallpaperReady;
    /** {@link #getSnapshot()} has a bitmap (set once {@link #preload()} ran). */
    public volatile boolean snapshotEnabled;

    private volatile Bitmap wallpaper;
    private volatile boolean wallpaperTried;
    private Bitmap defaultWallpaper;

    public static synchronized AppSnapshotManager getInstance() {
        if (instance == null) {
            instance = new AppSnapshotManager();
        }
        return instance;
    }

    private AppSnapshotManager() {
    }

    /** Reads the wallpaper in the background at app start. */
    public void preload() {
        loadPendingWallpaper();
        snapshotEnabled = true;
    }

    /** The system wallpaper, or null when it was not (or could not be) read. */
    public Bitmap getWallpaper() {
        return wallpaper;
    }

    public Bitmap getWallpaperBitmap() {
        return getWallpaper();
    }

    /** The wallpaper has not been tried yet (preload has not run). */
    public boolean hasPendingWallpaper() {
        return !wallpaperTried;
    }

    /** Reads the system wallpaper now, once. */
    public synchronized void loadPendingWallpaper() {
        if (wallpaperTried) {
            return;
        }
        wallpaperTried = true;
        Context context = ContextHolder.getContext();
        try {
            Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
            Bitmap bitmap = toBitmap(drawable);
            if (bitmap != null) {
                wallpaper = bitmap;
                wallpaperReady = true;
            }
        } catch (Throwable t) {
            // No storage access or no wallpaper service: the default is used.
            Logger.w(TAG, "wallpaper not readable: " + t);
        }
    }

    public Bitmap getPendingWallpaper() {
        return wallpaper;
    }

    /** A vertical blue gradient, made once. */
    public synchronized Bitmap getDefaultWallpaper() {
        if (defaultWallpaper == null) {
            Bitmap bitmap = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setShader(new LinearGradient(0, 0, 0, DEFAULT_HEIGHT,
                    0xFF1E3C72, 0xFF2A5298, Shader.TileMode.CLAMP));
            new Canvas(bitmap).drawRect(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT, paint);
            defaultWallpaper = bitmap;
        }
        return defaultWallpaper;
    }

    /** The home screen's background: the wallpaper, else the default. */
    public Bitmap getSnapshot() {
        Bitmap bitmap = wallpaper;
        return bitmap != null ? bitmap : getDefaultWallpaper();
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_WIDTH;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
