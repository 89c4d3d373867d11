/*
 * Gives access to the network handlers and picks one that can supply a user field. One shared
 * instance is created on demand, and each getInstance call stores that call's application context,
 * which the handler getters pass on to the handlers' own getInstance. getAvailableSocialField goes
 * through getAvailableSocialHandler and reads the same field from the handler it returns.
 */
package com.prisalor.common.social;

import android.content.Context;
import android.text.TextUtils;

import com.prisalor.common.social.facebook.FacebookSocialNetworkHandler;
import com.prisalor.common.social.googleplus.GooglePlusSocialNetworkHandler;
import com.prisalor.common.social.profile.ProfileSocialNetworkHandler;
import com.prisalor.common.social.twitter.TwitterSocialNetworkHandler;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkManager {

    private static SocialNetworkManager mInstance;

    private Context mContext;

    public static SocialNetworkManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SocialNetworkManager();
        }
        // The application context is stored instead of the caller's, so the static instance holds
        // no activity. The context from the latest call wins.
        mInstance.mContext = context.getApplicationContext();
        return mInstance;
    }

    public SignInSocialNetworkHandler getFacebookSocialNetworkHandler() {
        return FacebookSocialNetworkHandler.getInstance(mContext);
    }

    public SignInSocialNetworkHandler getTwitterSocialNetworkHandler() {
        return TwitterSocialNetworkHandler.getInstance(mContext);
    }

    public SignInSocialNetworkHandler getGooglePlusSocialNetworkHandler() {
        return GooglePlusSocialNetworkHandler.getInstance(mContext);
    }

    /**
     * The first logged-in handler that has the field: Facebook, Twitter, Google, then (withProfile) the own email profile.
     */
    public CommonSocialNetworkHandler getAvailableSocialHandler(boolean withProfile, BZSocialFieldType fieldType) {
        // If the first handler is signed in without an email and the second has one, an email
        // request returns the second.
        List<CommonSocialNetworkHandler> handlers = new ArrayList<CommonSocialNetworkHandler>();
        handlers.add(getFacebookSocialNetworkHandler());
        handlers.add(getTwitterSocialNetworkHandler());
        handlers.add(getGooglePlusSocialNetworkHandler());
        if (withProfile) {
            handlers.add(ProfileSocialNetworkHandler.getInstance(mContext));
        }
        for (CommonSocialNetworkHandler handler : handlers) {
            // An empty field counts as missing, so a signed-in account with a blank name is
            // skipped.
            if (handler.isLoggedIn() && !TextUtils.isEmpty(getField(handler, fieldType))) {
                return handler;
            }
        }
        return null;
    }

    public String getAvailableSocialField(boolean withProfile, BZSocialFieldType fieldType) {
        CommonSocialNetworkHandler handler = getAvailableSocialHandler(withProfile, fieldType);
        // Null when no handler matched.
        return handler != null ? getField(handler, fieldType) : null;
    }

    /** Nothing listens for sign-in changes: the only caller clears the listener (passes null). */
    public void setOnSocialStatusChangeListener(Object listener) {
    }

    private static String getField(CommonSocialNetworkHandler handler, BZSocialFieldType fieldType) {
        switch (fieldType) {
            case BZSocialFieldName:
                return handler.getUserName();
            case BZSocialFieldEmail:
                return handler.getUserEmail();
            case BZSocialFieldAvatar:
                return handler.getUserProfileURL();
            default:
                // Any other field type reads the user id.
                return handler.getUserID();
        }
    }
}
