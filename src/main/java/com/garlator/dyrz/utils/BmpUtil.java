/*
 * Bitmap helpers: one applies a matrix, such as a rotation, to a whole bitmap; the other encodes
 * it as JPEG at quality 90 in base64.
 */
package com.garlator.dyrz.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BmpUtil {
    /** The bitmap transformed by the matrix. */
    public static Bitmap getBitmap(Bitmap bitmap, Matrix matrix, boolean filter) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter);
    }

    /** The bitmap as base64 JPEG text. */
    public static String bmpToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the text on one line, unlike Base64.DEFAULT.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
