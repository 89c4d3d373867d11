/*
 * Drives the Events tab end to end against the test server: the list with its month headers,
 * search and Past toggle, the calendar with day and month taps, and the detail screen whose result
 * updates the list. Expected list content is derived from the server's JSON for tab "1", split
 * into upcoming and past by each event's end_time against the current clock. Helpers read the
 * screen back as a flat list of shown texts, filter it to month headers and known titles, and find
 * views by a depth-first search over visible views. Each interaction is followed by settle()
 * before the next assertion.
 */
package com.prisalor.events;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prisalor.AppTestCase;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.events.v2.EventV2CalendarView;
import com.prisalor.layout.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A tall screen, so that every row of a list is laid out and shown. */
@Config(qualifiers = "w400dp-h2000dp")
public class EventsJobTest extends AppTestCase {

    @Test
    public void upcomingAndPastEventsAreListedUnderTheirMonths() {
        CommonFragmentActivity events = openTab("Events");
        List<String> upcoming = monthsAndTitles(events);
        assertEquals(expectedMonthsAndTitles(true), upcoming);
        assertEquals(Arrays.asList("Open Day", "River Concert", "Weekend Camp", "Farmers Market"), titles(upcoming));
        List<String> shown = texts(events);
        // The count sits two texts after the title, with the event's date line between them, so
        // positions are offsets from the title.
        assertEquals("4 people going", shown.get(shown.indexOf("Open Day") + 2));
        // The text right after a title is its date line, which for this event contains " at ".
        assertTrue(shown.get(shown.indexOf("Weekend Camp") + 1).contains(" at "));

        // The query is upper case, so matching must ignore case to find Weekend Camp.
        search(events, "CAMP");
        assertEquals(Arrays.asList("Weekend Camp"), titles(monthsAndTitles(events)));
        // Cancelling the search restores the full upcoming list in the same order.
        click(events, "Cancel");
        assertEquals(upcoming, monthsAndTitles(events));

        click(events, "Past");
        assertEquals(expectedMonthsAndTitles(false), monthsAndTitles(events));
        shown = texts(events);
        // Past events use the past-tense label.
        assertEquals("1 people went", shown.get(shown.indexOf("Town Fair") + 2));
        // Concert matches only an upcoming title, so in Past no titles remain and the app reports
        // that with a toast.
        search(events, "Concert");
        assertTrue(titles(monthsAndTitles(events)).isEmpty());
        assertEquals("No data available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarListsTheEventsOfTheTappedDay() {
        CommonFragmentActivity events = openTab("Events");
        events.findViewById(R.id.ivCalendar).performClick();
        settle();
        EventV2CalendarView calendar = find(events.getWindow().getDecorView(), EventV2CalendarView.class);
        // Days 20 to 22 ahead, where the camp's second day is 21, each hold exactly one event, so
        // an event spanning several days is listed on every day it covers.
        for (int day = 20; day <= 22; day++) {
            assertEquals(1, calendar.getDateEvents(daysFromNow(day).getTime()).size());
        }
        assertEquals(Arrays.asList("Open Day"), shownTitles(events));

        tapDay(events, daysFromNow(5));
        assertEquals(Arrays.asList("River Concert"), shownTitles(events));

        Calendar campSecondDay = daysFromNow(21);
        // The 21st day ahead may fall in a later month, so the month strip is tapped first to show
        // that month's grid before the day is tapped.
        tapMonth(events, campSecondDay);
        tapDay(events, campSecondDay);
        assertEquals(Arrays.asList("Weekend Camp"), shownTitles(events));
        clickRow(events, "Weekend Camp");
        // The row opens the detail screen through an intent that names the fragment and carries
        // the event as a serializable extra.
        Intent detail = nextStarted(events);
        assertEquals("EVENTS_V2_DETAIL_FRAGMENT", detail.getStringExtra("TAB_FRAGMENT"));
        assertEquals("Weekend Camp", ((EventEntity) detail.getSerializableExtra("EVENT")).getTitle());

        // Switching back to the list view shows later events again, such as Farmers Market.
        events.findViewById(R.id.ivList).performClick();
        settle();
        assertTrue(shownTitles(events).contains("Farmers Market"));
    }

    @Test
    public void eventDetailReturnsTheUpdatedEventToTheList() {
        CommonFragmentActivity events = openTab("Events");
        List<String> shown = texts(events);
        assertEquals("1 people going", shown.get(shown.indexOf("River Concert") + 2));
        // The server state is changed under its lock; one attendee is added to event e4, the
        // concert, so the detail screen should show one more than the list did.
        synchronized (server) {
            JsonObject cara = new JsonObject();
            cara.addProperty("id", "u3");
            cara.addProperty("name", "Cara Diaz");
            cara.addProperty("avatar", "");
            for (JsonElement event : eventsOfTab("1")) {
                if ("e4".equals(event.getAsJsonObject().get("id").getAsString())) {
                    event.getAsJsonObject().getAsJsonArray("attendees").add(cara);
                }
            }
        }

        clickRow(events, "River Concert");
        Intent intent = nextStarted(events);
        // The detail screen is built from the intent the row click started, in its own activity
        // controller, so its lifecycle can be driven here.
        ActivityController<CommonFragmentActivity> controller = Robolectric.buildActivity(CommonFragmentActivity.class, intent).setup();
        CommonFragmentActivity detail = controller.get();
        settle();
        List<String> detailTexts = texts(detail);
        assertTrue(detailTexts.toString(), detailTexts.containsAll(Arrays.asList("River Concert", "Live bands by the river.",
                "2 people going", "Bob Jones", "Cara Diaz")));

        detail.onBackPressed();
        controller.pause().stop().destroy();
        // The result is read only after the detail screen has been paused, stopped and destroyed.
        Intent result = Shadows.shadowOf(detail).getResultIntent();
        assertEquals(2, ((EventEntity) result.getSerializableExtra("updated_event")).getPeopleJoinCount());
        // The result is handed back to the list with the original intent, and the list then shows
        // the updated event's count in place of the old one.
        Shadows.shadowOf(events).receiveResult(intent, Shadows.shadowOf(detail).getResultCode(), result);
        settle();
        shown = texts(events);
        assertEquals("2 people going", shown.get(shown.indexOf("River Concert") + 2));
    }

    /**
     * Returns the live JSON array the server holds for the tab, not a copy, so callers read and
     * change it inside synchronized (server).
     */
    private JsonArray eventsOfTab(String tabId) {
        return server.getState().getAsJsonObject("events").getAsJsonArray(tabId);
    }

    /** The month headers and event titles the list should show, from what the backend holds. */
    private List<String> expectedMonthsAndTitles(boolean upcoming) {
        List<JsonObject> selected = new ArrayList<>();
        synchronized (server) {
            for (JsonElement element : eventsOfTab("1")) {
                JsonObject event = element.getAsJsonObject();
                // An event counts as upcoming while its end_time, in seconds, is later than now;
                // one that has started but not yet ended is still upcoming.
                if (upcoming == event.get("end_time").getAsLong() * 1000L > System.currentTimeMillis()) {
                    selected.add(event);
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (JsonObject event : selected) {
            // Headers use the full month name and four-digit year, the shape monthsAndTitles
            // accepts. Each header is added once, before its first event, which assumes the
            // server's events are grouped by month.
            String month = new SimpleDateFormat("MMMM yyyy").format(new Date(event.get("start_time").getAsLong() * 1000L));
            if (!out.contains(month)) {
                out.add(month);
            }
            out.add(event.get("title").getAsString());
        }
        return out;
    }

    private static List<String> monthsAndTitles(Activity activity) {
        List<String> out = new ArrayList<>();
        for (String text : texts(activity)) {
            // Keeps texts shaped like a month header (capitalised word, space, four digits) or a
            // known title, dropping dates, counts and buttons.
            if (text.matches("[A-Z][a-z]+ \\d{4}") || isTitle(text)) {
                out.add(text);
            }
        }
        return out;
    }

    private static boolean isTitle(String text) {
        // Every event title used by these tests, upcoming and past.
        return Arrays.asList("Town Fair", "Book Club", "Open Day", "River Concert", "Weekend Camp", "Farmers Market")
                .contains(text);
    }

    private static List<String> titles(List<String> texts) {
        List<String> out = new ArrayList<>();
        for (String text : texts) {
            if (isTitle(text)) {
                out.add(text);
            }
        }
        return out;
    }

    private static List<String> shownTitles(Activity activity) {
        return titles(texts(activity));
    }

    private static void search(Activity activity, String query) {
        find(activity.getWindow().getDecorView(), EditText.class).setText(query);
        settle();
    }

    private static Calendar daysFromNow(int days) {
        // Keeps the current time of day and shifts by whole days; Calendar.add rolls over month
        // and year ends.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    /** Taps the day's cell of the month shown: a row of week day names, then six weeks from Sunday. */
    private static void tapDay(Activity activity, Calendar day) {
        CompactCalendarView view = find(activity.getWindow().getDecorView(), CompactCalendarView.class);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index in the six-week grid: if the 1st falls on a Tuesday, DAY_OF_WEEK - SUNDAY is
        // 2, so the 10th has index 2 + 9 = 11, which is column 11 % 7 = 4 of week 11 / 7 = 1, both
        // 0-based.
        int index = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
        // The view is split into seven columns and seven rows; row 0 holds the week-day names, so
        // week w is centred at w + 1.5 sevenths of the height and column c at c + 0.5 sevenths of
        // the width.
        float x = view.getWidth() / 7f * (index % 7 + 0.5f);
        float y = view.getHeight() / 7f * (index / 7 + 1.5f);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static void tapMonth(Activity activity, Calendar month) {
        HListView strip = find(activity.getWindow().getDecorView(), HListView.class);
        // Finds the strip item with the same year and month and clicks it by position; no item
        // view is needed, so null is passed.
        for (int i = 0; i < strip.getAdapter().getCount(); i++) {
            Calendar item = (Calendar) strip.getAdapter().getItem(i);
            if (item.get(Calendar.YEAR) == month.get(Calendar.YEAR) && item.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                strip.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // Fails the test when the strip offers no cell for that month.
        throw new AssertionError("no month strip cell for " + month.getTime());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order: returns the first shown view of the type, so hidden views
        // are skipped, and null when there is none.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
