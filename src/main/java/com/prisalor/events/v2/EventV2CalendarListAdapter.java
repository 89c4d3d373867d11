/*
 * Reuses EventV2ListAdapter for calendar lists but reports OTHER_DAY_EVENT for every position, so
 * every row uses that one view type.
 */
package com.prisalor.events.v2;

import android.app.Activity;

import com.prisalor.events.EventEntity;
import com.prisalor.model.UiSettings;

import java.util.List;

public class EventV2CalendarListAdapter extends EventV2ListAdapter {

    public EventV2CalendarListAdapter(Activity activity, List<EventEntity> items, int layoutItemResourceId,
                                      UiSettings settings) {
        super(activity, items, layoutItemResourceId, settings);
    }

    @Override
    public int getItemViewType(int position) {
        return OTHER_DAY_EVENT;
    }
}
