package com.prisalor.main;

import android.app.Activity;
import android.content.Intent;

import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;
import com.prisalor.membership.SignupSettings;

public class AfterAppLoadingHandler {

    /**
     * Opens the members' login of a members-only app until a member logs in, the sign-up screen while
     * sign-up is on and the user has neither signed up nor skipped it (unless skipSignup or a member),
     * else the home; finishes the calling activity.
     */
    public static void openHome(Activity activity, boolean skipSignup) {
        AppSettings settings = AppCore.getInstance().getAppSettings();
        boolean member = MembershipManager.getInstance().isActive();
        boolean signup = !skipSignup && !member && settings.isSignupEnabled() && !AppCore.getInstance().isSignupSkipped()
                && !settings.isDeviceUserIdSet(activity);
        String name = SignupSettings.getInstance().isMembershipEnabled && !member ? "PROTECTED_VIEW_CONTROLLER"
                : signup ? "SignupViewController" : "HOME";
        Intent intent = new Intent(activity, ActivitySelector.getActivityClass(name));
        intent.putExtra("TAB_FRAGMENT", name);
        intent.putExtra("TAB_LABEL", activity.getString(R.string.app_name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
