/*
 * Runs the name step of onboarding signup: the user types a name, and the Next button stays
 * disabled until the field has text. Next, or the Enter key, closes the keyboard and posts the
 * name, app code and device user id with action updateProfileInfo to onboarding_signup.php. The
 * parsed reply lands in mResponse, and updateControlsWithData acts on it only when it reports
 * success. When the birthday step is active in the settings, it opens that screen, forwarding the
 * caller's extras and request code; otherwise it goes home. Skip takes the same route without
 * sending anything, and on phones the keyboard's visibility toggles the logo and a top margin.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.social.profile.ProfileSocialNetworkHandler;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Onboarding SignUp: Fill Name.
 */

public class SignupFillNameFragment extends CommonMembershipFragment {

    private Button mBtnNext;
    private ImageView mIVLogo;
    private TextView mTxtTitle;
    private TextView mTxtDesc;

    private ViewGroup mVGWelcome;
    private ViewGroup mVGForm;
    private ViewGroup mVGMemberContainer;

    private EditText mETName;
    private Button mSkipButton;
    /**
     * Written by tryParseData and read by updateControlsWithData; it stays null until a reply has
     * been parsed.
     */
    private SignupApiResponse mResponse;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show the keyboard right after the screen starts
        getHoldActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_signup_name;
    }

    @Override
    protected void initViews(ViewGroup layout) {
        mVGWelcome = layout.findViewById(R.id.vg_welcome);
        mVGForm = layout.findViewById(R.id.vg_form);

        // On tablets the welcome block and the form get wider side margins (large2 and large6).
        // Both casts assume a LinearLayout parent and throw ClassCastException under any other
        // parent.
        if (AppCore.getInstance().isTablet()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mVGWelcome.getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large2);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large2);

            params = (LinearLayout.LayoutParams) mVGForm.getLayoutParams();
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
        }

        mIVLogo = layout.findViewById(R.id.iv_branding_logo);

        mTxtTitle = layout.findViewById(R.id.txt_title);
        // The server-supplied HTML replaces the layout's text only when both nameContent and the
        // field are non-null, so a missing value keeps whatever the layout defines.
        if (mSettings.nameContent != null && mSettings.nameContent.head != null) {
            mTxtTitle.setText(Html.fromHtml(mSettings.nameContent.head));
        }

        mTxtDesc = layout.findViewById(R.id.txt_description);
        if (mSettings.nameContent != null && mSettings.nameContent.message != null) {
            mTxtDesc.setText(Html.fromHtml(mSettings.nameContent.message));
        }

        mVGMemberContainer = layout.findViewById(R.id.vg_member_container);

        mETName = layout.findViewById(R.id.name_editview);
        ViewUtils.showKeyboard(getContext(), mETName);

        mBtnNext = layout.findViewById(R.id.btn_submit);
        mSkipButton = layout.findViewById(R.id.skip_button);

        // Sets the starting state from the field's current text, so an empty field begins with
        // Next disabled.
        updateSignupButtonState();
    }

    @Override
    protected void applyUIStyle() {
        loadLogo(mIVLogo);

        // The Next button gets the configured background and text colors plus light gray; the
        // title, description and Skip button use the section text color.
        BZButtonStyle.getInstance(getContext()).apply(
                mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(), Color.LTGRAY, mBtnNext);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTxtTitle);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTxtDesc);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mSkipButton);
    }

    private void updateSignupButtonState() {
        // The same check runs from the text watcher after every edit, so the button follows the
        // field as the user types or clears it.
        mBtnNext.setEnabled(StringUtils.isNotEmpty(mETName.getText().toString()));
    }

    @Override
    protected String getRequestUrl() {
        return "onboarding_signup.php";
    }

    @Override
    protected void loadPostData(final Map<String, String> params) {
        // Fills the map before handing it to the parent, so the parent receives the full request;
        // the device user id is left out when it is empty.
        params.put("app_code", cacher().getAppCode());

        final AppSettings appSettings = AppCore.getInstance().getAppSettings();

        final String deviceUserId = appSettings.getDeviceUserId(getHoldActivity());
        if (StringUtils.isNotEmpty(deviceUserId)) {
            params.put("deviceUserId", deviceUserId);
        }

        params.put("action", "updateProfileInfo");
        params.put("name", mETName.getText().toString());

        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(String data) {
        // Returns true whatever the parse yields; a null or unsuccessful response is handled later
        // because updateControlsWithData ignores it.
        mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(data);

        return true;
    }

    @Override
    protected void updateControlsWithData(Activity activity) {
        // A failed response leaves the user on this screen, and this method shows no message for
        // it.
        if (mResponse != null && mResponse.success) {
            if (mSettings.dateOfBirthContent != null && mSettings.dateOfBirthContent.active) {
                // Only this path sends the name to the social profile handler; the goHome branch
                // and Skip do not.
                ProfileSocialNetworkHandler.getInstance(getHoldActivity()).postName(mETName.getText().toString(), null);
                final Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SignupBirthdayViewController"));
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("TAB_FRAGMENT", "SignupBirthdayViewController");
                intent.putExtra("SIGNUP_NAME", mETName.getText().toString());
                // A missing REQUEST_CODE reads as -1. If this activity was not started for a
                // result, or no code was passed, the birthday screen is started plainly. With a
                // calling activity and code 7, for example, it is started for result with 7, and
                // the code is forwarded so later steps can reuse it.
                final int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
                if (getHoldActivity().getCallingActivity() == null || requestCode == -1) {
                    getHoldActivity().startActivity(intent);
                } else {
                    intent.putExtra("REQUEST_CODE", requestCode);
                    startActivityForResult(intent, requestCode);
                }
            } else {
                goHome();
            }
        }
    }

    @Override
    protected void setupListeners() {
        // Only phones react: an open keyboard hides the logo and sets the member container's top
        // margin to large4, and a closed one restores the logo with medium2. Tablets keep their
        // layout.
        KeyboardVisibilityEvent.setEventListener(getHoldActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!AppCore.getInstance().isTablet()) {
                    mIVLogo.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mVGMemberContainer.getLayoutParams();
                    params.topMargin = (int) getResources().getDimension(isOpen ? R.dimen.common_padding_large4 : R.dimen.common_padding_medium2);
                }
            }
        });

        mETName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSignupButtonState();
            }
        });

        // Enter acts like tapping Next, but only while the button is enabled, so an empty name
        // can't be submitted from the keyboard.
        mETName.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
            @Override
            public void run() {
                if (mBtnNext.isEnabled()) {
                    mBtnNext.performClick();
                }
            }
        }));

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.closeKeyboardAndClearFocus(getHoldActivity(), mETName);
                // Starts from a fresh parameter map, which loadPostData fills before passing it
                // on.
                loadPostData(AppHttpUtils.getEmptyParams());
            }
        });

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip routes the same way a successful submit does, but it sends no request and
                // skips the social handler. The current text, possibly empty, still goes out as
                // SIGNUP_NAME.
                if (mSettings.dateOfBirthContent == null || !mSettings.dateOfBirthContent.active) {
                    goHome();
                    return;
                }
                final Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SignupBirthdayViewController"));
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("TAB_FRAGMENT", "SignupBirthdayViewController");
                intent.putExtra("SIGNUP_NAME", mETName.getText().toString());
                // Same request-code rule as after a successful submit: a plain start unless there
                // is both a calling activity and a code other than -1.
                final int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
                if (getHoldActivity().getCallingActivity() == null || requestCode == -1) {
                    getHoldActivity().startActivity(intent);
                } else {
                    intent.putExtra("REQUEST_CODE", requestCode);
                    startActivityForResult(intent, requestCode);
                }
            }
        });
    }
}
