/*
 * Keeps the loyalty offer from a server reply in private shared preferences, as a JSON string.
 */
package com.prisalor.loyalty;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyHandler {
    private static final String PREFERENCES_NAME = "loyalty";
    private static final String KEY_OFFER = "loyalty_offer";

    private static LoyaltyHandler sInstance;
    private Context mContext;

    public static LoyaltyHandler getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new LoyaltyHandler();
        }
        // The context is replaced with the application context on every call, so the singleton
        // holds no activity.
        sInstance.mContext = activity.getApplicationContext();
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void saveLoyaltyOffer(String response) {
        try {
            // Only the "loyalty" object is kept. When it is absent, the offer saved earlier stays
            // in place; when the reply cannot be parsed, the error is printed and nothing changes.
            JSONObject offer = new JSONObject(response).optJSONObject("loyalty");
            if (offer != null) {
                getPreferences().edit().putString(KEY_OFFER, offer.toString()).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLoyaltyOffer() {
        // Returns null until an offer has been saved.
        return getPreferences().getString(KEY_OFFER, null);
    }
}
