/*
 * Twitter variant of the social-profile settings fragment: it supplies the base fragment with the
 * Twitter handler, bound to the host activity, and with the profile type key "twitter".
 */
package com.prisalor.setting;

import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.twitter.TwitterSocialNetworkHandler;

public class SettingTwitterProfileFragment extends SettingSocialProfileFragment {

    @Override
    protected CommonSocialNetworkHandler getSocialNetworkHandler() {
        return TwitterSocialNetworkHandler.getInstance(getActivity());
    }

    @Override
    protected String getProfileType() {
        return "twitter";
    }
}
