package com.prisalor.common.social.profile;

import android.content.Context;
import android.text.TextUtils;

import com.prisalor.app.AppCore;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.model.BZProfile;

import org.json.JSONObject;

/**
 * The app's own email account: the device user with the email kept in BZProfile.
 * It is signed in by the sign-up and log-in screens, so login only reports whether it is.
 */
public class ProfileSocialNetworkHandler extends CommonSocialNetworkHandler {

    private static ProfileSocialNetworkHandler mInstance;

    /**
     * There is a single instance, and each call replaces its context with the caller's.
     */
    public static ProfileSocialNetworkHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ProfileSocialNetworkHandler();
        }
        mInstance.setContext(context);
        return mInstance;
    }

    public String getEmailAccount() {
        return BZProfile.getInstance().email;
    }

    /**
     * Keeps the name the caller has already posted (updateProfileInfo) in the stored profile.
     */
    public void postName(String name, Runnable onPosted) {
        BZProfile profile = BZProfile.getInstance();
        profile.name = name;
        // Saved before onPosted runs, which happens on the calling thread.
        profile.storeProfile();
        if (onPosted != null) {
            onPosted.run();
        }
    }

    /**
     * Keeps the birthday ("month/day") the caller has already posted (updateProfileInfo) in the stored profile.
     */
    public void postBirthday(String birthday, Runnable onPosted) {
        BZProfile profile = BZProfile.getInstance();
        profile.birthday = birthday;
        profile.storeProfile();
        if (onPosted != null) {
            onPosted.run();
        }
    }

    @Override
    public void logout(Runnable onLoggedOut) {
        // Only the device user id is cleared; the stored profile, email included, stays.
        AppCore.getInstance().getAppSettings().clearDeviceUserId(mContext);
        if (onLoggedOut != null) {
            onLoggedOut.run();
        }
    }

    @Override
    public boolean isLoggedIn() {
        // Needs both a device user id and a non-empty profile email.
        return AppCore.getInstance().getAppSettings().isDeviceUserIdSet(mContext)
                && !TextUtils.isEmpty(getEmailAccount());
    }

    @Override
    public String getUserID() {
        // The email doubles as the user id.
        return getEmailAccount();
    }

    @Override
    public String getUserName() {
        return BZProfile.getInstance().name;
    }

    @Override
    public String getUserEmail() {
        return getEmailAccount();
    }

    @Override
    public String getUserProfileURL() {
        return BZProfile.getInstance().avatarImagePath;
    }

    @Override
    public int getSocialType() {
        return BZProfile.AVATAR_TYPE_EMAIL;
    }

    @Override
    public String getProfileJSONString() {
        // Returns a JSON member such as "email":"...", not a whole object.
        return JSONObject.quote("email") + ":" + JSONObject.quote(getEmailAccount());
    }
}
