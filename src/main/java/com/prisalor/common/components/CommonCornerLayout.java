/*
 * Gives a host view rounded corners. After the view draws itself normally, a mask bitmap is drawn
 * over the canvas with CLEAR mode, erasing the pixels outside a rounded rectangle so the corners
 * turn transparent. The mask is cached and rebuilt only when the canvas size changes or the radius
 * is set.
 */
package com.prisalor.common.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class CommonCornerLayout {

    /**
     * Default radius in pixels, also used by the layouts as the fallback for the XML attribute.
     */
    static final int CORNER_RADIUS = 40;

    private Bitmap offscreenBitmap;
    private Bitmap maskBitmap;

    private Paint paint;
    private Paint maskPaint;
    private float cornerRadius;
    private int mWidth;
    private int mHeight;

    CommonCornerLayout() {
        this(CORNER_RADIUS);
    }

    CommonCornerLayout(int radius) {
        cornerRadius = radius;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        // Zeroing the cached width forces the next draw to rebuild the mask with the new radius.
        mWidth = 0;
    }

    public void draw(CommonCornerLayoutInterface view, Canvas canvas) {
        // On a zero-size canvas nothing is drawn, not even the view; creating a zero-size bitmap
        // would throw.
        if (canvas.getWidth() == 0 || canvas.getHeight() == 0) {
            return;
        }

        view.superDraw(canvas);

        if (mWidth != canvas.getWidth() || mHeight != canvas.getHeight()) {
            mWidth = canvas.getWidth();
            mHeight = canvas.getHeight();

            if (maskBitmap != null) {
                maskBitmap.recycle();
            }

            maskBitmap = createMask(mWidth, mHeight);
        }

        canvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
    }

    /**
     * Creates a mask for the corners of the View
     */
    private Bitmap createMask(int width, int height) {
        // The ALPHA_8 mask is made fully opaque, then the rounded rectangle is cleared, leaving
        // opacity only in the four corners. Drawing it with CLEAR in draw erases exactly those
        // corners.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        // Draw background
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);

        canvas.drawRect(0, 0, width, height, paint);

        // Clear mask
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);

        return mask;
    }
}
