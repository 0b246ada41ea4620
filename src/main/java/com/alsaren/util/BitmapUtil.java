/*
 * Image helpers: render a Drawable into an ARGB bitmap, encode a bitmap as PNG bytes, and choose a
 * compression format from a file extension.
 */
package com.alsaren.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is clamped to at least 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static byte[] convertBitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap.CompressFormat getCompressFormat(String extension) {
        String ext = extension.toLowerCase();
        if (ext.equals("png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (ext.equals("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        // Every other extension maps to JPEG, including "jpg", "jpeg" and unknown ones. Mixed case
        // such as "PNG" still matches because of the lowercasing.
        return Bitmap.CompressFormat.JPEG;
    }
}
