/*
 * Binds fan wall comments to a RecyclerView, one row per comment, with an optional load-more row
 * after them. The row count is the comment count plus one when mHasMore is set, and the position
 * equal to the comment count is typed as load-more. Each comment row shows text, a name and a
 * relative time. It loads an avatar-style image into the view background through a load callback
 * and shows an uploaded image only when its URL is present. When mShowReply is set, it adds a
 * reply count and a view or reply button. Button clicks and uploaded-image clicks go to
 * mItemClickListener with the adapter position.
 */
package com.prisalor.fan_wall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.common.adapters.RecyclerViewAdapter;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.images.google.caching.DefaultImageLoadCallback;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.widgets.LoaderImageView;

import java.util.List;

/**
 * Comment adapter.
 *
 */
public class FanWallV2RVAdapter extends RecyclerViewAdapter {
    // Constants
    private static final int VIEW_TYPE_ITEM = 0;
    /**
     * Used only when mHasMore adds the extra last position.
     */
    private static final int VIEW_TYPE_LOAD_MORE = 1;

    private Context mContext;
    private List<CommentEntity> mItems;

    private UiSettings mSettings;
    private boolean mShowReply;
    private boolean mHasMore;
    private View.OnClickListener mLoadMoreListener;

    public FanWallV2RVAdapter(
            Context context, List<CommentEntity> items, UiSettings settings,
            boolean showReply, boolean hasMore, View.OnClickListener loadMoreListener
    ) {
        this.mContext = context;
        this.mItems = items;
        this.mSettings = settings;
        this.mShowReply = showReply;
        this.mHasMore = hasMore;
        this.mLoadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Position mItems.size() exists only when getItemCount adds the extra row, so it is always
        // the load-more row.
        return position == mItems.size() ? VIEW_TYPE_LOAD_MORE : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_ITEM:
                // The layout is chosen by mShowReply, so all comment rows share whichever layout
                // matches the current flag.
                viewHolder = new ItemViewHolder(
                        LayoutInflater.from(mContext).inflate(
                                mShowReply ? R.layout.new_fan_wall_item_layout :
                                        R.layout.new_fan_wall_reply_layout,
                                parent, false));
                break;

            case VIEW_TYPE_LOAD_MORE:
                viewHolder = new LoadMoreViewHolder(
                        LayoutInflater.from(mContext).inflate(
                                R.layout.fan_wall_v2_item_loadmore,
                                parent, false));
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Load-more holders need no binding here; their listener and style are set once in
        // LoadMoreViewHolder.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM:
                CommentEntity item = mItems.get(position);

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.commentTextView.setText(item.getComment());
                itemViewHolder.nameTextView.setText(item.getTitle());
                itemViewHolder.timeAgoTextView.setText(DateUtils.getStringInterval(mContext, item.getDate()));

                // Clears the background left by a previous comment, because the loaded image is
                // drawn as the background rather than as the image content.
                itemViewHolder.itemImageView.setBackgroundDrawable(null);
                if (StringUtils.isNotEmpty(item.getImageUrl())) {
                    // Tags the view with the bound comment.
                    itemViewHolder.itemImageView.setTag(item);
                    ImageLoadParams param = new ImageLoadParams();
                    param.setUrl(item.getImageUrl());
                    param.setView(itemViewHolder.itemImageView);
                    param.setImageFormType(1);
                    param.setImageType(1);
                    // On load, the bitmap becomes the view's background; a null or recycled bitmap
                    // leaves the cleared background in place.
                    param.setLoadCallback(new DefaultImageLoadCallback(mContext) {

                        @Override
                        public void onImageLoaded(String url, Bitmap bitmap,
                                                  View view) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                view.setBackground(new BitmapDrawable(
                                        view.getResources(), bitmap));
                            }

                        }
                    });

                    itemViewHolder.itemImageView.setImageDrawable(item.getImageUrl(), param);
                } else {
                    itemViewHolder.itemImageView.setImageBitmap(null, false);
                }

                // The uploaded image is cleared and hidden when its URL is empty, so a recycled
                // row does not show the previous comment's upload.
                itemViewHolder.uploadedImageView.setBackgroundDrawable(null);
                if (StringUtils.isNotEmpty(item.getUploadImageUrl())) {
                    itemViewHolder.uploadedImageView.setVisibility(View.VISIBLE);

                    ImageLoadParams params = new ImageLoadParams();
                    params.setView(itemViewHolder.uploadedImageView);
                    params.setTint(null);
                    params.setUrl(item.getUploadImageUrl());
                    params.setImageFormType(2);
                    params.setImageType(1);
                    itemViewHolder.uploadedImageView.setImageDrawable(item.getUploadImageUrl(), params);
                } else {
                    itemViewHolder.uploadedImageView.setVisibility(View.GONE);
                }

                if (mShowReply) {
                    // With zero replies, INVISIBLE rather than GONE keeps the container's space in
                    // the layout, and the button reads "reply" instead of "view".
                    itemViewHolder.repliesContainer.setVisibility(item.getReplies() > 0 ? View.VISIBLE : View.INVISIBLE);
                    itemViewHolder.viewButton.setText(mContext.getString(item.getReplies() > 0 ? R.string.view : R.string.reply));
                    itemViewHolder.viewButtonContainer.setVisibility(View.VISIBLE);
                    // Singular label only for exactly one reply, giving for example "1 reply" or
                    // "3 replies".
                    String repliesLabel = item.getReplies() == 1 ? mContext.getString(R.string.reply) :
                            mContext.getString(R.string.replies);
                    itemViewHolder.repliesTextView.setText(String.format("%d %s", item.getReplies(), repliesLabel));
                } else {
                    // Without reply mode, both the button and the count are removed from the
                    // layout.
                    itemViewHolder.viewButtonContainer.setVisibility(View.GONE);
                    itemViewHolder.repliesContainer.setVisibility(View.GONE);
                }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row when more comments can be loaded; its position is mItems.size().
        return (mHasMore) ? mItems.size() + 1 : mItems.size();
    }

    public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        Button loadMoreButton;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);

            loadMoreButton = itemView.findViewById(R.id.load_more_button);
            // Listener and button style are set once per holder, since binding never touches
            // load-more rows.
            loadMoreButton.setOnClickListener(mLoadMoreListener);
            BZButtonStyle.getInstance(mContext).apply(mSettings, loadMoreButton);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        TextView commentTextView;
        TextView nameTextView;
        TextView timeAgoTextView;
        TextView repliesTextView;
        Button viewButton;
        ViewGroup viewButtonContainer;
        ViewGroup repliesContainer;
        LoaderImageView itemImageView;
        LoaderImageView uploadedImageView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            commentTextView = itemView.findViewById(R.id.fan_wall_comment);
            nameTextView = itemView.findViewById(R.id.fan_wall_name);
            timeAgoTextView = itemView.findViewById(R.id.fan_wall_time_ago);
            repliesTextView = itemView.findViewById(R.id.fan_wall_comment_replies);
            viewButton = itemView.findViewById(R.id.fan_wall_view_reply);
            viewButtonContainer = itemView.findViewById(R.id.fan_wall_view_reply_holder);
            repliesContainer = itemView.findViewById(R.id.fan_wall_replies_container);

            itemImageView = itemView.findViewById(R.id.fan_wall_comment_item_image);
            uploadedImageView = itemView.findViewById(R.id.fan_wall_upload_image);

            // Styling is applied once when the holder is created.
            BZButtonStyle.getInstance(mContext).apply(mSettings, viewButton);
            uploadedImageView.setOnClickListener(this);
            viewButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener may be unset, in which case clicks are ignored; getAdapterPosition
            // gives the row's current position at click time.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
