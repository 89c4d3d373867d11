/*
 * Drawing, image and hashing helpers. The two photo paths decode twice: a bounds-only pass fills
 * outWidth and outHeight, and getSampleSize turns them into a power-of-two reduction for the real
 * decode. The drawable helpers build pressed and normal state lists or recolour drawables.
 */
package com.prisalor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.prisalor.model.UiSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    /**
     * The target size for the longest side when choosing a sample size.
     */
    private static final int MAX_PHOTO_SIZE = 1024;
    /**
     * Black at alpha 0x33 = 51 of 255, about 20%.
     */
    private static final int PRESSED_OVERLAY_COLOR = 0x33000000;

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters.
     */
    public static String getMD5Hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF stops negative bytes from sign-extending, so byte -1 prints as
                // "ff".
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The pressed state uses the button colour at 0.3 alpha, and round(0.3f * 255) = 77 gives an
     * alpha byte of 0x4D.
     */
    public static StateListDrawable getListItemDrawable(UiSettings settings, int color) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(ColorUtils.getTransparentColor(settings.getButtonBgColor(), 0.3f)));
        // The empty state set matches every state, and a StateListDrawable uses the first match,
        // so this entry must come after the pressed one.
        drawable.addState(new int[0], new ColorDrawable(color));
        return drawable;
    }

    public static Drawable getListItemNormalDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PRESSED_OVERLAY_COLOR));
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    public static Drawable overrideImageColor(int color, Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Calling mutate first means the colour filter does not spread to other drawables that
        // share this drawable's constant state.
        Drawable mutated = drawable.mutate();
        // SRC_IN keeps the drawable's own alpha shape and replaces its colour.
        mutated.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return mutated;
    }

    public static void setColorWithoutMutation(int color, Drawable drawable) {
        // Changes the given drawable in place without calling mutate, so other drawables that
        // share its state may change as well.
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
            // Changing the paint colour does not redraw by itself, so the drawable is invalidated
            // here.
            drawable.invalidateSelf();
        } else if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static Bitmap getScaledPhoto(Context context, Uri uri, Intent data) {
        // A URI in the result intent is preferred; otherwise the given uri is used.
        Uri source = data != null && data.getData() != null ? data.getData() : uri;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass only fills outWidth and outHeight and returns no bitmap.
            decode(context, source, options);
            options.inSampleSize = getSampleSize(options);
            options.inJustDecodeBounds = false;
            bitmap = decode(context, source, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If decoding failed, falls back to a Bitmap in the "data" extra of the result intent.
        if (bitmap == null && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.get("data") instanceof Bitmap) {
                bitmap = (Bitmap) extras.get("data");
            }
        }
        return bitmap;
    }

    public static String getPath(Uri uri, Activity activity) {
        if (uri == null) {
            return null;
        }
        // A file URI already holds the path; other URIs are looked up through the content
        // resolver's DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex returns -1 when the column is missing, and an empty cursor fails
            // moveToFirst; both lead to null.
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public static byte[] convertImageToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    public static byte[] convertFileToBytesAfterCompress(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = getSampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Returns null when the file could not be decoded.
        return bitmap != null ? convertImageToBytes(bitmap) : null;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null, and this makes both decode passes return null.
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    private static int getSampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        // Doubles while half the longest side is still at least 1024. A 4000 px side gives 2000 >=
        // 1024, so 2, then 1000 < 1024 stops, decoding at 2000 px. A 1500 px side stays at 1.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_PHOTO_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
