/*
 * Shows a gallery as rows of up to three thumbnails in a list, with an optional "load more" row at
 * the bottom. The row count is derived from the item count and mColumnCount, and row positions map
 * to item indices by multiplying by the column count. Rows that still reach an item use the
 * three-image layout; a row past the last item uses the load-more layout. Row views are reused
 * through a ViewHolder kept in the view's tag, and each image view is tagged with its item index
 * for the shared click listener.
 */
package com.prisalor.fan_wall;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prisalor.api.network.UrlWrapper;
import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.gallery.GalleryData;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.StringUtils;
import com.prisalor.widgets.LoaderImageView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * One adapter row covers mColumnCount consecutive items, so positions here are row numbers, not
 * item indices.
 */
public class FanWallV2ImageAdapter extends AbstractAdapter<GalleryData.Item> {
    /**
     * When true, one extra row is added after the last image row to hold the load-more button.
     */
    private boolean mHasMore = false;
    /**
     * Must match the number of image views ViewHolder collects; its constructor asserts this.
     */
    private int mColumnCount = 3;
    private View.OnClickListener mLoadMoreListener;
    private View.OnClickListener mItemClickListener;
    /**
     * The same list reference given to the superclass; counting and binding read it directly, so
     * changes to it appear on the next getCount or getView.
     */
    private List<GalleryData.Item> mItems;

    public FanWallV2ImageAdapter(
            Context context, List<GalleryData.Item> items, UiSettings settings,
            boolean mHasMore, View.OnClickListener mLoadMoreListener,
            View.OnClickListener itemClickListener
    ) {
        super(context, items, R.layout.fan_wall_v2_gallery_item, settings);
        this.mHasMore = mHasMore;
        this.mLoadMoreListener = mLoadMoreListener;
        this.mItemClickListener = itemClickListener;

        this.mItems = items;
    }

    /**
     * Only updates the flag; the list does not redraw until the caller notifies the adapter.
     */
    public void setHasMore(boolean mHasMore) {
        this.mHasMore = mHasMore;
    }

    @Override
    public int getCount() {
        // Rounds up so a partly filled last row still counts; for example 7 items over 3 columns
        // gives ceil(2.33) = 3 rows, and 4 when mHasMore is set.
        int count = (int)Math.ceil((float) mItems.size() / mColumnCount);
        return mHasMore ? count + 1 : count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A row is an image row if its first index exists; with 7 items, row 2 starts at 6 < 7
        // (type 0) while row 3 starts at 9 (type 1, load more).
        return position * mColumnCount < mItems.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (getItemViewType(position) == 0) ?
                getItemView(position, convertView, parent) :
                getLoadMoreView(convertView, parent);
    }

    private View getLoadMoreView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fan_wall_v2_item_loadmore, null);
            Button loadMoreButton = convertView.findViewById(R.id.load_more_button);

            // Margins and button style are applied only when the view is first inflated; a reused
            // view already has them.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)loadMoreButton.getLayoutParams();
            int padding = (int) getContext().getResources().getDimension(R.dimen.common_padding_small2);
            lp.setMargins(padding, 0, padding, 0);
            BZButtonStyle.getInstance(getContext()).apply(settings, loadMoreButton);
        }

        // Looked up again on every call so a recycled view also gets the current load-more
        // listener.
        Button loadMoreButton = convertView.findViewById(R.id.load_more_button);
        loadMoreButton.setOnClickListener(mLoadMoreListener);

        return convertView;
    }

    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutItemResourceId, null);
            // The ViewHolder constructor stores itself in the view's tag, which the else branch
            // reads back on reuse.
            holder = new ViewHolder((ViewGroup)convertView, mItemClickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Item index of the row's first cell; row 2 covers items 6, 7 and 8.
        int baseIndex = position * mColumnCount;

        for (int i = 0; i < mColumnCount; i++) {
            int index = baseIndex + i;

            LoaderImageView imageView = holder.imageViews.get(i);
            // The click listener can read the item index from this tag.
            imageView.setTag(index);

            if (index < mItems.size()) {
                imageView.setVisibility(View.VISIBLE);

                GalleryData.Item item = mItems.get(index);

                // A null item leaves the cell visible and keeps whatever image it showed before.
                if (item != null) {
                    String url;
                    // URL priority: the thumbnail URL if present, else a URL built from the id and
                    // extension when there is no full URL, else the full URL with a width query of
                    // 100.
                    if (StringUtils.isNotEmpty(item.getThumbUrl())) {
                        url = item.getThumbUrl();
                    } else if (StringUtils.isEmpty(item.getFullUrl())) {
                        String urlFormat = UrlWrapper.getInstance().getGalleryThumbplayUrlFormat();
                        url = String.format(urlFormat, item.getId(), item.getExt());
                    } else {
                        url = item.getFullUrl();
                        final int width = 100;
                        url += "?width=" + width;
                    }

                    ImageLoadParams params = new ImageLoadParams();
                    params.setView(imageView);
                    params.setTint(null);
                    params.setUrl(url);
                    params.setImageType(1);
                    imageView.setImageDrawable(url, params);
                }
            } else {
                // Cells past the end of the list are hidden in the last partial row; with 7 items,
                // cells 7 and 8 of row 2 are hidden.
                imageView.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * Holds the three image views of one row in column order, so index i in the list is column i.
     */
    private class ViewHolder {
        public ArrayList<LoaderImageView> imageViews = new ArrayList<>();

        public ViewHolder(ViewGroup itemView, View.OnClickListener itemClickListener) {
            LoaderImageView firstImageView = itemView.findViewById(R.id.image_view1);
            firstImageView.setOnClickListener(itemClickListener);
            imageViews.add(firstImageView);

            LoaderImageView secondImageView = itemView.findViewById(R.id.image_view2);
            secondImageView.setOnClickListener(itemClickListener);
            imageViews.add(secondImageView);

            LoaderImageView thirdImageView = itemView.findViewById(R.id.image_view3);
            thirdImageView.setOnClickListener(itemClickListener);
            imageViews.add(thirdImageView);

            itemView.setTag(this);

            // Fails if mColumnCount is changed without changing the three views collected above.
            Assert.assertTrue(imageViews.size() == mColumnCount);
        }

    }
}
