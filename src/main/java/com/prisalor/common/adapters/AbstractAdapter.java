package com.prisalor.common.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.CommonUtils;

import java.util.List;

public abstract class AbstractAdapter<T> extends BaseAdapter {

    protected ImageFetcher imageFetcher;
    protected LayoutInflater inflater;
    protected int layoutItemResourceId;
    protected UiSettings settings;

    private final Context mContext;
    private final List<T> mItems;

    public AbstractAdapter(Context context, List<T> items, int layoutItemResourceId, UiSettings settings) {
        mContext = context;
        mItems = items;
        this.layoutItemResourceId = layoutItemResourceId;
        this.settings = settings;
        inflater = LayoutInflater.from(context);
        imageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected StateListDrawable getListItemDrawable(int color) {
        return CommonUtils.getListItemDrawable(settings, color);
    }

    protected void setTextColorToView(int color, TextView... views) {
        for (TextView view : views) {
            view.setTextColor(color);
        }
    }
}
