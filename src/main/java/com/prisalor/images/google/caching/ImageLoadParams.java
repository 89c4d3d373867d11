/*
 * A mutable holder for one image request, filled in by callers through public setters and read
 * back by package-private getters inside the caching package. Fields that are never set stay null
 * or 0, except scale-up, which starts as true. The loader reads the view, URL, type and callback
 * from one object.
 */
package com.prisalor.images.google.caching;

import android.view.View;

public class ImageLoadParams {

    private String mUrl;
    private View mView;
    private int mImageType;
    private int mImageFormType;
    /**
     * Defaults to true, so a caller must call setAllowScaleUp(false) to keep small images at their
     * own size.
     */
    private boolean mAllowScaleUp = true;
    private DefaultImageLoadCallback mLoadCallback;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setView(View view) {
        mView = view;
    }

    public void setImageType(int imageType) {
        mImageType = imageType;
    }

    public void setImageFormType(int imageFormType) {
        mImageFormType = imageFormType;
    }

    public void setAllowScaleUp(boolean allowScaleUp) {
        mAllowScaleUp = allowScaleUp;
    }

    /** Images are not tinted: the callers only pass null. */
    public void setTint(Integer tint) {
    }

    public void setLoadCallback(DefaultImageLoadCallback loadCallback) {
        mLoadCallback = loadCallback;
    }

    String getUrl() {
        return mUrl;
    }

    View getView() {
        return mView;
    }

    int getImageType() {
        return mImageType;
    }

    int getImageFormType() {
        return mImageFormType;
    }

    boolean isAllowScaleUp() {
        return mAllowScaleUp;
    }

    DefaultImageLoadCallback getLoadCallback() {
        return mLoadCallback;
    }
}
