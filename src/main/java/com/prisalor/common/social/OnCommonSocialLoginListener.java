/*
 * Shows short toasts through the activity given at construction, while onLoginCompleted stays
 * abstract.
 */
package com.prisalor.common.social;

import android.app.Activity;
import android.widget.Toast;

import com.prisalor.layout.R;

/**
 * Tells the user about a cancelled or failed sign-in; subclasses handle the signed-in account.
 */
public abstract class OnCommonSocialLoginListener implements OnSocialLoginListener {

    private final Activity mActivity;

    public OnCommonSocialLoginListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCancel(CommonSocialNetworkHandler socialHandler) {
        // Shows the same toast whichever network was cancelled.
        Toast.makeText(mActivity, R.string.soc_login_canceled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(CommonSocialNetworkHandler socialHandler, String errorType, String errorMessage) {
        // A message from the network is shown as given, and only null falls back to
        // soc_login_failed. errorType is not shown.
        Toast.makeText(mActivity, errorMessage != null ? errorMessage : mActivity.getString(R.string.soc_login_failed),
                Toast.LENGTH_SHORT).show();
    }
}
