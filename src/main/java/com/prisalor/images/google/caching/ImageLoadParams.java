package com.prisalor.images.google.caching;

import android.view.View;

public class ImageLoadParams {

    private String mUrl;
    private View mView;
    private int mImageType;
    private int mImageFormType;
    private boolean mAllowScaleUp = true;
    private Integer mTint;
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

    public void setTint(Integer tint) {
        mTint = tint;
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

    Integer getTint() {
        return mTint;
    }

    DefaultImageLoadCallback getLoadCallback() {
        return mLoadCallback;
    }
}
