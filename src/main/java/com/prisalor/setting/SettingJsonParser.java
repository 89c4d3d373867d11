/*
 * Turns the server's settings reply, a JSON array whose first element is an object, into a
 * SettingResponseInfo and copies parts of it into the shared BZProfile instance. parseSetting
 * reads the top-level flags, copies the three social-enabled flags into the profile and stores it,
 * then hands the optional user_profile object to parseProfile and the optional user_info object to
 * parseUserInfo. When user_info is missing or has no keys, every social connection in the profile
 * is cleared and hasUserInfo depends only on whether user_profile gave a non-empty email. Each
 * path calls storeProfile after changing the profile.
 */
package com.prisalor.setting;

import com.prisalor.model.BZProfile;
import com.prisalor.parser.JsonParserCommon;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Parses the setting info description from the server.
 * 
 */
public class SettingJsonParser extends JsonParserCommon {
	
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static SettingJsonParser parser;
	
	public static SettingJsonParser getInstance() {
		if (parser == null) {
			parser = new SettingJsonParser();
		}
		return parser;
	}
	
	/**
	 * Parses the json string.
	 * @param jsonString
	 * @return
	 */
	public SettingResponseInfo parseSetting(String jsonString) {
		// Created before the try, so a failure part way through still returns an object holding
		// the fields set before the exception and defaults for the rest.
		SettingResponseInfo responseInfo = new SettingResponseInfo();
		try {             
    		// Only the first element of the top-level array is read; a string that is not an
    		// array, or an empty array, throws and ends in the catch below.
    		JSONObject reader = JSONArrayInstrumentation.init(jsonString).getJSONObject(0);
    		responseInfo.show_tos = getBooleanValue(reader, "show_tos");
    		responseInfo.tos_url = getStringValue(reader, "tos_url");
    		responseInfo.pp_url = getStringValue(reader, "pp_url");
    		// The show_user_profile flag is what fills the email field of the response.
    		responseInfo.email = getBooleanValue(reader, "show_user_profile");
    		responseInfo.show_social = getBooleanValue(reader, "show_social");
    		responseInfo.facebook = getBooleanValue(reader, "facebook");
    		responseInfo.twitter = getBooleanValue(reader, "twitter");
    		responseInfo.google = getBooleanValue(reader, "google");
    		
    		// The enabled flags are saved here, before any nested object is read, so they stay
    		// stored even if a later step throws.
    		BZProfile profile = BZProfile.getInstance();
    		profile.facebookEnabled = responseInfo.facebook;
    		profile.twitterEnabled = responseInfo.twitter;
    		profile.googleEnabled = responseInfo.google;
    		profile.storeProfile();
    		
    		// Profile
    		JSONObject userProfileObject = getJSONValue(reader, "user_profile");
    		if (userProfileObject != null) {
    			parseProfile(userProfileObject);
    		}
    		
    		// User Info
    		JSONObject userInfoObject = getJSONValue(reader, "user_info");
    		if (userInfoObject != null) {
				// An empty user_info object ({}) takes the same path as a missing one, so no
				// social info is parsed from it.
				if (userInfoObject.keys().hasNext()) {
					responseInfo.hasUserInfo = true;
					parseUserInfo(userInfoObject);
				} 
				else {
					// Clear social connections
					profile.googleConnected = false;
					profile.googleInfo = null;
					profile.facebookConnected = false;
					profile.facebookInfo = null;
					profile.twitterConnected = false;
					profile.twitterInfo = null;
					
					// With no social info, hasUserInfo is still true when user_profile carried any
					// non-empty email; an empty email, or no user_profile at all, gives false.
					if (userProfileObject != null && !getStringValue(userProfileObject, "email").isEmpty()) {
						responseInfo.hasUserInfo = true;
					} else {
						responseInfo.hasUserInfo = false;
					}
					profile.storeProfile();
				}				
			}
			else {
				// Clear social connections
				profile.googleConnected = false;
				profile.googleInfo = null;
				profile.facebookConnected = false;
				profile.facebookInfo = null;
				profile.twitterConnected = false;
				profile.twitterInfo = null;
				
				if (userProfileObject != null && !getStringValue(userProfileObject, "email").isEmpty()) {
					responseInfo.hasUserInfo = true;
				} else {
					responseInfo.hasUserInfo = false;
				}
				profile.storeProfile();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseInfo;
	}
	
	/**
	 * Parses the user profile info.
	 * @param profileObject
	 */
	private void parseProfile(JSONObject profileObject) {
		// If a getter throws, the fields assigned so far stay on the in-memory profile, but
		// storeProfile below is not reached.
		try {
			BZProfile profile = BZProfile.getInstance();
			profile.name = getStringValue(profileObject, "name");
			profile.email = getStringValue(profileObject, "email");
			profile.birthday = getStringValue(profileObject, "birthday");
			profile.avatarImagePath = getStringValue(profileObject, "avatar");
			profile.avatarType = getIntValue(profileObject, "avatar_type");
			profile.signedUpWithEmail = getBooleanValue(profileObject, "signed_up_with_email");
			profile.storeProfile();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the user info.
	 * @param infoObject
	 */
	private void parseUserInfo(JSONObject infoObject) {
		// Each network is handled the same way: a present object marks it connected and wraps it
		// in a SocialInfo, while a missing one clears both fields, so a connection from an earlier
		// parse does not outlive a reply that omits it.
		BZProfile profile = BZProfile.getInstance();
		
		JSONObject obj = getJSONValue(infoObject, "facebook");
		if (obj != null) {
			profile.facebookConnected = true;
			profile.facebookInfo = new SocialInfo(obj);
		}
		else {
			profile.facebookConnected = false;
			profile.facebookInfo = null;
		}
		
		obj = getJSONValue(infoObject, "twitter");
		if (obj != null) {
			profile.twitterConnected = true;
			profile.twitterInfo = new SocialInfo(obj);
		}
		else {
			profile.twitterConnected = false;
			profile.twitterInfo = null;
		}
		
		obj = getJSONValue(infoObject, "google");
		if (obj != null) {
			profile.googleConnected = true;
			profile.googleInfo = new SocialInfo(obj);
		}
		else {
			profile.googleConnected = false;
			profile.googleInfo = null;
		}

		// One save covers all three networks, after every field has been set.
		profile.storeProfile();
	}
}
