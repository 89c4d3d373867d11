/*
 * Singleton that turns the "geofence_messages" array of a push payload into message entities.
 * BZMessageParser builds the entities, and each one is then paired by index with its JSON element
 * to copy in coordinates, radius, the once flag and the expiry.
 */
package com.prisalor.push;

import com.prisalor.messages.BZMessageEntity;
import com.prisalor.messages.BZMessageParser;
import com.prisalor.parser.JsonParserCommon;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageJsonParser extends JsonParserCommon {
    private static PushMessageJsonParser parser;

    /**
     * Creates the shared instance on the first call, and later calls return that same instance.
     */
    public static PushMessageJsonParser getInstance() {
        if (null == parser) {
            parser = new PushMessageJsonParser();
        }
        return parser;
    }

    public List<BZMessageEntity> parseGeofenceNotifications(JSONObject data, boolean isGeofence) {
        JSONArray array = data.optJSONArray("geofence_messages");
        // When the key is absent, array is null and String.valueOf passes the text "null" to the
        // parser.
        List<BZMessageEntity> messageList = BZMessageParser.getInstance().parseMessages(String.valueOf(array));
        try {
            for (int i = 0; i < messageList.size(); i++) {
                // Pairs the i-th parsed message with the array element at the same index.
                JSONObject obj = array.getJSONObject(i);
                BZMessageEntity message = messageList.get(i);
                message.setGeofenceEnabled(isGeofence);
                message.setLatitude(getValue(obj, "latitude"));
                message.setLongitude(getValue(obj, "longitude"));
                message.setRadius(getValue(obj, "radius"));
                message.setGeofencePushNoteOnce(getBooleanValue(obj, "once"));
                // A missing or blank "active_till" gives 0.
                message.setActiveTill(getLongValue(obj, "active_till"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageList;
    }
}
