/*
 * Base list adapter over a list of items of type T. It stores the list, the row layout id and the
 * UI settings, and answers count, item and id by position, while subclasses build the row views.
 * The context and image fetcher come from AbstractBaseAdapter.
 */
package com.prisalor.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;

import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.model.UiSettings;

import java.util.List;

public abstract class AbstractAdapter<T> extends AbstractBaseAdapter {

    protected ImageFetcher imageFetcher;
    protected LayoutInflater inflater;
    protected int layoutItemResourceId;
    protected UiSettings settings;

    /**
     * Kept by reference, not copied, and a null list gives a count of zero.
     */
    private final List<T> mItems;

    public AbstractAdapter(Context context, List<T> items, int layoutItemResourceId, UiSettings settings) {
        super(context, layoutItemResourceId, settings);
        mItems = items;
        this.layoutItemResourceId = layoutItemResourceId;
        this.settings = settings;
        inflater = LayoutInflater.from(context);
        imageFetcher = mImageFetcher;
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
        // The id is the position itself, so an item's id changes when items before it are added or
        // removed.
        return position;
    }
}
