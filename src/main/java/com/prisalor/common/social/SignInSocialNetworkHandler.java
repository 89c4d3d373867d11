/*
 * Keeps one network's sign-in in a private SharedPreferences file named after that network. login
 * hands off to SignInStandIn and, on success, stores the id, name, email and avatar before
 * notifying the listener. logout signs out there and clears the file. Each getter reads the file
 * again, so the sign-in survives restarts, and isLoggedIn holds exactly when a non-empty id is
 * stored. setContext must be called first, because the preferences come from mContext.
 */
package com.prisalor.common.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import signin.SignInStandIn;

/**
 * A network account signed in through the sign-in stand-in, kept in SharedPreferences.
 */
public abstract class SignInSocialNetworkHandler extends CommonSocialNetworkHandler {

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_AVATAR = "avatar";

    /**
     * Names the preferences file (social_ followed by the network) and the member key in
     * getProfileJSONString, and is passed to SignInStandIn.
     */
    private final String mNetwork;
    private final int mSocialType;

    protected SignInSocialNetworkHandler(String network, int socialType) {
        mNetwork = network;
        mSocialType = socialType;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("social_" + mNetwork, Context.MODE_PRIVATE);
    }

    public void login(final OnSocialLoginListener listener, String... permissions) {
        SignInStandIn.signIn(mNetwork, new SignInStandIn.Callback() {
            @Override
            public void onSignedIn(String id, String name, String email, String avatarUrl) {
                // apply writes to disk in the background but updates the in-memory values at once,
                // so the listener, which is called after the edit, already sees the new account.
                getPreferences().edit()
                        .putString(KEY_ID, id)
                        .putString(KEY_NAME, name)
                        .putString(KEY_EMAIL, email)
                        .putString(KEY_AVATAR, avatarUrl)
                        .apply();
                listener.onLoginCompleted(SignInSocialNetworkHandler.this);
            }

            @Override
            public void onCancel() {
                listener.onCancel(SignInSocialNetworkHandler.this);
            }
        });
    }

    @Override
    public void logout(Runnable onLoggedOut) {
        SignInStandIn.signOut(mNetwork);
        // The stored values are cleared right after signOut, and onLoggedOut then runs on the same
        // thread.
        getPreferences().edit().clear().apply();
        if (onLoggedOut != null) {
            onLoggedOut.run();
        }
    }

    @Override
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserID());
    }

    @Override
    public String getUserID() {
        return getPreferences().getString(KEY_ID, null);
    }

    @Override
    public String getUserName() {
        return getPreferences().getString(KEY_NAME, null);
    }

    @Override
    public String getUserEmail() {
        return getPreferences().getString(KEY_EMAIL, null);
    }

    @Override
    public String getUserProfileURL() {
        return getPreferences().getString(KEY_AVATAR, null);
    }

    @Override
    public int getSocialType() {
        return mSocialType;
    }

    @Override
    public String getProfileJSONString() {
        JSONObject info = new JSONObject();
        try {
            info.put("userid", getUserID());
            info.put("username", getUserName());
            info.put("email", getUserEmail());
            info.put("avatar", getUserProfileURL());
            info.put("social", mNetwork);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Produces a member, not an object. For network twitter it gives
        // "twitter":{"userid":...,"social":"twitter"}. JSONObject.put with a null value removes
        // the key, so fields that were never stored are left out.
        return JSONObject.quote(mNetwork) + ":" + info.toString();
    }
}
