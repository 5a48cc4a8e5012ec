package com.garlator.dyrz.utils;

import android.graphics.Bitmap;

public class MiniBitmap {
    /** The bitmap scaled to this width, keeping its aspect ratio. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
