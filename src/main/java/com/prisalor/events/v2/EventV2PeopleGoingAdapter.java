/*
 * Shows one circular image per CommentEntity, with each border coloured by the settings' odd-row
 * text colour. The shorter constructor defaults the row layout to event_v2_list_item_people_going.
 */
package com.prisalor.events.v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.fan_wall.CommentEntity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.List;

public class EventV2PeopleGoingAdapter extends AbstractAdapter<CommentEntity> {

    public EventV2PeopleGoingAdapter(Context context, List<CommentEntity> items, UiSettings settings) {
        this(context, items, R.layout.event_v2_list_item_people_going, settings);
    }

    public EventV2PeopleGoingAdapter(Context context, List<CommentEntity> items,
                                     int layoutItemResourceId, UiSettings settings) {
        super(context, items, layoutItemResourceId, settings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is supplied.
            convertView = inflater.inflate(layoutItemResourceId, null);
        }

        CommentEntity item = getItem(position);
        // No holder is kept, so the image view is looked up again on every bind.
        CircularImageView ivPeople = convertView.findViewById(R.id.ivPeople);
        ivPeople.setBorderColor(settings.getOddRowTextColor());
        imageFetcher.loadImage(item.getImageUrl(), ivPeople);
        return convertView;
    }
}
