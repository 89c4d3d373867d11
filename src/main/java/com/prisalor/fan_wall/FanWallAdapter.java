/*
 * Binds comments to rows of a list-style adapter and, when more comments can be fetched, appends
 * one extra row holding a load-more button. The row count and the view type both come from the
 * size of the stored list plus the hasMore flag, so position items.size() is the button row and
 * every lower position is a comment. Comment rows cache their child views in a ViewHolder on the
 * row's tag, and each bind resets every field and image so a reused row keeps nothing of the
 * comment it showed before.
 */
package com.prisalor.fan_wall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.images.google.caching.DefaultImageLoadCallback;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.widgets.LoaderImageView;

import java.util.List;

public class FanWallAdapter extends AbstractAdapter<CommentEntity>{
	/**
	 * Decides whether the replies button is visible on each comment row; the button text is set
	 * either way.
	 */
	private boolean isParentAdapter;
	/**
	 * Kept here so getCount and getItemViewType can read the list size directly.
	 */
	private List<CommentEntity> items;
    private boolean hasMore;
    private View.OnClickListener loadMoreListener;

	public FanWallAdapter(Activity context, List<CommentEntity> items, boolean isParentAdapter,
                          UiSettings settings, boolean hasMore, View.OnClickListener loadMoreListener) {
		super(context, items, R.layout.fan_wall_item_layout, settings);
		this.isParentAdapter = isParentAdapter;
        this.hasMore = hasMore;
        this.loadMoreListener = loadMoreListener;
		this.items = items;
	}

    /**
     * Only changes the flag; the row count changes when the list next asks getCount.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public int getCount() {
        int size = items.size();
        // One extra slot for the load-more row: with 3 comments and hasMore true this returns 4,
        // and position 3 becomes the button.
        return hasMore ? ++size : size;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Works with getCount, so with hasMore false position items.size() is never requested and
        // only type 0 is used.
        return position == items.size() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 1 takes no position because the button row shows no comment data.
        return getItemViewType(position) == 0 ? getItemView(position, convertView, parent)
                : getLoadMoreView(convertView, parent);
    }

    private View getLoadMoreView(View convertView, ViewGroup parent) {
        Button button;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fan_wall_v2_item_loadmore, null);
            button = convertView.findViewById(R.id.load_more_button);
            // Styling happens only on first inflation, since a reused convertView of this type
            // arrives with its button already styled.
            BZButtonStyle.getInstance(getContext()).apply(settings, button);
        }
        else {
            button = convertView.findViewById(R.id.load_more_button);
        }
        // Set on every bind, not just on inflation, so reused button rows always carry the current
        // listener.
        button.setOnClickListener(loadMoreListener);

        return convertView;
    }

	private View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutItemResourceId, null);
            viewHolder.commentView = convertView.findViewById(R.id.fan_wall_comment);
            viewHolder.nameView = convertView.findViewById(R.id.fan_wall_name);
            viewHolder.timeAgoView = convertView.findViewById(R.id.fan_wall_time_ago);
            viewHolder.repliesView = convertView.findViewById(R.id.fan_wall_view_reply);
            viewHolder.itemImage = convertView.findViewById(R.id.fan_wall_comment_item_image);
            viewHolder.uploadedImage = convertView.findViewById(R.id.fan_wall_upload_image);
            // The replies button is styled once when the row is created; later binds change only
            // its text and visibility.
            BZButtonStyle.getInstance(getContext()).apply(settings, viewHolder.repliesView);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final CommentEntity commentEntity = getItem(position);
        // When no entity comes back for the position, the row is returned without rebinding any
        // field.
        if (commentEntity != null) {
            final String comment = commentEntity.getComment();
            viewHolder.commentView.setText(comment);

            viewHolder.nameView.setText(commentEntity.getTitle());
            viewHolder.timeAgoView.setText(DateUtils.getStringInterval(getContext(), commentEntity.getDate()));
            // Cleared first because the load callback puts the picture in the background, and a
            // reused row would otherwise keep the previous comment's image until the new one
            // arrives.
            viewHolder.itemImage.setBackgroundDrawable(null);
            
            if (StringUtils.isNotEmpty(commentEntity.getImageUrl())) {
            	viewHolder.itemImage.setTag(commentEntity);

                ImageLoadParams param = new ImageLoadParams();
                param.setUrl(commentEntity.getImageUrl());
                param.setView(viewHolder.itemImage);
                param.setImageFormType(1);
                param.setImageType(1);
                // The loaded bitmap goes into the view background rather than its image; a null or
                // recycled bitmap is skipped and the background stays empty.
                param.setLoadCallback(new DefaultImageLoadCallback(getContext()){
                	@Override
                	public void onImageLoaded(String url, Bitmap bitmap, View view) {
            			if (null != bitmap && !bitmap.isRecycled()) {
            				view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
            			} 
                	}
                });

                viewHolder.itemImage.setImageDrawable(commentEntity.getImageUrl(), param);
            }
            else {
                // No URL: the image is cleared so a reused row shows nothing.
                viewHolder.itemImage.setImageBitmap(null, false);
            }

            viewHolder.uploadedImage.setBackgroundDrawable(null);
            if (StringUtils.isNotEmpty(commentEntity.getUploadImageUrl())) {
                viewHolder.uploadedImage.setVisibility(View.VISIBLE);
                ImageLoadParams params = new ImageLoadParams();
                params.setView(viewHolder.uploadedImage);
                params.setTint(null);
                params.setUrl(commentEntity.getUploadImageUrl());
                params.setImageFormType(2);
                params.setImageType(1);

                viewHolder.uploadedImage.setImageDrawable(commentEntity.getUploadImageUrl(), params);
            }
            else {
                viewHolder.uploadedImage.setVisibility(View.GONE);
            }

            viewHolder.repliesView.setVisibility(isParentAdapter ? View.VISIBLE : View.GONE);
            // A positive count shows the number, a space, then the replies string, for example 3
            // followed by that string; zero shows the single reply label.
            if(commentEntity.getReplies() > 0){
                final String replies = getContext().getString(R.string.replies);
                viewHolder.repliesView.setText(String.format("%d %s", commentEntity.getReplies(), replies));
            }else{
                viewHolder.repliesView.setText(R.string.reply);
            }

            // The row background is rebuilt from the list-item drawable with a transparent base on
            // every bind.
            convertView.setBackgroundDrawable(getListItemDrawable(Color.TRANSPARENT));
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView commentView;
        TextView nameView;
        TextView timeAgoView;
        Button repliesView;
        LoaderImageView itemImage;
        LoaderImageView uploadedImage;
    }
}
