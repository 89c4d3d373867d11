/*
 * FrameLayout that wraps a centre-cropped ImageView. It asks the app's image fetcher to load a URL
 * and accepts the finished bitmap through setImageBitmap, with an optional fade-in.
 */
package com.prisalor.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prisalor.app.AppCore;
import com.prisalor.images.google.caching.ImageLoadParams;

public class LoaderImageView extends FrameLayout {

    private static final int FADE_DURATION = 200;

    private final ImageView mImageView;

    public LoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setImageDrawable(String url, ImageLoadParams params) {
        // Clears the previous image so it does not stay visible while the new one loads.
        mImageView.setImageDrawable(null);
        // The caller's params object is modified in place with this URL and view.
        params.setUrl(url);
        // The fetcher gets this wrapper view, not the inner ImageView.
        params.setView(this);
        AppCore.getInstance().getImageFetcherAccessor().getImageFetcher().loadImage(params);
    }

    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        mImageView.setImageBitmap(bitmap);
        // The 200 ms fade runs only when animate is set and there is a bitmap to show.
        if (animate && bitmap != null) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_DURATION);
            mImageView.startAnimation(fadeIn);
        }
    }
}
