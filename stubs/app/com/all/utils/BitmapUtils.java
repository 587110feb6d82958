// Replacement for a helper library no registry serves, written from its callers: bitmap helpers
// (solid swatches, view snapshots, padding, scaling, decoding) and the image pick/crop intents.
package com.all.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class BitmapUtils {

    public static Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** What the view shows now, at its laid-out size. */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap with a transparent border of px pixels on every side. */
    public static Bitmap padBitmap(Bitmap bitmap, int px) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + 2 * px, bitmap.getHeight() + 2 * px,
                Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, px, px, null);
        return out;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.round(height), true);
    }

    public static int toOpaqueColor(int color) {
        return color | 0xFF000000;
    }

    /** A drawable resource as a bitmap; drawables that are not images are drawn at their own size. */
    public static Bitmap decodeBitmap(Context context, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) return bitmap;
        Drawable d = ContextCompat.getDrawable(context, resId);
        if (d == null) return null;
        bitmap = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lets the user pick a picture from the gallery, cropped and written to output. */
    public static Intent createPickImageIntent(Uri output) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        putCropExtras(intent, output);
        return intent;
    }

    /** Asks the system crop screen to crop input and write the result to output. */
    public static Intent createCropIntent(Uri input, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(input, "image/*");
        putCropExtras(intent, output);
        return intent;
    }

    private static void putCropExtras(Intent intent, Uri output) {
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
    }
}
