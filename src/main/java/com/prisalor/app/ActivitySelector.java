/*
 * getActivityClass picks the activity for a screen name, and getFragment builds a fresh fragment
 * for it. CommonFragmentActivity calls getFragment with its TAB_FRAGMENT extra and closes itself
 * when the name yields null, so adding a screen means adding a case here.
 */
package com.prisalor.app;

import android.support.v4.app.Fragment;

import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.events.v1.EventsListFragment;
import com.prisalor.events.v2.EventV2DetailFragment;
import com.prisalor.events.v2.EventV2ListFragment;
import com.prisalor.fan_wall.FanWallV2RepliesFragment;
import com.prisalor.gallery.GalleryPreviewActivity;
import com.prisalor.main.HomeFragment;
import com.prisalor.main.WebViewFragment;
import com.prisalor.membership.LoginFragment;
import com.prisalor.membership.MembershipLoginFragment;
import com.prisalor.membership.MembershipRequestAccountFragment;
import com.prisalor.membership.ResetPasswordFragment;
import com.prisalor.membership.SignupBirthdayFragment;
import com.prisalor.membership.SignupFillNameFragment;
import com.prisalor.membership.SignupFragment;
import com.prisalor.membership.SignupPhoneFragment;
import com.prisalor.membership.SignupWithEmailFragment;
import com.prisalor.messages.BZMessageListFragment;
import com.prisalor.messages.BZSubscriptionListFragment;
import com.prisalor.setting.SettingConnectToSocialFragment;
import com.prisalor.setting.SettingFacebookProfileFragment;
import com.prisalor.setting.SettingFragment;
import com.prisalor.setting.SettingGoogleProfileFragment;
import com.prisalor.setting.SettingMembershipFragment;
import com.prisalor.setting.SettingMembershipResetPasswordFragment;
import com.prisalor.setting.SettingProfileFragment;
import com.prisalor.setting.SettingTwitterProfileFragment;
import com.prisalor.setting.SettingUpdatePasswordFragment;

/**
 * The screen registry: each screen name (the TAB_FRAGMENT extra) and each tab type to its activity and fragment.
 */
public class ActivitySelector {

    public static Class<?> getActivityClass(String name) {
        // Only the gallery preview has an activity of its own; every other name, known or not,
        // opens in CommonFragmentActivity.
        if ("GALLERY_PREVIEW_FRAGMENT".equals(name)) {
            return GalleryPreviewActivity.class;
        }
        return CommonFragmentActivity.class;
    }

    /**
     * A new fragment for the screen name, or null for a name the app does not know.
     */
    public static Fragment getFragment(String name) {
        // Switching on a null String throws NullPointerException, so name must not be null;
        // CommonFragmentActivity checks for null before calling. Matching is exact and
        // case-sensitive.
        switch (name) {
            // A new instance is returned on every call, so no fragment is shared between
            // activities.
            case "HOME":
                return new HomeFragment();
            // The v2 and v1 event lists are separate cases, each giving its own list fragment.
            case "EventsV2ViewController":
                return new EventV2ListFragment();
            case "EventsViewController":
                return new EventsListFragment();
            case "MessagesViewController":
                return new BZMessageListFragment();
            case "SettingsViewController":
                return new SettingFragment();
            // The fan wall name opens the replies fragment directly.
            case "FanWallViewController":
                return new FanWallV2RepliesFragment();
            // The signup names are separate cases with one fragment per step: the start screen,
            // email, name, birthday and phone.
            case "SignupViewController":
                return new SignupFragment();
            case "LoginViewController":
                return new LoginFragment();
            case "SignupWithEmailViewController":
                return new SignupWithEmailFragment();
            case "SignupFillNameViewController":
                return new SignupFillNameFragment();
            case "SignupBirthdayViewController":
                return new SignupBirthdayFragment();
            case "SignupPhoneViewController":
                return new SignupPhoneFragment();
            // This reset password name belongs to the login screens; the setting variant below has
            // its own name and fragment.
            case "ResetPasswordViewController":
                return new ResetPasswordFragment();
            // A protected tab name opens the membership login fragment rather than the tab's
            // content.
            case "PROTECTED_VIEW_CONTROLLER":
                return new MembershipLoginFragment();
            case "MembershipRequestAccountFragment":
                return new MembershipRequestAccountFragment();
            case "SETTING_PROFILE_FRAGMENT":
                return new SettingProfileFragment();
            case "SETTING_PROFILE_MEMBERSHIP_FRAGMENT":
                return new SettingMembershipFragment();
            case "SETTING_PROFILE_MEMBERSHIP_RESET_FRAGMENT":
                return new SettingMembershipResetPasswordFragment();
            case "SETTING_UPDATE_PASSWORD_FRAGMENT":
                return new SettingUpdatePasswordFragment();
            case "SETTING_CONNECT_TO_SOCIAL":
                return new SettingConnectToSocialFragment();
            case "SETTING_PROFILE_FACEBOOK_FRAGMENT":
                return new SettingFacebookProfileFragment();
            case "SETTING_PROFILE_TWITTER_FRAGMENT":
                return new SettingTwitterProfileFragment();
            case "SETTING_PROFILE_GOOGLE_FRAGMENT":
                return new SettingGoogleProfileFragment();
            case "WEB_VIEW_SINGLE_FRAGMENT":
                return new WebViewFragment();
            // Both detail names share the v2 detail fragment, so a v1 event detail opens in the v2
            // screen.
            case "EVENTS_V2_DETAIL_FRAGMENT":
            case "EVENTS_DETAIL_FRAGMENT":
                return new EventV2DetailFragment();
            case "BZSubscriptionListFragment":
                return new BZSubscriptionListFragment();
            // Null tells the caller the name is unknown; CommonFragmentActivity then finishes
            // instead of showing an empty screen.
            default:
                return null;
        }
    }
}
