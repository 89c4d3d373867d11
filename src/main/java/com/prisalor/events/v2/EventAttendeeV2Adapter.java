/*
 * Shows event attendees as rows with an avatar and a name. The list is kept by reference, not
 * copied. Each row's image is loaded from the attendee's avatar URL, or set to the default profile
 * icon when there is none.
 */
package com.prisalor.events.v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.common.adapters.AbstractBaseAdapter;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.StringUtils;

import java.util.List;

public class EventAttendeeV2Adapter extends AbstractBaseAdapter {
    private final List<EventAttendeeEntity> mItems;

    public EventAttendeeV2Adapter(Context context, List<EventAttendeeEntity> items, int layoutItemResourceId,
                                  UiSettings settings) {
        super(context, layoutItemResourceId, settings);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public EventAttendeeEntity getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout params set on the row's root in XML are not
            // applied.
            convertView = mInflater.inflate(mLayoutItemResourceId, null);
        }
        EventAttendeeEntity attendee = getItem(position);
        ImageView avatarView = convertView.findViewById(R.id.ivAttendee);
        // Rows are reused, so the else branch resets the image to the default icon and a previous
        // attendee's avatar is not left behind.
        if (StringUtils.isNotEmpty(attendee.getAvatar())) {
            mImageFetcher.loadImage(attendee.getAvatar(), avatarView);
        } else {
            avatarView.setImageResource(R.drawable.ic_profile);
        }
        ((TextView) convertView.findViewById(R.id.tvAttendeeName)).setText(attendee.getName());
        return convertView;
    }
}
