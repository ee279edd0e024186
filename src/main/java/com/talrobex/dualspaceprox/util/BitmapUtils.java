package com.talrobex.dualspaceprox.util;

import android.graphics.Bitmap;

/**
 * Shrinks large bitmaps (launcher icons) below 1 MiB.
 */
public final class BitmapUtils {

    public static final int MAX_BYTES = 1024 * 1024;

    private BitmapUtils() {
    }

    /** Halves the size until the pixels take less than 1 MiB; a smaller bitmap is returned as is. */
    public static Bitmap compress(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerPixel = Math.max(1, bitmap.getByteCount() / Math.max(1, w * h));
        while ((long) w * h * bytesPerPixel >= MAX_BYTES && w > 1 && h > 1) {
            w /= 2;
            h /= 2;
        }
        if (w == bitmap.getWidth()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
