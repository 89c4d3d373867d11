/*
 * Shows the welcome onboarding page, with the title and message from the welcome content of the
 * shared settings, styled like the other pages. Its single button advances the parent pager, which
 * must be an OnboardingFragment for the cast to succeed.
 */
package com.prisalor.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.common.fragments.CommonOnboardingFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;

/**
 * Onboarding screen with some info about enterprise.
 */

public class OnboardingWelcomeFragment extends CommonOnboardingFragment {

    private TextView mTVTitle, mTVMessage;
    private Button mBtnGetStarted;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_welcome_layout;
    }

    @Override
    protected void initViews(ViewGroup root) {
        mTVTitle = root.findViewById(R.id.txt_title);
        mTVTitle.setText(mSettings.welcomeContent.head);
        mTVMessage = root.findViewById(R.id.txt_message);
        mTVMessage.setText(mSettings.welcomeContent.message);
        mBtnGetStarted = root.findViewById(R.id.btn_get_started);

        mBtnGetStarted.setOnClickListener(mBtnGetStartedClickListener);


        BZTextViewStyle.getInstance(getContext()).apply(mSettings.getSectionBarTextColor(), mTVTitle, mTVMessage);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings, mBtnGetStarted);
    }

    /**
     * Welcome is always the first page, so this click moves to the second page. If welcome is the
     * only page, it ends onboarding.
     */
    private View.OnClickListener mBtnGetStartedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((OnboardingFragment)getParentFragment()).moveNext();
        }
    };

}
