/*
 * Base for list adapters. The constructor stores the context, row layout id and UI settings,
 * builds a localized inflater and takes the app's shared image fetcher once, so subclasses can use
 * them when building rows. Helpers give a list-item background drawable built from the stored
 * settings and apply one text colour to several views.
 */
package com.prisalor.common.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.CommonUtils;

public abstract  class AbstractBaseAdapter extends BaseAdapter {
    protected Context mContext;
    protected BZLayoutInflater mInflater;
    protected int mLayoutItemResourceId;
    protected UiSettings mUiSettings;
    protected ImageFetcher mImageFetcher;

    public AbstractBaseAdapter(Context context, int layoutItemResourceId, UiSettings settings) {
        mContext = context;
        mLayoutItemResourceId = layoutItemResourceId;
        mUiSettings = settings;
        mInflater = new BZLayoutInflater(mContext);
        mImageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
    }

    protected StateListDrawable getListItemDrawable(int aColor) {
        return CommonUtils.getListItemDrawable(mUiSettings, aColor);
    }

    /**
     * Varargs accepts any number of views. A null array or an empty call changes nothing, but a
     * null element inside the array throws on setTextColor.
     */
    protected void setTextColorToView(int aTxtColor, TextView... aViews) {
        if (aViews != null && aViews.length > 0) {
            for (int i = 0; i < aViews.length; i++) {
                aViews[i].setTextColor(aTxtColor);
            }
        }
    }

}
