/*
 * getBackgroundURL prefers the value set through setBackgroundURL and otherwise reads the
 * "BG_URL_EXTRA" string from the host activity's intent. loadBackground asks the app's shared
 * image fetcher for the image and passes the result to onBackgroundLoaded, which subclasses may
 * override.
 */
package com.prisalor.common.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;

import com.prisalor.app.AppCore;
import com.prisalor.images.google.caching.DefaultImageLoadCallback;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;

/**
 * A screen drawn over a background image: the one set by the data, else the one the intent passes on.
 */
public class CommonBackgroundFragment extends Fragment {
    private String mBackgroundUrl;
    /**
     * The last path requested, recorded before the load ends. A repeat request for the same path
     * is therefore skipped, whether the load is still running or has failed.
     */
    private String mLoadedBackgroundUrl;

    public void setBackgroundURL(String url) {
        mBackgroundUrl = url;
    }

    public String getBackgroundURL() {
        if (StringUtils.isNotEmpty(mBackgroundUrl)) {
            return mBackgroundUrl;
        }
        // Needs an attached activity, because getActivity() is null once the fragment is detached.
        return getActivity().getIntent().getStringExtra("BG_URL_EXTRA");
    }

    public boolean hasBackground() {
        return StringUtils.isNotEmpty(getBackgroundURL());
    }

    public View getBackgroundView() {
        return getActivity().findViewById(R.id.fw_background);
    }

    protected void loadBackground(String path) {
        if (StringUtils.isEmpty(path) || path.equals(mLoadedBackgroundUrl)) {
            return;
        }
        mLoadedBackgroundUrl = path;
        ImageLoadParams params = new ImageLoadParams();
        params.setUrl(path);
        params.setLoadCallback(new DefaultImageLoadCallback(getActivity()) {
            @Override
            public void onImageLoaded(String url, Bitmap bitmap, View view) {
                // The image arrives later, so the result is dropped if the fragment has been
                // removed in the meantime.
                if (isAdded()) {
                    onBackgroundLoaded(url, bitmap);
                }
            }
        });
        AppCore.getInstance().getImageFetcherAccessor().getImageFetcher().loadImage(params);
    }

    public void onBackgroundLoaded(String url, Bitmap bitmap) {
        new DefaultImageLoadCallback(getActivity()).onImageLoaded(url, bitmap, getBackgroundView());
    }
}
