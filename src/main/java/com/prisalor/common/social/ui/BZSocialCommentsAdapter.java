/*
 * Shows comment entities as list rows, reusing each row's views through a holder stored in the
 * row's tag. Each row gets a title rendered from HTML, the comment text, a relative posting time,
 * an avatar and an optional attached photo. The timestamp mode passed to the constructor decides
 * whether the posting time comes from the entity's Date or from its seconds timestamp. Tapping a
 * photo opens a one-item gallery preview, and the tab id set through setTabId is passed along to
 * it.
 */
package com.prisalor.common.social.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.fan_wall.CommentEntity;
import com.prisalor.gallery.GalleryData;
import com.prisalor.gallery.GalleryManager;
import com.prisalor.gallery.GalleryPreviewActivity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BZSocialCommentsAdapter extends AbstractAdapter<CommentEntity> implements View.OnClickListener {

    /**
     * Selects the source of the posting time. Any value other than OFFSET_TIMESTAMP_FROM_SERVER
     * takes the absolute branch in getView, which reads the entity's seconds timestamp.
     */
    public static final int ABSOLUTE_TIMESTAMP = 0;
    public static final int OFFSET_TIMESTAMP_FROM_SERVER = 1;

    private int timestampType = ABSOLUTE_TIMESTAMP;
    /**
     * Stays null until setTabId is called, and is sent as the "TAB_ID" extra when a photo is
     * tapped.
     */
    private String mTabId;

    public BZSocialCommentsAdapter(Context context,
                                   int timestampType,
                                   List<CommentEntity> items,
                                   int layoutItemResourceId,
                                   UiSettings uiSettings) {
        super(context, items, layoutItemResourceId, uiSettings);
        this.timestampType = timestampType;
    }

    public BZSocialCommentsAdapter(Context context,
                                   int timestampType,
                                   List<CommentEntity> items,
                                   UiSettings uiSettings) {
        // Same as the main constructor, but uses the default comment row layout.
        this(context, timestampType, items, R.layout.list_social_comment_item, uiSettings);
    }

    public void setTabId(String tabId) {
        mTabId = tabId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row is inflated and its views are looked up once; a recycled row gets its holder
        // back from the tag instead.
        if (convertView == null) {
            convertView = inflater.inflate(layoutItemResourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.name_text_view);
            viewHolder.comment = convertView.findViewById(R.id.content_text_view);
            viewHolder.iconImage = convertView.findViewById(R.id.row_icon);
            viewHolder.timeAgo = convertView.findViewById(R.id.time_text_view);
            viewHolder.photoImage = convertView.findViewById(R.id.iv_photo);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves the row exactly as it was inflated or recycled.
        final CommentEntity entity = getItem(position);
        if (entity != null) {
            viewHolder.title.setText(Html.fromHtml(entity.getTitle()));
            // The text is cleared explicitly so that a recycled row does not keep the previous
            // comment.
            if (StringUtils.isNotEmpty(entity.getComment())) {
                viewHolder.comment.setText(entity.getComment());
            } else {
                viewHolder.comment.setText("");
            }
            Date postingDate;

            if (timestampType == OFFSET_TIMESTAMP_FROM_SERVER) {
                postingDate = entity.getDate();
            } else {
                // Seconds become milliseconds, so 1,500,000,000 becomes 1,500,000,000,000. The
                // long literal makes the multiplication use long arithmetic.
                long timestamp = entity.getTimeStamp() * 1000L;
                postingDate = new Date(timestamp);
            }

            viewHolder.timeAgo.setText(DateUtils.getStringInterval(getContext(),postingDate));

            // Avatar order is remote URL first, then a resource id greater than zero, and
            // otherwise the image is cleared with resource 0.
            if (StringUtils.isNotEmpty(entity.getImageUrl())) {
                viewHolder.iconImage.setTag(entity);
                imageFetcher.loadCircledBackground(entity.getImageUrl(), viewHolder.iconImage);
            } else if (entity.getImageId() > 0) {
                viewHolder.iconImage.setImageResource(entity.getImageId());
            } else {
                viewHolder.iconImage.setImageResource(0);
            }

            // Show photo
            if (StringUtils.isNotEmpty(entity.getUploadImageUrl())) {
                // The entity is stored in the tag so onClick can find the comment that was tapped.
                viewHolder.photoImage.setVisibility(View.VISIBLE);
                viewHolder.photoImage.setTag(entity);
                viewHolder.photoImage.setOnClickListener(this);
                imageFetcher.loadImageAsViewSize(entity.getUploadImageUrl(), viewHolder.photoImage);
            } else {
                // GONE also hides a photo left over from the item this recycled row showed before.
                viewHolder.photoImage.setVisibility(View.GONE);
            }

            // Colours are set only for entities that have them, so other rows keep the background
            // and text colours they already had.
            if (entity.hasColor()) {
                convertView.setBackgroundDrawable(getListItemDrawable(entity.getItemColor()));
                setTextColorToView(entity.getItemTextColor(),
                        viewHolder.title,
                        viewHolder.comment,
                        viewHolder.timeAgo);
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Only the photo view registers this listener, and getView stores a CommentEntity in its
        // tag, so the cast matches.
        CommentEntity entity = (CommentEntity) v.getTag();
        Intent intent = new Intent(getContext(), GalleryPreviewActivity.class);

        List<GalleryData.Item> photos = new ArrayList<>();
        GalleryData.Item photo = new GalleryData.Item(entity.getUploadImageUrl());
        photo.setInfo(entity.getComment());
        photo.setIsFile(false);
        photos.add(photo);
        // The single photo reaches the preview through the GalleryManager singleton and not
        // through the intent, so the intent only carries position 0.
        GalleryManager.getInstance().setGalleryItems(photos);

        intent.putExtra("TAB_FRAGMENT", "GALLERY_PREVIEW_FRAGMENT");
        intent.putExtra("gallery_current_position_extra", 0);
        intent.putExtra("TAB_ID", mTabId);
        getContext().startActivity(intent);
    }

    /**
     * Keeps the view lookups of one row so getView does not call findViewById again for recycled
     * rows.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView comment;
        public ImageView iconImage;
        public ImageView photoImage;
        public TextView timeAgo;
    }
}
