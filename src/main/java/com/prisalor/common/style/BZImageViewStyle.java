/*
 * Tints image views with one color through a shared instance that holds no state.
 */
package com.prisalor.common.style;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

public class BZImageViewStyle {

    private static final BZImageViewStyle INSTANCE = new BZImageViewStyle();

    public static BZImageViewStyle getInstance(Context context) {
        return INSTANCE;
    }

    public void apply(int color, ImageView... views) {
        for (ImageView view : views) {
            if (view != null) {
                // SRC_IN keeps each pixel's alpha and replaces its color, so an icon keeps its
                // shape and its fill becomes the given color; null entries are skipped.
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
