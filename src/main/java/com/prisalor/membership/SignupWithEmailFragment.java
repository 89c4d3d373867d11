/*
 * Lets a new member create an account from an email, a password and a confirmation, and posts it
 * to the onboarding signup endpoint. onSignup checks the fields on the device, builds the
 * emailSignup parameters and calls loadPostData, which adds the app code and the optional device
 * id before the inherited request. tryParseData stores the reply in mResponse and, on success,
 * passes it to SigningHandler; updateControlsWithData then moves on to the name step or shows the
 * email-in-use message. The back button closes the screen, while Cancel, shown only when the
 * content allows skipping, closes it with RESULT_OK.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class SignupWithEmailFragment extends CommonMembershipFragment {
    private ImageButton mIBBack;
    private ImageView mIVLogo;
    private EditText mETEmail;
    private EditText mETPassword;
    private EditText mETConfirm;
    private Button mBtnSignup;
    private Button mBtnCancel;
    private SignupApiResponse mResponse;
    private ViewGroup mVGMemberContainer;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getHoldActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_signup_email;
    }

    @Override
    protected void initViews(ViewGroup root) {
        mIBBack = root.findViewById(R.id.ibBack);
        // Tinted with the section text color so the back arrow follows the configured theme.
        mIBBack.setColorFilter(mUISettings.getSectionTextColor());
        mIVLogo = root.findViewById(R.id.iv_branding_logo);
        mVGMemberContainer = root.findViewById(R.id.vg_member_container);
        // On tablets, large6 side margins narrow the form; the keyboard listener below skips
        // tablets, so these margins are the only tablet layout change here.
        if (AppCore.getInstance().isTablet()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVGMemberContainer.getLayoutParams();
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
        }
        mETEmail = root.findViewById(R.id.email_edittext);
        mETPassword = root.findViewById(R.id.password_edittext);
        mETConfirm = root.findViewById(R.id.confirm_edittext);
        mBtnSignup = root.findViewById(R.id.btn_signup);
        mBtnCancel = root.findViewById(R.id.cancel_button);
        // Shown only when signup content exists and its skip flag is set; a missing content object
        // hides Cancel.
        mBtnCancel.setVisibility(SignupSettings.getInstance().signupContent != null
                && SignupSettings.getInstance().signupContent.skip ? View.VISIBLE : View.GONE);
        // All three fields are empty at this point, so the button starts disabled and the text
        // watchers enable it later.
        mBtnSignup.setEnabled(false);
    }

    @Override
    protected void applyUIStyle() {
        loadLogo(mIVLogo);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(),
                Color.LTGRAY, mBtnSignup);

        BZButtonStyle.getInstance(getContext())
                .apply(mUISettings.getSectionTextColor(), mBtnCancel);
    }

    @Override
    protected String getRequestUrl() {
        return "onboarding_signup.php";
    }

    @Override
    protected void loadPostData(Map<String, String> params) {
        // Called from onSignup with action, accountId and password already set; this adds only the
        // app code and, when present, the device user id.
        params.put("app_code", cacher().getAppCode());
        AppSettings appSettings = AppCore.getInstance().getAppSettings();
        String deviceToken = appSettings.getDeviceUserId(getHoldActivity());
        if (StringUtils.isNotEmpty(deviceToken)) {
            params.put("deviceUserId", deviceToken);
        }
        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(dataToParse);
        if (mResponse != null && mResponse.success) {
            // The account hand-off happens during parsing, before updateControlsWithData decides
            // where to navigate.
            SigningHandler.getInstance(getHoldActivity()).handle(mResponse);
        }
        // Returns true whatever was parsed; a null or unsuccessful mResponse is handled by the
        // else branch in updateControlsWithData.
        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        if (mResponse != null && mResponse.success) {
            goFillName();
        } else {
            // Every failure, including an unparsed reply, shows the same email-in-use message;
            // nothing else from the reply is consulted here.
            BZDialog.showDialog(getHoldActivity(), R.string.email_already_in_use);
        }
    }

    @Override
    protected void setupListeners() {
        KeyboardVisibilityEvent.setEventListener(getHoldActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // On phones only, the container's top margin shrinks to medium padding
                        // while the keyboard is open and returns to large4 when it closes;
                        // setLayoutParams applies the change.
                        if (!AppCore.getInstance().isTablet()) {
                            LinearLayout.LayoutParams lp =
                                    (LinearLayout.LayoutParams) mVGMemberContainer.getLayoutParams();
                            lp.topMargin = (int) getResources().getDimension(isOpen ? R.dimen.common_padding_medium
                                    : R.dimen.common_padding_large4);
                            mVGMemberContainer.setLayoutParams(lp);
                        }
                    }
                });
        mIBBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setting a result, unlike Cancel.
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
                // All three watchers call the same check, so editing any field can enable or
                // disable signup.
                updateSignupButtonState();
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
                updateSignupButtonState();
            }
        });
        mETConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSignupButtonState();
            }
        });
        mETConfirm.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
            @Override
            public void run() {
                // Enter in the confirm field submits only when the button is enabled, that is,
                // when all three fields are non-empty.
                if (mBtnSignup.isEnabled()) {
                    mBtnSignup.performClick();
                }
            }
        }));
        mBtnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignup();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping closes the screen with RESULT_OK set.
                getHoldActivity().setResult(Activity.RESULT_OK);
                getHoldActivity().finish();
            }
        });
    }

    private void updateSignupButtonState() {
        String email = mETEmail.getText().toString();
        String password = mETPassword.getText().toString();
        String confirm = mETConfirm.getText().toString();
        mBtnSignup.setEnabled(StringUtils.isNotEmpty(email)
                && StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(confirm));
    }

    private void onSignup() {
        // Focus and keyboard are cleared for each field before any check, so this happens whether
        // or not the input passes.
        ViewUtils.closeKeyboardAndClearFocus(getHoldActivity(), mETEmail);
        ViewUtils.closeKeyboardAndClearFocus(getHoldActivity(), mETPassword);
        ViewUtils.closeKeyboardAndClearFocus(getHoldActivity(), mETConfirm);
        String pass = mETPassword.getText().toString();
        String confirm = mETConfirm.getText().toString();
        String email = mETEmail.getText().toString();

        // Checks run in order and stop at the first failure: empty field, bad email, short
        // password, then mismatch. For example, a valid email with password "abc" fails the length
        // check, while "abcd" with confirm "abcD" passes it and fails the mismatch check.
        if (!StringUtils.isNotEmpty(email) || !StringUtils.isNotEmpty(pass)
                || !StringUtils.isNotEmpty(confirm)) {
            BZDialog.showDialog(getHoldActivity(), R.string.fill_required_fields_message);
        } else if (!StringUtils.isCorrectEmail(email)) {
            BZDialog.showDialog(getHoldActivity(), getString(R.string.invalid_email));
        } else if (pass.length() < 4){
            BZDialog.showDialog(getHoldActivity(), R.string.password_length_error);
        } else if (!pass.equals(confirm)) {
            BZDialog.showDialog(getHoldActivity(), R.string.password_does_not_match);
        } else {
            Map<String, String> params = AppHttpUtils.getEmptyParams();
            params.put("action", "emailSignup");
            // The email is sent as the account id.
            params.put("accountId", email);
            params.put("password", pass);
            loadPostData(params);
        }
    }
}
