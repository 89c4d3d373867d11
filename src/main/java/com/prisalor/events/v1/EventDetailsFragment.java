/*
 * Opens the device calendar's insert screen, prefilled with an event's title, begin and end times
 * and formatted address.
 */
package com.prisalor.events.v1;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.prisalor.events.EventEntity;
import com.prisalor.location.LocationUtils;

public class EventDetailsFragment {

    public static void addEvent(Activity activity, EventEntity event) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, event.getTitle());
        // Both dates must be set; getTime on a null date throws NullPointerException before any
        // activity starts.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getDatetimeBegin().getTime());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getDatetimeEnd().getTime());
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, LocationUtils.getAddress(true, event));
        // startActivity throws ActivityNotFoundException if no app handles the insert intent.
        activity.startActivity(intent);
    }
}
