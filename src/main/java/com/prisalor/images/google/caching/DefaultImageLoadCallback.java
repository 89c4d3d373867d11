/*
 * Puts a loaded bitmap into a view according to its type: as ImageView content, through
 * LoaderImageView with its extra flag, or as the background of any other view.
 */
package com.prisalor.images.google.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.prisalor.widgets.LoaderImageView;

public class DefaultImageLoadCallback {

    private final Context mContext;

    public DefaultImageLoadCallback(Context context) {
        mContext = context;
    }

    public void onImageLoaded(String url, Bitmap bitmap, View view) {
        // Order matters for a view that matches more than one type: ImageView is checked first.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else if (view instanceof LoaderImageView) {
            ((LoaderImageView) view).setImageBitmap(bitmap, true);
        } else if (view != null) {
            // Null views are ignored.
            view.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
        }
    }
}
