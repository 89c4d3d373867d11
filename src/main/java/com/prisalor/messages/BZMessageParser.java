/*
 * Turns JSON text from the server into message entities and subscription list entries, using the
 * field readers of JsonParserCommon. A single shared instance is created lazily in getInstance.
 * Both parse methods catch every exception, print it and return what they built so far.
 */
package com.prisalor.messages;

import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.parser.JsonParserCommon;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BZMessageParser extends JsonParserCommon {
	private static BZMessageParser parser;

	/**
	 * Static 'instance' method
	 */
	public static BZMessageParser getInstance() {
		// Created on first use; later calls return the same instance.
		if (null == parser) {
			parser = new BZMessageParser();
		}

		return parser;
	}

	/**
	 * Reads the "subscriptions" array of a JSON object into entries with id, name as title and
	 * selected flag. Returns null when the array is missing, empty or the text cannot be parsed; a
	 * failure part-way returns the entries read before it.
	 */
	public final List<CommonListEntity> getSubscriptions(String data) {
		List<CommonListEntity> subscriptions = null;

		try {
			JSONObject parent = JSONObjectInstrumentation.init(data);

			JSONArray array = parent.optJSONArray("subscriptions");
			if (array != null) {
				final int size = array.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = array.getJSONObject(i);

					final CommonListEntity subscription = new CommonListEntity();

					subscription.setId(getValue(obj, "id"));
					subscription.setTitle(getValue(obj, "name"));
					subscription.setSelected(getBooleanValue(obj, "selected"));
					
					// The list is created only when the first entry is read, which is why no
					// entries means null, not an empty list.
					if (subscriptions == null) {
						subscriptions = new ArrayList<CommonListEntity>();
					}

					subscriptions.add(subscription);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subscriptions;
	}

	/**
	 * Expects a top-level JSON array of messages. Never returns null: unparsable text gives an
	 * empty list and a failure part-way keeps the messages read before it.
	 */
	public final List<BZMessageEntity> parseMessages(String data) {
		List<BZMessageEntity> messageList = new ArrayList<BZMessageEntity>();

		try {
			JSONArray array = JSONArrayInstrumentation.init(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				BZMessageEntity message = new BZMessageEntity();

				message.setId(getValue(obj, "id"));
				message.setTitle(getValue(obj, "title"));
				message.setHeading(getValue(obj, "heading"));
				// The "date" field is read as a long timestamp.
				message.setTimeStamp(getLongValue(obj, "date"));
				message.setBackground(getValue(obj, "background"));

				//Rich properties
				message.setTabId(getValue(obj, "rich_tab_id"));
				message.setType(getIntValue(obj, "rich_type"));
				message.setUrl(getValue(obj, "rich_url"));
				message.setCategoryId(getValue(obj, "rich_cat_id"));
				message.setDetailId(getValue(obj, "rich_detail_id"));

				messageList.add(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return messageList;
	}

}
