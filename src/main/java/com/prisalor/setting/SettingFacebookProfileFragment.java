/*
 * Facebook variant of the social-profile settings fragment: it supplies the base fragment with the
 * Facebook handler, bound to the host activity, and with the profile type key "facebook".
 */
package com.prisalor.setting;

import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.facebook.FacebookSocialNetworkHandler;

public class SettingFacebookProfileFragment extends SettingSocialProfileFragment {

    @Override
    protected CommonSocialNetworkHandler getSocialNetworkHandler() {
        return FacebookSocialNetworkHandler.getInstance(getActivity());
    }

    @Override
    protected String getProfileType() {
        return "facebook";
    }
}
