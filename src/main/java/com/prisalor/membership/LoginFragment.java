/*
 * Runs the onboarding login screen, where a user signs in with email and password or through
 * Facebook, Twitter or Google. Each path builds an action-specific parameter map and passes it to
 * loadPostData, which adds the app code and device user id before handing it to the superclass for
 * posting to getRequestUrl. tryParseData stores the reply in mResponse and, on success, passes it
 * to SigningHandler. updateControlsWithData then reads that same field to open the phone step, go
 * home or show an error. Which social and skip controls appear depends on SignupSettings and on
 * how the hosting activity was started.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.OnSocialLoginListener;
import com.prisalor.common.social.SocialNetworkManager;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class LoginFragment extends CommonMembershipFragment {

    private ViewGroup mVGForm;
    private ViewGroup mVGSocialContainer;
    private EditText mETEmail;
    private EditText mETPassword;
    private Button mBtnLogin;
    private Button mBtnSignup;
    private Button mBtnResetPassword;
    private ImageButton mIBBack;
    private Button mBtnNotNow;
    private TextView mTVOr;
    private TextView mTVBottomSeparator;
    private ViewGroup mVGFBConnect;
    private ViewGroup mVGTWConnect;
    private ViewGroup mVGGGConnect;
    private ImageView mIVLoginSeparator;
    private ImageView mIVLogo;

    /**
     * Last parsed signup reply, shared between tryParseData and updateControlsWithData. It is null
     * before any reply and whenever the parser returns null; either case is treated as a failed
     * login.
     */
    private SignupApiResponse mResponse;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the window to keep the soft keyboard hidden when the screen appears.
        getHoldActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_login;
    }

    @Override
    protected void initViews(ViewGroup root) {
        mIBBack = root.findViewById(R.id.ibBack);
        mIBBack.setColorFilter(mUISettings.getSectionTextColor());
        mVGForm = root.findViewById(R.id.vg_member_container);
        mIVLogo = root.findViewById(R.id.iv_branding_logo);
        mVGSocialContainer = root.findViewById(R.id.vg_social_container);
        mETEmail = root.findViewById(R.id.username_edittext);
        mETPassword = root.findViewById(R.id.password_edittext);
        mIVLoginSeparator = root.findViewById(R.id.iv_login_separator);
        mBtnLogin = root.findViewById(R.id.login_button);
        mTVOr = root.findViewById(R.id.txt_or);
        mVGTWConnect = root.findViewById(R.id.twitter_connect);
        // Each social entry, like the skip button below, is shown only when signupContent exists
        // and its own flag is true. A null signupContent hides all three providers and the Not now
        // button.
        mVGTWConnect.setVisibility(SignupSettings.getInstance().signupContent != null && SignupSettings.getInstance().signupContent.twitter ? View.VISIBLE : View.GONE);
        mVGFBConnect = root.findViewById(R.id.facebook_connect);
        mVGFBConnect.setVisibility(SignupSettings.getInstance().signupContent != null && SignupSettings.getInstance().signupContent.facebook ? View.VISIBLE : View.GONE);
        mVGGGConnect = root.findViewById(R.id.google_connect);
        mVGGGConnect.setVisibility(SignupSettings.getInstance().signupContent != null && SignupSettings.getInstance().signupContent.google ? View.VISIBLE : View.GONE);
        mBtnSignup = root.findViewById(R.id.btn_signup);
        mBtnResetPassword = root.findViewById(R.id.recovery_button);
        mTVBottomSeparator = root.findViewById(R.id.txt_separator);
        mBtnNotNow = root.findViewById(R.id.not_now_button);
        mBtnNotNow.setVisibility(SignupSettings.getInstance().signupContent != null && SignupSettings.getInstance().signupContent.skip ? View.VISIBLE : View.GONE);

        // A missing REQUEST_CODE extra reads as 0 here. Request code 42 or any non-null tab id
        // hides Not now, even when skip is enabled, and shows the back arrow instead.
        if (getIntent().getIntExtra("REQUEST_CODE", 0) == 42  || mTabId != null) {
            mBtnNotNow.setVisibility(View.GONE);
            mIBBack.setVisibility(View.VISIBLE);
        }

        mETEmail.setHint(R.string.email);
        mETPassword.setHint(R.string.password);

        // The button starts disabled and is re-enabled only through updateLoginButtonState, which
        // the two text watchers call after every edit.
        mBtnLogin.setEnabled(false);
        ViewUtils.showKeyboard(getContext(), mETEmail);

        // On tablets the form gets large side padding and the logo is shown with vertical margins.
        // On phones only the form's top margin is changed. The layout params are edited in place
        // on the existing objects.
        if (AppCore.getInstance().isTablet()) {
            int padding = getResources().getDimensionPixelSize(R.dimen.common_padding_large7);
            mVGForm.setPadding(padding, 0, padding, 0);
            mIVLogo.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mIVLogo.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large1);
            layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large1);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVGForm.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large7);
        }
    }

    @Override
    protected String getRequestUrl() {
        return "onboarding_signup.php";
    }

    @Override
    protected void loadPostData(Map<String, String> params) {
        // Called from every login path with its action parameters already in the map, so these
        // shared fields are merged into the same map. deviceUserId is added only when it is
        // non-empty, so a missing id omits the key rather than sending a blank value.
        params.put("app_code", cacher().getAppCode());
        AppSettings appSettings = AppCore.getInstance().getAppSettings();
        String deviceUserId = appSettings.getDeviceUserId(getHoldActivity());
        if (StringUtils.isNotEmpty(deviceUserId)) {
            params.put("deviceUserId", deviceUserId);
        }

        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        // Always returns true, even when parsing yields null or success is false. The failure
        // surfaces later through updateControlsWithData's error dialog rather than here.
        mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(dataToParse);
        if (mResponse != null && mResponse.success) {
            SigningHandler.getInstance(getHoldActivity()).handle(mResponse);
        }
        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        if (mResponse != null && mResponse.success  ) {

            boolean collectPhoneNumber = AppCore.getInstance().getAppSettings().getReservationsCollectPhoneNumber(getHoldActivity());

            // Unlike initViews, a missing extra defaults to -1 here, so it can never match 32 by
            // accident.
            int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);

            // The phone step opens only when this activity was started for a result, with request
            // code 32, and the app collects phone numbers. It forwards the incoming extras and
            // reuses the same request code. For example, request code 32 with phone collection
            // turned off goes straight to goHome.
            if (getHoldActivity().getCallingActivity()!= null && requestCode == 32 && collectPhoneNumber) {
                Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SignupPhoneViewController"));
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("TAB_FRAGMENT", "SignupPhoneViewController");
                intent.putExtra("REQUEST_CODE", requestCode);
                startActivityForResult(intent, requestCode);
            } else {
                goHome();
            }
        } else {
            // Every failed reply uses this dialog, including a null parse and a rejected Facebook,
            // Twitter or Google login, not only bad email or password input.
            BZDialog.showDialog(getHoldActivity(), R.string.email_or_password_is_incorrect);
        }
    }

    @Override
    protected void applyUIStyle() {
        loadLogo(mIVLogo);

        // The login button gets the button colours plus light gray as a third colour. The
        // secondary buttons and separators below use the section text colour only.
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(), Color.LTGRAY, mBtnLogin);

        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mBtnSignup);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mBtnResetPassword);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mBtnNotNow);

        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTVOr);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTVBottomSeparator);
    }

    @Override
    protected void setupListeners() {

        // Hides the social login block while the soft keyboard is open and shows it again once the
        // keyboard closes.
        KeyboardVisibilityEvent.setEventListener(getHoldActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    mVGSocialContainer.setVisibility(View.GONE);
                } else {
                    mVGSocialContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        mIBBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes the hosting activity, with no result set.
                getHoldActivity().finish();
            }
        });

        mETEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        mETPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        // Pressing enter in the password field submits only when the button is enabled. This keeps
        // enter under the same both-fields-filled rule as a tap on the button.
        mETPassword.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
            @Override
            public void run() {
                if (mBtnLogin.isEnabled()) {
                    mBtnLogin.performClick();
                }
            }
        }));

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin();
            }
        });

        mVGFBConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On completion, sends a facebookLogin action with the provider user id and the
                // profile JSON through loadPostData, sharing the email path's reply handling.
                // Cancel and error are ignored, so the user just stays on this screen.
                SocialNetworkManager.getInstance(getContext()).getFacebookSocialNetworkHandler().login(new OnSocialLoginListener() {
                    @Override
                    public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                        Map<String, String> params = AppHttpUtils.getEmptyParams();
                        params.put("action", "facebookLogin");
                        params.put("accountId", socialHandler.getUserID());
                        params.put("user_info", socialHandler.getProfileJSONString());
                        loadPostData(params);
                    }

                    @Override
                    public void onCancel(CommonSocialNetworkHandler socialHandler) {}

                    @Override
                    public void onError(CommonSocialNetworkHandler socialHandler, String errorType, String errorMsg) {}
                });
            }
        });

        mVGTWConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same flow as Facebook, with the twitterLogin action. Cancel and
                // error do nothing.
                SocialNetworkManager.getInstance(getContext()).getTwitterSocialNetworkHandler().login(new OnSocialLoginListener() {
                    @Override
                    public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                        Map<String, String> params = AppHttpUtils.getEmptyParams();
                        params.put("action", "twitterLogin");
                        params.put("accountId", socialHandler.getUserID());
                        params.put("user_info", socialHandler.getProfileJSONString());
                        loadPostData(params);
                    }

                    @Override
                    public void onCancel(CommonSocialNetworkHandler socialHandler) {
                    }
                    @Override
                    public void onError(CommonSocialNetworkHandler socialHandler, String errorType, String errorMsg) {}
                });
            }
        });

        mVGGGConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same flow with the googleLogin action. Unlike the other two
                // providers, a non-null error message is shown as a short toast.
                SocialNetworkManager.getInstance(getContext()).getGooglePlusSocialNetworkHandler().login(new OnSocialLoginListener() {
                    @Override
                    public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                        Map<String, String> params = AppHttpUtils.getEmptyParams();
                        params.put("action", "googleLogin");
                        params.put("accountId", socialHandler.getUserID());
                        params.put("user_info", socialHandler.getProfileJSONString());
                        loadPostData(params);
                    }

                    @Override
                    public void onCancel(CommonSocialNetworkHandler socialHandler) {
                    }
                    @Override
                    public void onError(CommonSocialNetworkHandler socialHandler, String errorType, String errorMsg) {
                        if (errorMsg != null) {
                            Toast.makeText(getHoldActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        mBtnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies all current extras, then overrides the target fragment and TAB_ID, which
                // may be null. This activity stays open, so returning from reset lands back here.
                Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("ResetPasswordViewController"));
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("TAB_FRAGMENT", "ResetPasswordViewController");
                intent.putExtra("TAB_ID", mTabId);

                getHoldActivity().startActivity(intent);
            }
        });

        mBtnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the intent the same way as reset password, but finishes this activity, so
                // backing out of signup does not return to login.
                Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SignupViewController"));
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("TAB_FRAGMENT", "SignupViewController");
                intent.putExtra("TAB_ID", mTabId);

                getHoldActivity().startActivity(intent);
                getHoldActivity().finish();
            }
        });

        mBtnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a tab id, RESULT_OK is set so a caller that started this screen for a
                // result sees success. With a tab id, signup_skip.php is posted with no parameters
                // and its reply is only logged. In both cases the activity finishes at once,
                // without waiting for the request.
                if (mTabId == null) {
                    getHoldActivity().setResult(Activity.RESULT_OK);
                } else {
                    AppHttpUtils.executePostRequest("signup_skip.php", AppHttpUtils.getEmptyParams(), new AsyncCallback<String>() {
                        @Override
                        public void onResult(String result) {
                            Log.d("Onboarding Skipped", result);
                        }
                    }, true);
                }
                getHoldActivity().finish();
            }
        });
    }

    /**
     * Checks only that both fields are non-empty. The email format is checked in onLogin, so "abc"
     * plus any password enables the button and then triggers the invalid-email dialog.
     */
    private void updateLoginButtonState() {
        mBtnLogin.setEnabled(StringUtils.isNotEmpty(mETEmail.getText().toString()) && StringUtils.isNotEmpty(mETPassword.getText().toString()));
    }

    /**
     * Re-checks for empty fields before validating the email format, then sends an emailLogin
     * action with the email as accountId. Each failure shows its own dialog, and no request is
     * made.
     */
    private void onLogin() {
        String password = mETPassword.getText().toString();
        String email = mETEmail.getText().toString();
        if (StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(password)) {
            if (StringUtils.isCorrectEmail(email)) {
                Map<String, String> params = AppHttpUtils.getEmptyParams();
                params.put("action", "emailLogin");
                params.put("accountId", email);
                params.put("password", password);
                loadPostData(params);
            } else {
                BZDialog.showDialog(getHoldActivity(), getString(R.string.invalid_email));
            }
        } else {
            BZDialog.showDialog(getHoldActivity(), R.string.fill_required_fields_message);
        }
    }
}
