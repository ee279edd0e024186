package com.talrobex.dualspaceprox.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrobex.framework.utils.ContextHolder;

import java.io.File;

/**
 * Promo images the ad network downloaded, one file per key in the cache folder "ad_images".
 */
public final class AdImageCache {
    private AdImageCache() {
    }

    public static File getFile(String key) {
        return new File(new File(ContextHolder.getContext().getCacheDir(), "ad_images"), key);
    }

    /** The image stored under key, or null when it was never downloaded. */
    public static Bitmap getBitmap(String key) {
        File f = getFile(key);
        return f.isFile() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }
}
