/*
 * Turns a JSON array of comment objects into CommentEntity instances.
 */
package com.prisalor.fan_wall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanWallJsonParser {

    public static List<CommentEntity> parseFanComments(String response) {
        List<CommentEntity> comments = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // "time" is in seconds. Multiplying by 1000 fits the constructor, which divides
                // back: 1700 becomes 1700000 and is stored as 1700.
                CommentEntity comment = new CommentEntity(object.optLong("time") * 1000L,
                        object.optString("title"), object.optString("comment"), object.optString("avatar"));
                // optString returns "" for a missing key, so absent fields become empty strings,
                // not null.
                comment.setId(object.optString("id"));
                comment.setUploadImageUrl(object.optString("image"));
                comment.setReplies(object.optInt("replies"));
                comment.setBackground(object.optString("background"));
                comments.add(comment);
            }
        } catch (JSONException e) {
            // On malformed input, the comments parsed before the error are kept; if the top-level
            // array itself fails to parse, the list is empty.
            e.printStackTrace();
        }
        return comments;
    }
}
