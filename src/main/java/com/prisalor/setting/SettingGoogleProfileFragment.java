/*
 * Google variant of the social-profile settings fragment: it supplies the base fragment with the
 * Google Plus handler, bound to the host activity, and with the profile type key "google".
 */
package com.prisalor.setting;

import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.googleplus.GooglePlusSocialNetworkHandler;

public class SettingGoogleProfileFragment extends SettingSocialProfileFragment {

    @Override
    protected CommonSocialNetworkHandler getSocialNetworkHandler() {
        return GooglePlusSocialNetworkHandler.getInstance(getActivity());
    }

    @Override
    protected String getProfileType() {
        return "google";
    }
}
