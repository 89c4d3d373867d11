package com.prisalor.events;

import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.parser.JsonParser;
import com.prisalor.parser.JsonParserCommon;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns event JSON arrays or objects into EventEntity instances. The parse methods are static, so
 * callers do not need the shared instance.
 */
public class EventJsonParser extends JsonParserCommon {
    private static EventJsonParser parser;

    public static EventJsonParser getInstance() {
        if (parser == null) {
            parser = new EventJsonParser();
        }
        return parser;
    }

    /**
     * Reads the short event form without address, attendance, sharing or location fields. A
     * response that cannot be parsed gives an empty list. An exception on one element ends the
     * loop, and only the events parsed before it are returned.
     */
    public static final List<EventEntity> parseEvents(final String response) {
        final List<EventEntity> eventList = new ArrayList<EventEntity>();
        try {
            final JSONArray jArray = JSONArrayInstrumentation.init(response);

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);

                final EventEntity event = new EventEntity();
                event.setId(getValue(jObject, "id"));
                event.setTitle(getValue(jObject, "title"));
                event.setSection(getValue(jObject, "section"));
                event.setBackground(getValue(jObject, "background"));
                event.setCity(getValue(jObject, "city"));
                event.setState(getValue(jObject, "state"));
                // Recurrence is set only when both keys are present. Otherwise the entity keeps
                // its own defaults.
                if (jObject.has("recurring") && jObject.has("recurring_day")) {
                    event.setRecurring(getBooleanValue(jObject, "recurring"));
                    event.setRecurringDay(EventEntity.RecurringDay.findDay(getIntValue(jObject, "recurring_day")));
                }

                // Timezone values are read but not applied; times are taken as given (seconds)
                getFloatValue(jObject, "timezone_value");
                AppCore.getInstance().getAppSettings().getServerTimezone();

                long start_time = getLongValue(jObject, "start_time");
                // The server sends epoch seconds, and Date expects milliseconds, so 90 s becomes
                // 90000 ms.
                start_time = start_time * 1000l;
                Date date = new Date(start_time);
                event.setDatetimeBegin(date);


                long end_time = getLongValue(jObject, "end_time");
                end_time = end_time * 1000l;
                date = new Date(end_time);
                event.setDatetimeEnd(date);


                if (event.getDatetimeBegin() != null) {
                    // The month name comes from the device's default locale and time zone. The
                    // same instant can give a different month or day on another device.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM");
                    String month = dateFormatter.format(event.getDatetimeBegin().getTime());
                    // Names longer than four characters are cut to three, so "March" becomes
                    // "Mar". Four-letter or shorter names such as "June" or "May" stay whole.
                    if (month.length() > 4) {
                        event.setMonth(month.substring(0, 3));
                    } else {
                        event.setMonth(month);
                    }
                    dateFormatter = new SimpleDateFormat("dd");
                    event.setDay(dateFormatter.format(event.getDatetimeBegin().getTime()));

                }
                event.setNewSiteLinks(JsonParser.getNewSiteLinks(jObject));
                eventList.add(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return eventList;
    }

    /**
     * Reads the full event form. On a JSONException the event is returned with only the fields set
     * before the failure, and the list parser still adds it. Other exceptions reach the caller.
     */
    public static final EventEntity parseEventV2(JSONObject jObject) {
        final EventEntity event = new EventEntity();
        try {
            event.setId(getValue(jObject, "id"));
            event.setTitle(getValue(jObject, "title"));
            event.setSection(getValue(jObject, "section"));
            event.setBackground(getValue(jObject, "background"));
            event.setCity(getValue(jObject, "city"));
            event.setState(getValue(jObject, "state"));
            event.setAddress1(getValue(jObject, "address1"));
            event.setAddress2(getValue(jObject, "address2"));
            event.setAddressBottomRow(getValue(jObject, "address_bottom_row"));
            event.setAddressTopRow(getValue(jObject, "address_top_row"));
            event.setIsAttendees(getBooleanValue(jObject, "is_attendees"));
            event.setPeopleJoinCount(getIntValue(jObject, "goingcount"));
            event.setIsFBWent(getBooleanValue(jObject, "is_fb_went"));
            event.setIsTwitterWent(getBooleanValue(jObject, "is_twitter_went"));
            event.setEmailWent(getBooleanValue(jObject, "is_email_went"));
            event.setDescription(getStringValue(jObject, "description"));
            event.setAllowPhotoSharing(getBooleanValue(jObject, "is_photo_sharing"));
            event.setThumbnailImage(getValue(jObject, "header_image"));
            event.setLatitude(getStringValue(jObject, "latitude"));
            event.setLongitude(getStringValue(jObject, "longitude"));
            event.setNewSiteLinks(JsonParser.getNewSiteLinks(jObject));

            if (jObject.has("recurring") && jObject.has("recurring_day")) {
                event.setRecurring(getBooleanValue(jObject, "recurring"));
                event.setRecurringDay(EventEntity.RecurringDay.findDay(getIntValue(jObject, "recurring_day")));
            }

            // Timezone values are read but not applied; times are taken as given (seconds)
            getFloatValue(jObject, "timezone_value");
            final AppSettings appSettings = AppCore.getInstance().getAppSettings();
            appSettings.getServerTimezone();

            long startTime = getLongValue(jObject, "start_time") * 1000l;
            event.setDatetimeBegin(new Date(startTime));

            long endTime = getLongValue(jObject, "end_time") * 1000l;
            event.setDatetimeEnd(new Date(endTime));

            if (event.getDatetimeBegin() != null) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM");
                String month = dateFormatter.format(event.getDatetimeBegin().getTime());
                if (month.length() > 4) {
                    event.setMonth(month.substring(0, 3));
                } else {
                    event.setMonth(month);
                }
                dateFormatter = new SimpleDateFormat("dd");
                event.setDay(dateFormatter.format(event.getDatetimeBegin().getTime()));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * A non-JSON exception from one element stops the loop, and the events parsed so far are
     * returned.
     */
    public static final List<EventEntity> parseEventsV2(final String response) {
        final List<EventEntity> eventList = new ArrayList<EventEntity>();
        try {
            final JSONArray jArray = JSONArrayInstrumentation.init(response);
            for (int i = 0; i < jArray.length(); i++) {
                final JSONObject jObject = jArray.getJSONObject(i);
                final EventEntity event = parseEventV2(jObject);
                eventList.add(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventList;
    }
}
