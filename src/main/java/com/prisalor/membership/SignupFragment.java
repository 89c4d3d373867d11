/*
 * Shows the onboarding sign-up screen. It chooses which sign-in options, header, logo and dismiss
 * buttons to show from the sign-up settings, the membership state, the tab that opened it and the
 * launching intent's extras. Facebook, Twitter and Google logins put their account data into
 * loadPostData. The reply text given to tryParseData is parsed into mResponse, which
 * updateControlsWithData then reads to decide whether to go home. Email sign-up and login open
 * separate screens; a RESULT_OK under request code 50, or a tap on Not Now, marks sign-up as
 * skipped and then either returns to the caller or opens home.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.api.navigation.TabsManager;
import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.OnSocialLoginListener;
import com.prisalor.common.social.SocialNetworkManager;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.main.AfterAppLoadingHandler;
import com.prisalor.model.Tab;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.Map;

public class SignupFragment extends CommonMembershipFragment {

    private ViewGroup mVGLogin;
    private Button mBtnNotNow;
    private Button mBtnClose;

    private ViewGroup mVGEmailSignup;
    private ViewGroup mVGEmail;
    private ViewGroup mVGTWConnect;
    private ViewGroup mVGGGConnect;
    private ViewGroup mVGFBConnect;

    private Button mBtnLogin;
    private TextView mTVLoginDesc;

    /**
     * Set once in onCreate from the IS_REDEMPTION extra, false when the extra is absent; it is
     * read only when a loyalty tab's trigger is redemption-required.
     */
    private boolean mRedemption;

    /**
     * Result of the latest tryParseData call; null before any reply is parsed or when the reply
     * text is not valid JSON.
     */
    private SignupApiResponse mResponse;
    private TextView mTVHeader;
    private View mVGLoginForm;
    private ImageView mIVLogo;

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_signup;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRedemption = getIntent().getBooleanExtra("IS_REDEMPTION", false);
    }

    @Override
    protected void initViews(ViewGroup root) {
        mBtnClose = root.findViewById(R.id.btn_close);
        mIVLogo = root.findViewById(R.id.iv_branding_logo);
        mTVHeader = root.findViewById(R.id.tv_header);
        // The header appears only when the screen was opened for a tab, and its text is filled
        // further down only for loyalty and reservation tabs.
        if (mTabId != null) {
            mTVHeader.setVisibility(View.VISIBLE);
        } else {
            mTVHeader.setVisibility(View.GONE);
        }

        mVGLoginForm = root.findViewById(R.id.vg_member_container);

        // On tablets the form is narrowed by a large margin on both sides; the existing params
        // object is changed in place.
        if(AppCore.getInstance().isTablet()) {
            LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) mVGLoginForm.getLayoutParams();
            lParam.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
            lParam.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
        }

        mVGEmailSignup = root.findViewById(R.id.email_connect);
        mVGEmail = root.findViewById(R.id.vg_email);
        // Each sign-in option shows only when signupContent exists and its own flag is set, so a
        // missing signupContent hides all four; the login row below follows the email flag as
        // well.
        mVGEmail.setVisibility((mSettings.signupContent != null && mSettings.signupContent.email) ? View.VISIBLE : View.GONE);
        mVGTWConnect = root.findViewById(R.id.twitter_connect);
        mVGTWConnect.setVisibility(((mSettings.signupContent != null && mSettings.signupContent.twitter) ? View.VISIBLE : View.GONE));
        mVGFBConnect = root.findViewById(R.id.facebook_connect);
        mVGFBConnect.setVisibility(((mSettings.signupContent != null && mSettings.signupContent.facebook) ? View.VISIBLE : View.GONE));
        mVGGGConnect = root.findViewById(R.id.google_connect);
        mVGGGConnect.setVisibility(((mSettings.signupContent != null && mSettings.signupContent.google) ? View.VISIBLE : View.GONE));

        mVGLogin = root.findViewById(R.id.vg_login_container);
        mVGLogin.setVisibility((mSettings.signupContent != null && mSettings.signupContent.email) ? View.VISIBLE : View.GONE);
        mBtnLogin = root.findViewById(R.id.login_button);
        mTVLoginDesc = root.findViewById(R.id.txt_description);
        mBtnNotNow = root.findViewById(R.id.not_now_button);

        // An active membership of type 1 takes a short path: Close and logo show, the email row,
        // login row and Not Now hide, and the return skips all tab-specific header and button
        // handling. The social rows keep the visibility set above.
        if (MembershipManager.getInstance().isActive() && MembershipManager.getInstance().getType() == 1) {
            mBtnClose.setVisibility(View.VISIBLE);
            mIVLogo.setVisibility(View.VISIBLE);
            mVGEmail.setVisibility(View.GONE);
            mVGLogin.setVisibility(View.GONE);
            mBtnNotNow.setVisibility(View.GONE);

            return;
        }

        if (mTabId != null) {
            Tab tab = TabsManager.getInstance().getTab(mTabId);
            // Controller names are compared without regard to case.
            if (tab.getViewController().equalsIgnoreCase("LoyaltyTabViewController")) {
                if (mSettings.loyaltyTabContent != null && mSettings.loyaltyTabContent.head != null) {
                    mTVHeader.setText(Html.fromHtml(mSettings.loyaltyTabContent.head));
                }
                // Without loyalty content the trigger falls back to always-required, which hides
                // Not Now.
                int trigger = mSettings.loyaltyTabContent != null
                        ? mSettings.loyaltyTabContent.trigger : SignupRequiredTabContent.SIGNUP_ALWAYS_REQUIRED;
                // Example: a redemption-required trigger with IS_REDEMPTION false reaches the last
                // branch and shows Not Now; the same trigger with the extra set to true hides it.
                if (trigger == SignupRequiredTabContent.SIGNUP_ALWAYS_REQUIRED) {
                    mBtnNotNow.setVisibility(View.GONE);
                } else if (mRedemption && trigger == SignupRequiredTabContent.SIGNUP_REDEMPTION_REQUIRED) {
                    mBtnNotNow.setVisibility(View.GONE);
                } else {
                    mBtnNotNow.setVisibility(View.VISIBLE);
                }

                mIVLogo.setVisibility(View.GONE);
            } else if (tab.getViewController().equalsIgnoreCase("ReservationViewController")) {
                if (mSettings.reservationTabContent != null && mSettings.reservationTabContent.head != null) {
                    mTVHeader.setText(Html.fromHtml(mSettings.reservationTabContent.head));
                }
                mIVLogo.setVisibility(View.GONE);
            } else {
                // For any other tab only the logo is changed, so Not Now keeps whatever visibility
                // the layout gives it.
                mIVLogo.setVisibility(View.VISIBLE);
            }

            // Every screen opened for a tab can be closed, and its form gets a medium top margin
            // below the header.
            mBtnClose.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) mVGLoginForm.getLayoutParams();
            lParam.topMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_medium1);
        } else {
            mIVLogo.setVisibility(View.VISIBLE);
            // Outside a tab, Not Now depends on the skip flag read from the SignupSettings
            // singleton rather than from mSettings.
            mBtnNotNow.setVisibility(SignupSettings.getInstance().signupContent != null
                    && SignupSettings.getInstance().signupContent.skip ? View.VISIBLE : View.GONE);

            // Request code 42 overrides the skip flag: Not Now hides and Close shows. The default
            // here is 0, so a missing extra never matches.
            int requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
            if (requestCode == 42) {
                mBtnNotNow.setVisibility(View.GONE);
                mBtnClose.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void applyUIStyle() {
        loadLogo(mIVLogo);
        // The email row takes the button colors, while the description, header, login and Not Now
        // take the section text color; Close uses the two-colour overload with that colour passed
        // twice.
        ViewUtils.setCompundButtonStyle(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(), mVGEmailSignup);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTVLoginDesc);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTVHeader);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mBtnLogin);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mBtnNotNow);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mUISettings.getSectionTextColor(), mBtnClose);
    }

    @Override
    protected String getRequestUrl() {
        return "onboarding_signup.php";
    }

    @Override
    protected void loadPostData(Map<String, String> postParams) {
        // Runs for every post built here, including the social login posts, so each one carries
        // the app code; the device user id is added only when it is present and non-empty. The
        // base implementation runs last and receives the filled map.
        postParams.put("app_code", cacher().getAppCode());

        AppSettings appSettings = AppCore.getInstance().getAppSettings();
        String deviceUserId = appSettings.getDeviceUserId(getHoldActivity());
        if (StringUtils.isNotEmpty(deviceUserId)) {
            postParams.put("deviceUserId", deviceUserId);
        }

        super.loadPostData(postParams);
    }

    @Override
    protected boolean tryParseData(String responseStr) {
        mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(responseStr);

        // Only a successful reply is handed to SigningHandler; a failed or unparseable reply
        // changes nothing but mResponse.
        if (mResponse != null && mResponse.success) {
            SigningHandler.getInstance(getHoldActivity()).handle(mResponse);
        }

        // Returns true in every case, including when mResponse is null, so the outcome is decided
        // by updateControlsWithData and not by this value.
        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);

        // Relies on tryParseData having set mResponse first; only a successful reply leaves for
        // home, and otherwise the form stays on screen.
        if (mResponse != null && mResponse.success) {
            goHome();
        }
    }

    @Override
    protected void setupListeners() {
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result or marking sign-up as skipped.
                getHoldActivity().finish();
            }
        });
        mVGFBConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Facebook login asks for these two permissions; the Twitter and Google calls pass
                // none.
                String[] permissions = {"publish_actions", "email"};
                SocialNetworkManager.getInstance(getContext()).getFacebookSocialNetworkHandler().login(new OnSocialLoginListener() {
                    @Override
                    public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                        // On success the provider's user id, email and profile JSON go into a
                        // fresh map with the action name, and loadPostData then adds the app code
                        // and device user id. Twitter and Google build the same map with their own
                        // action names.
                        Map<String, String> postParams = AppHttpUtils.getEmptyParams();
                        postParams.put("action", "facebookLogin");
                        postParams.put("accountId", socialHandler.getUserID());
                        postParams.put("social_email", socialHandler.getUserEmail());
                        postParams.put("user_info", socialHandler.getProfileJSONString());
                        loadPostData(postParams);
                    }


                    // Cancel and error leave the screen as it is.
                    @Override
                    public void onCancel(CommonSocialNetworkHandler socialHandler) {

                    }

                    @Override
                    public void onError(CommonSocialNetworkHandler socialHandler, String errorReason, String errorMessage) {

                    }
                }, permissions);
            }
        });
        mVGTWConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialNetworkManager.getInstance(getContext()).getTwitterSocialNetworkHandler().login(new OnSocialLoginListener() {
                    @Override
                    public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                        Map<String, String> postParams = AppHttpUtils.getEmptyParams();
                        postParams.put("action", "twitterLogin");
                        postParams.put("accountId", socialHandler.getUserID());
                        postParams.put("social_email", socialHandler.getUserEmail());
                        postParams.put("user_info", socialHandler.getProfileJSONString());
                        loadPostData(postParams);
                    }

                    @Override
                    public void onCancel(CommonSocialNetworkHandler socialHandler) {

                    }

                    @Override
                    public void onError(CommonSocialNetworkHandler socialHandler, String errorReason, String errorMessage) {
                        // Twitter is the only provider here that shows its errors, as a short
                        // toast, and only when a message is supplied.
                        if (errorMessage != null) {
                            Toast.makeText(getHoldActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });

        mVGGGConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialNetworkManager.getInstance(getContext()).getGooglePlusSocialNetworkHandler().login(new OnSocialLoginListener() {
                    @Override
                    public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                        Map<String, String> postParams = AppHttpUtils.getEmptyParams();
                        postParams.put("action", "googleLogin");
                        postParams.put("accountId", socialHandler.getUserID());
                        postParams.put("social_email", socialHandler.getUserEmail());
                        postParams.put("user_info", socialHandler.getProfileJSONString());
                        loadPostData(postParams);
                    }

                    @Override
                    public void onCancel(CommonSocialNetworkHandler socialHandler) {

                    }

                    @Override
                    public void onError(CommonSocialNetworkHandler socialHandler, String errorReason, String errorMessage) {

                    }
                });
            }
        });
        mVGEmailSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailSignupIntent = new Intent(getHoldActivity(),
                        ActivitySelector.getActivityClass("SignupWithEmailViewController"));
                // All extras of the launching intent are copied, and then TAB_FRAGMENT selects the
                // email sign-up screen.
                emailSignupIntent.putExtras(getIntent());
                emailSignupIntent.putExtra("TAB_FRAGMENT", "SignupWithEmailViewController");
                // With no caller waiting for a result, or no REQUEST_CODE extra (default -1), the
                // child starts under 50 so that onActivityResult here handles its outcome.
                // Otherwise the caller's code is forwarded both as the request code and as an
                // extra, and the result goes to the base onActivityResult.
                int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
                if (getHoldActivity().getCallingActivity() == null || requestCode == -1) {
                    startActivityForResult(emailSignupIntent, 50);
                } else {
                    emailSignupIntent.putExtra("REQUEST_CODE", requestCode);
                    startActivityForResult(emailSignupIntent, requestCode);
                }
            }
        });
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("LoginViewController"));
                loginIntent.putExtras(getIntent());
                loginIntent.putExtra("TAB_FRAGMENT", "LoginViewController");
                // Unlike email sign-up, login also receives the tab id, which may be null.
                loginIntent.putExtra("TAB_ID", mTabId);
                int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
                if (getHoldActivity().getCallingActivity() == null || requestCode == -1) {
                    startActivityForResult(loginIntent, 50);
                } else {
                    loginIntent.putExtra("REQUEST_CODE", requestCode);
                    startActivityForResult(loginIntent, requestCode);
                }
            }
        });
        mBtnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping is recorded before either branch runs.
                AppCore.getInstance().setSignupSkipped(true);

                // When started for a result, it reports RESULT_OK with NOW_NOW set and closes.
                // Otherwise it opens home and sends signup_skip.php with empty parameters, whose
                // reply is only logged.
                if (getHoldActivity().getCallingActivity() != null) {
                    Intent intent = new Intent();
                    intent.putExtra("NOW_NOW", true);
                    getHoldActivity().setResult(Activity.RESULT_OK, intent);
                    getHoldActivity().finish();
                } else {
                    AfterAppLoadingHandler.openHome(getHoldActivity(), false);

                    AppHttpUtils.executePostRequest("signup_skip.php",
                            AppHttpUtils.getEmptyParams(), new AsyncCallback<String>() {
                        @Override
                        public void onResult(String response) {
                            Log.d("Onboarding Skipped", response);
                        }
                    }, true);
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50 is handled here, which the email and login buttons use when no caller code
        // is forwarded; any other code goes to the base class.
        if (requestCode == 50) {
            // A RESULT_OK from the child repeats the Not Now handling, including marking sign-up
            // as skipped; other result codes under 50 do nothing.
            if (resultCode == Activity.RESULT_OK) {
                AppCore.getInstance().setSignupSkipped(true);
                if (getHoldActivity().getCallingActivity() != null) {
                    Intent intent = new Intent();
                    intent.putExtra("NOW_NOW", true);
                    getHoldActivity().setResult(Activity.RESULT_OK, intent);
                    getHoldActivity().finish();
                } else {
                    AfterAppLoadingHandler.openHome(getHoldActivity(), false);

                    AppHttpUtils.executePostRequest("signup_skip.php",
                            AppHttpUtils.getEmptyParams(), new AsyncCallback<String>() {
                        @Override
                        public void onResult(String response) {
                            Log.d("Onboarding Skipped", response);
                        }
                    }, true);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
