package com.prisalor.common.social;

import android.content.Context;

/**
 * A signed-in account of one network. Social types follow BZProfile's avatar types:
 * 0 own email profile, 1 Facebook, 2 Twitter, 3 Google.
 */
public abstract class CommonSocialNetworkHandler {

    protected Context mContext;

    protected void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public abstract void logout(Runnable onLoggedOut);

    public abstract boolean isLoggedIn();

    public abstract String getUserID();

    public abstract String getUserName();

    public abstract String getUserEmail();

    public abstract String getUserProfileURL();

    public abstract int getSocialType();

    /**
     * The account as one JSON member, "network":{...}, so that several join into one object.
     */
    public abstract String getProfileJSONString();
}
