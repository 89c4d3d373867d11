/*
 * Feeds a RecyclerView with fan-wall comments laid out as an optional header for a parent comment,
 * then one row per comment, then an optional load-more button. getItemViewType maps each adapter
 * position to one of three view types, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it, shifting comment indexes down by one when the header is present.
 * getItemCount adds one slot for the header and one for the button. The nested holders read the
 * adapter's context, settings and load-more listener in their constructors, so those are fixed
 * before any holder is created.
 */
package com.prisalor.fan_wall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.adapters.RecyclerViewAdapter;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.gallery.GalleryData;
import com.prisalor.gallery.GalleryManager;
import com.prisalor.gallery.GalleryPreviewActivity;
import com.prisalor.images.google.caching.DefaultImageLoadCallback;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.CommonUtils;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.widgets.LoaderImageView;

import java.util.ArrayList;
import java.util.List;

public class FanWallRVAdapter extends RecyclerViewAdapter {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOAD_MORE = 1;
    private static final int VIEW_TYPE_HEADER = 2;

    private Context mContext;
    private UiSettings mSettings;
    private List<CommentEntity> mItems;
    /**
     * When non-null, takes position 0 as the header and shifts every comment row down by one.
     */
    private CommentEntity mParentItem;
    /**
     * Controls only the visibility of each row's replies button.
     */
    private boolean mShowReply;
    /**
     * Set only in the constructor within this class, so the button row is either present for the
     * adapter's whole life or never.
     */
    private boolean mHasMore;
    private View.OnClickListener mLoadMoreListener;

    public FanWallRVAdapter(Context context, CommentEntity parentItem, List<CommentEntity> items, UiSettings settings, boolean showReply, boolean hasMore, View.OnClickListener loadMoreListener) {
        mContext = context;
        mParentItem = parentItem;
        mItems = items;
        mSettings = settings;
        mShowReply = showReply;
        mHasMore = hasMore;
        mLoadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with a parent, 5 comments and mHasMore true: position 0 is the header, 1 to 5
        // are comments, and 6 equals 5 plus 1 so it is the load-more row. Without a parent the
        // button sits at mItems.size().
        return mParentItem != null && position == 0 ? VIEW_TYPE_HEADER : (mHasMore && position == mItems.size() + (mParentItem != null ? 1 : 0)) ? VIEW_TYPE_LOAD_MORE : VIEW_TYPE_ITEM;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Every value getItemViewType returns has a case here; any other viewType would leave the
        // holder null.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                viewHolder = new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.fan_wall_item_layout, parent, false));
                break;
            case VIEW_TYPE_LOAD_MORE:
                viewHolder = new LoadMoreViewHolder(LayoutInflater.from(mContext).inflate(R.layout.fan_wall_v2_item_loadmore, parent, false));
                break;
            case VIEW_TYPE_HEADER:
                viewHolder = new HeaderViewHolder(LayoutInflater.from(mContext).inflate(R.layout.fan_wall_header_layout, parent, false));
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Switches on the holder's own type, which RecyclerView recorded from getItemViewType when
        // the holder was created.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM:
                // With the header present, position 1 maps to index 0; with no header the position
                // is the index.
                CommentEntity commentEntity = mItems.get(mParentItem != null ? position - 1 : position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                final String comment = commentEntity.getComment();
                itemViewHolder.commentTextView.setText(comment);

                itemViewHolder.nameTextView.setText(commentEntity.getTitle());
                itemViewHolder.timeAgoTextView.setText(DateUtils.getStringInterval(mContext, commentEntity.getDate()));
                // Reset before loading because the callback draws the picture as the background,
                // and a recycled holder would otherwise show the previous comment's image.
                itemViewHolder.itemImageView.setBackgroundDrawable(null);

                if (StringUtils.isNotEmpty(commentEntity.getImageUrl())) {
                    itemViewHolder.itemImageView.setTag(commentEntity);

                    ImageLoadParams param = new ImageLoadParams();
                    param.setUrl(commentEntity.getImageUrl());
                    param.setView(itemViewHolder.itemImageView);
                    param.setImageFormType(1);
                    param.setImageType(1);
                    param.setLoadCallback(new DefaultImageLoadCallback(mContext) {
                        @Override
                        public void onImageLoaded(String url, Bitmap bitmap, View view) {
                            if (null != bitmap && !bitmap.isRecycled()) {
                                // Only a live bitmap is used; a null or recycled one leaves the
                                // background cleared.
                                view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                            }
                        }
                    });

                    itemViewHolder.itemImageView.setImageDrawable(commentEntity.getImageUrl(), param);
                } else {
                    itemViewHolder.itemImageView.setImageBitmap(null, false);
                }

                itemViewHolder.uploadedImageView.setBackgroundDrawable(null);
                if (StringUtils.isNotEmpty(commentEntity.getUploadImageUrl())) {
                    itemViewHolder.uploadedImageView.setVisibility(View.VISIBLE);
                    ImageLoadParams params = new ImageLoadParams();
                    params.setView(itemViewHolder.uploadedImageView);
                    params.setTint(null);
                    params.setUrl(commentEntity.getUploadImageUrl());
                    params.setImageFormType(2);
                    params.setImageType(1);

                    itemViewHolder.uploadedImageView.setImageDrawable(commentEntity.getUploadImageUrl(), params);
                } else {
                    itemViewHolder.uploadedImageView.setVisibility(View.GONE);
                }

                itemViewHolder.repliesButton.setVisibility(mShowReply ? View.VISIBLE : View.GONE);
                // A positive count shows the number, a space and the replies string; zero or less
                // shows the reply label.
                if (commentEntity.getReplies() > 0) {
                    itemViewHolder.repliesButton.setText(String.format("%d %s", commentEntity.getReplies(), mContext.getString(R.string.replies)));
                } else {
                    itemViewHolder.repliesButton.setText(R.string.reply);
                }

                // The row background comes from the UI settings with a transparent base colour,
                // set on every bind.
                itemViewHolder.itemView.setBackground(CommonUtils.getListItemDrawable(mSettings, Color.TRANSPARENT));
                break;
            case VIEW_TYPE_HEADER:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.nameTextView.setText(mParentItem.getTitle());
                headerViewHolder.commentTextView.setText(mParentItem.getComment());
                headerViewHolder.timeAgoTextView.setText(DateUtils.getStringInterval(mContext, mParentItem.getDate()));

                // The header icon is loaded straight through the shared ImageFetcher with no load
                // callback, unlike comment rows, which go through LoaderImageView.
                ImageLoadParams params = new ImageLoadParams();
                params.setView(headerViewHolder.iconImageView);
                params.setUrl(mParentItem.getImageUrl());
                params.setImageFormType(1);
                params.setImageType(1);

                final ImageFetcher imageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
                imageFetcher.loadImage(params);

                final String uploadImageUrl = mParentItem.getUploadImageUrl();
                // Without an uploaded picture the header's upload view is hidden and no new click
                // handler is set.
                if (StringUtils.isNotEmpty(uploadImageUrl)) {

                    imageFetcher.loadImage(uploadImageUrl, headerViewHolder.uploadImageView);
                    headerViewHolder.uploadImageView.setVisibility(View.VISIBLE);
                    // The URL is captured at bind time, while the caption is read from mParentItem
                    // when the click happens.
                    headerViewHolder.uploadImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GalleryData.Item item = new GalleryData.Item();
                            item.setFullUrl(uploadImageUrl);
                            item.setInfo(mParentItem.getComment());

                            final List<GalleryData.Item> list = new ArrayList<>();
                            list.add(item);
                            // A one-item list is registered with the GalleryManager singleton
                            // before the preview activity starts, and the same item also travels
                            // as an intent extra.
                            GalleryManager.getInstance().setGalleryItems(list);

                            final Intent intent = new Intent(mContext, GalleryPreviewActivity.class);
                            intent.putExtra("TAB_FRAGMENT", "GALLERY_PREVIEW_FRAGMENT");
                            intent.putExtra("gallery_preview_extra", item);
                            mContext.startActivity(intent);
                        }
                    });
                } else {
                    headerViewHolder.uploadImageView.setVisibility(View.GONE);
                }
                break;
        }

    }

    @Override
    public int getItemCount() {
        // Example: 5 comments plus a parent plus mHasMore gives 7; with neither it is 5, and an
        // empty list with no parent and no more gives 0.
        int itemCount = mItems.size();

        if (mParentItem != null) {
            itemCount++;
        }

        if (mHasMore) {
            itemCount++;
        }

        return itemCount;
    }

    // Header
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView commentTextView;
        TextView timeAgoTextView;
        ImageView iconImageView;
        ImageView uploadImageView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            this.nameTextView = itemView.findViewById(R.id.fan_wall_name);
            this.commentTextView = itemView.findViewById(R.id.fan_wall_comment);
            this.timeAgoTextView = itemView.findViewById(R.id.fan_wall_time_ago);
            this.iconImageView = itemView.findViewById(R.id.fan_wall_comment_item_image);
            // The icon's existing background drawable is recoloured with the settings' button
            // background colour once, when the holder is created.
            this.iconImageView.setBackground(CommonUtils.overrideImageColor(mSettings.getButtonBgColor(), this.iconImageView.getBackground()));
            this.uploadImageView = itemView.findViewById(R.id.fan_wall_uploaded_image);
        }
    }

    // Load More
    public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        Button loadMoreButton;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);

            this.loadMoreButton = itemView.findViewById(R.id.load_more_button);
            // The listener is attached once per holder, so later binds of the button row leave it
            // unchanged.
            this.loadMoreButton.setOnClickListener(mLoadMoreListener);
            BZButtonStyle.getInstance(mContext).apply(mSettings, this.loadMoreButton);
        }
    }

    // Item
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView commentTextView;
        TextView nameTextView;
        TextView timeAgoTextView;
        Button repliesButton;
        LoaderImageView itemImageView;
        LoaderImageView uploadedImageView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.commentTextView = itemView.findViewById(R.id.fan_wall_comment);
            this.nameTextView = itemView.findViewById(R.id.fan_wall_name);
            this.timeAgoTextView = itemView.findViewById(R.id.fan_wall_time_ago);
            this.repliesButton = itemView.findViewById(R.id.fan_wall_view_reply);
            this.itemImageView = itemView.findViewById(R.id.fan_wall_comment_item_image);
            this.uploadedImageView = itemView.findViewById(R.id.fan_wall_upload_image);

            // Styling and the row click listener are set once here; onBindViewHolder changes only
            // the button's text and visibility.
            BZButtonStyle.getInstance(mContext).apply(mSettings, this.repliesButton);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition counts the header slot, so with a parent the listener receives
            // the comment's index plus one, and it can be RecyclerView.NO_POSITION while the data
            // is changing.
            if(mItemClickListener != null){
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
