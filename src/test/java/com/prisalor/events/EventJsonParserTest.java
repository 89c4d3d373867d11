/*
 * Builds one event whose start is a fixed local time in seconds and whose end is two hours later,
 * parses it with both parser versions, and expects each to give the same begin and end dates plus
 * the start's short month name and zero-padded day.
 */
package com.prisalor.events;

import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class EventJsonParserTest extends AppTestCase {

    @Test
    public void bothParsersTakeTimesInSecondsAndNameMonthAndDayOfTheStart() {
        AppCore.getInstance().init(RuntimeEnvironment.getApplication());
        Calendar start = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the start divides by 1000 exactly and
        // nothing is lost going through seconds.
        start.clear();
        start.set(2030, Calendar.MARCH, 5, 23, 30);
        long startSeconds = start.getTimeInMillis() / 1000;
        // start_time is a bare number while end_time is a quoted string, so each parser must
        // accept both forms; 7200 seconds is two hours, checked below as 7200000 ms.
        String json = "[{\"id\":\"1\",\"title\":\"Quiz night\",\"start_time\":" + startSeconds
                + ",\"end_time\":\"" + (startSeconds + 7200) + "\"}]";

        EventEntity v1 = EventJsonParser.parseEvents(json).get(0);
        EventEntity v2 = EventJsonParser.parseEventsV2(json).get(0);
        for (EventEntity event : new EventEntity[]{v1, v2}) {
            assertEquals(start.getTime(), event.getDatetimeBegin());
            assertEquals(start.getTimeInMillis() + 7200000L, event.getDatetimeEnd().getTime());
            assertEquals("Mar", event.getMonth());
            assertEquals("05", event.getDay());
        }
    }
}
