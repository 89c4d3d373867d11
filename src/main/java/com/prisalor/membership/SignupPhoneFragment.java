/*
 * Collects a phone number from a member and posts it to the onboarding signup endpoint as a
 * profile update. The Continue button, or Enter in the phone field, fires only when the field is
 * non-empty. It closes the keyboard and calls loadPostData, which adds the app code, the optional
 * device and reservation tokens, the action and the number, then hands the map to the inherited
 * loadPostData. tryParseData keeps the parsed reply in mResponse, and updateControlsWithData reads
 * it: on success the app stops asking for a phone number and returns home.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class SignupPhoneFragment extends CommonMembershipFragment {
    private TextView mTvDesc;
    private ImageView mIVLogo;
    private EditText mETPhone;
    private Button mBTContinue;
    private SignupApiResponse mResponse;
    private ViewGroup mVGMemberContainer;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the window to show the soft keyboard when the fragment appears, alongside the
        // explicit showKeyboard request on the phone field.
        getHoldActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_signup_phone;
    }

    @Override
    protected void initViews(ViewGroup root) {
        mIVLogo = root.findViewById(R.id.iv_branding_logo);
        mTvDesc = root.findViewById(R.id.tv_description);
        mVGMemberContainer = root.findViewById(R.id.vg_member_container);
        mETPhone = root.findViewById(R.id.et_phone);
        ViewUtils.showKeyboard(getContext(), mETPhone);
        mBTContinue = root.findViewById(R.id.btn_continue);
        // Runs after both mETPhone and mBTContinue are looked up, since it reads one and writes
        // the other; with the field still empty, the button starts disabled.
        updateSignupButtonState();
    }

    @Override
    protected void applyUIStyle() {
        loadLogo(mIVLogo);

        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(),
                Color.LTGRAY, mBTContinue);

        BZTextViewStyle.getInstance(getContext())
                .apply(mUISettings.getSectionTextColor(), mTvDesc);
    }

    private void updateSignupButtonState() {
        // Only emptiness is checked here; no phone-format validation happens before the number is
        // posted.
        mBTContinue.setEnabled(StringUtils.isNotEmpty(mETPhone.getText().toString()));
    }

    @Override
    protected String getRequestUrl() {
        return "onboarding_signup.php";
    }

    @Override
    protected void loadPostData(Map<String, String> params) {
        params.put("app_code", cacher().getAppCode());
        AppSettings appSettings = AppCore.getInstance().getAppSettings();
        String deviceToken = appSettings.getDeviceUserId(getHoldActivity());
        // The device user id and reservation token are sent only when present, so the server sees
        // those keys absent rather than empty when the settings hold nothing.
        if (StringUtils.isNotEmpty(deviceToken)) {
            params.put("deviceUserId", deviceToken);
        }
        String resToken = appSettings.getReservationsToken(getHoldActivity());
        if (StringUtils.isNotEmpty(resToken)) {
            params.put("reservation_token", resToken);
        }
        params.put("action", "updateProfileInfo");
        // Read at send time, so the posted number is whatever the field holds when Continue is
        // pressed.
        params.put("phonenumber", mETPhone.getText().toString());
        // The parent call receives the fully filled map, so every key above has to be put before
        // it.
        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(dataToParse);
        // An unreadable reply, where the parser returns null, is reported as failure by returning
        // false.
        return mResponse != null;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        if (mResponse != null && mResponse.success) {
            // Clearing this flag stops the phone-collection step from being requested again once
            // the server has accepted the number; an unsuccessful reply leaves both the flag and
            // the screen unchanged.
            AppCore.getInstance().getAppSettings().setReservationsCollectPhoneNumber(getHoldActivity(), false);
            goHome();
        }
    }

    @Override
    protected void setupListeners() {
        KeyboardVisibilityEvent.setEventListener(getHoldActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // While the keyboard is open, the logo is removed and the container's top
                        // margin is set to large4 padding; it goes back to medium2 when the
                        // keyboard closes.
                        mIVLogo.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mVGMemberContainer.getLayoutParams();
                        lp.topMargin = (int) getResources().getDimension(isOpen ? R.dimen.common_padding_large4
                                : R.dimen.common_padding_medium2);
                    }
                });
        mETPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so deleting the last character disables Continue
                // again.
                updateSignupButtonState();
            }
        });

        mETPhone.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
            @Override
            public void run() {
                // Guards Enter so an empty field cannot trigger a request that the disabled button
                // would otherwise block.
                if (mBTContinue.isEnabled()) {
                    mBTContinue.performClick();
                }
            }
        }));
        mBTContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.closeKeyboardAndClearFocus(getHoldActivity(), mETPhone);
                // Starts from an empty map; loadPostData fills in every parameter itself.
                loadPostData(AppHttpUtils.getEmptyParams());
            }
        });
    }
}
