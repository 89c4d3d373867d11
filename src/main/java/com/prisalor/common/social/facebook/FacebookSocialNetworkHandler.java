/*
 * Single shared handler built with the key "facebook" and BZProfile's Facebook avatar type. The
 * private constructor leaves getInstance as the only way in; it creates the handler once and
 * updates its context on every call.
 */
package com.prisalor.common.social.facebook;

import android.content.Context;

import com.prisalor.common.social.SignInSocialNetworkHandler;
import com.prisalor.model.BZProfile;

public class FacebookSocialNetworkHandler extends SignInSocialNetworkHandler {

    private static FacebookSocialNetworkHandler mInstance;

    private FacebookSocialNetworkHandler() {
        super("facebook", BZProfile.AVATAR_TYPE_FACEBOOK);
    }

    public static FacebookSocialNetworkHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FacebookSocialNetworkHandler();
        }
        mInstance.setContext(context);
        return mInstance;
    }
}
