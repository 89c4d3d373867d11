/*
 * Single shared handler built with the key "google" and BZProfile's Google avatar type. The
 * private constructor leaves getInstance as the only way in; it creates the handler once and
 * updates its context on every call.
 */
package com.prisalor.common.social.googleplus;

import android.content.Context;

import com.prisalor.common.social.SignInSocialNetworkHandler;
import com.prisalor.model.BZProfile;

public class GooglePlusSocialNetworkHandler extends SignInSocialNetworkHandler {

    private static GooglePlusSocialNetworkHandler mInstance;

    private GooglePlusSocialNetworkHandler() {
        super("google", BZProfile.AVATAR_TYPE_GOOGLE);
    }

    public static GooglePlusSocialNetworkHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GooglePlusSocialNetworkHandler();
        }
        mInstance.setContext(context);
        return mInstance;
    }
}
