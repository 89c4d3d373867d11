/*
 * Twitter's account handler: a lazily created singleton with the network name twitter and the
 * Twitter avatar type. Each getInstance call replaces its context with the given context's
 * application context.
 */
package com.prisalor.common.social.twitter;

import android.content.Context;

import com.prisalor.common.social.SignInSocialNetworkHandler;
import com.prisalor.model.BZProfile;

public class TwitterSocialNetworkHandler extends SignInSocialNetworkHandler {

    private static TwitterSocialNetworkHandler mInstance;

    private TwitterSocialNetworkHandler() {
        super("twitter", BZProfile.AVATAR_TYPE_TWITTER);
    }

    public static TwitterSocialNetworkHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TwitterSocialNetworkHandler();
        }
        mInstance.setContext(context);
        return mInstance;
    }
}
