/*
 * Shows the sign-up onboarding page, with its icon, title, message and button label taken from the
 * signup content in the shared settings. Both buttons advance the parent pager, which must be an
 * OnboardingFragment for the cast to succeed. Only Not now also records that sign-up was skipped.
 */
package com.prisalor.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonOnboardingFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;

/**
 *  Onboarding screen with possibility to register in the app.
 */

public class OnboardingSignUpFragment extends CommonOnboardingFragment {

    private ImageView mIVSignUp;
    private TextView mTVTitle, mTVMessage;
    private Button mBtnNotNow, mBtnOK;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_signup_layout;
    }

    @Override
    protected void initViews(ViewGroup root) {
        mIVSignUp = root.findViewById(R.id.iv_signup_icon);
        loadLogo(mIVSignUp, mSettings.brandingSignupUrl);

        mTVTitle = root.findViewById(R.id.txt_title);
        mTVTitle.setText(mSettings.signupContent.head);
        mTVMessage = root.findViewById(R.id.txt_message);
        mTVMessage.setText(mSettings.signupContent.message);
        mBtnNotNow = root.findViewById(R.id.btn_not_now);
        mBtnOK = root.findViewById(R.id.btn_ok);
        mBtnOK.setText(mSettings.signupContent.button);

        // Title and message share the section-bar text colour, and both buttons take the common
        // button style.
        BZTextViewStyle.getInstance(getContext()).apply(mSettings.getSectionBarTextColor(), mTVTitle, mTVMessage);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings, mBtnNotNow);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings, mBtnOK);

        mBtnNotNow.setOnClickListener(mNotNowSkipClickListener);
        mBtnOK.setOnClickListener(mBtnOKClickListener);
    }

    private View.OnClickListener mNotNowSkipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The skip flag is set before moveNext. If this is the last page, it is therefore
            // already stored when moveNext opens home.
            AppCore.getInstance().setSignupSkipped(true);
            ((OnboardingFragment)getParentFragment()).moveNext();
        }
    };

    /**
     * Confirm only advances the pager. This class sets no flag and starts no sign-up on this
     * click.
     */
    private View.OnClickListener mBtnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((OnboardingFragment)getParentFragment()).moveNext();
        }
    };
}
