/*
 * Builds the settings screen's Accounts, Membership and About sections. It loads app settings from
 * the server and decides which rows to show from the membership state, the app settings flags and
 * the loaded response. The parsed response is kept in mSettingInfo and copied into the shared
 * signup content; the profile, privacy and terms clicks do nothing until it has loaded. A profile
 * click opens the profile, a protected view or signup, and their results (request codes 61 and 42)
 * trigger a reload. A reload after the profile screen that finds no user info clears the stored
 * ids and restarts the profile flow. updateUI runs when the views are created, after each load and
 * on every resume.
 */
package com.prisalor.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.components.BZCommonTableItemLayout;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.social.SocialNetworkManager;
import com.prisalor.common.style.BZListViewStyle;
import com.prisalor.common.style.BZSectionStyle;
import com.prisalor.fan_wall.CommentEntity;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;
import com.prisalor.membership.SignupContent;
import com.prisalor.membership.SignupSettings;
import com.prisalor.model.BZProfile;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.StringUtils;

public class SettingFragment extends CommonFragment implements View.OnClickListener {

    private static final String LOG_TAG = SettingFragment.class.getSimpleName();

    /**
     * True only for the load started after the profile screen returns RESULT_OK; the next
     * updateControlsWithData clears it.
     */
    private boolean mFromSetting = false;

    private ViewGroup mVGAccounts;
    private ViewGroup mVGAccountsContent;
    private TextView mTVAccounts;
    private SettingTableItemLayout mTIProfile;

    private ViewGroup mVGMembership;
    private ViewGroup mVGMembershipContent;
    private BZCommonTableItemLayout mTIMembership;

    private ViewGroup mVGAboutContent;
    private TextView mTVAbout;
    private SettingTableItemLayout mTIPrivacy;
    private SettingTableItemLayout mTITerms;

    // data
    private SettingResponseInfo mSettingInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        initViews();

        // stat
        SocialStatUpdater.postNewData(getActivity());

        // Starts the settings request once the views exist; until it completes, mSettingInfo is
        // null.
        loadData();	// load settings from web


        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_layout;
    }

    @Override
    protected String getRequestUrl() {

        // The app code goes in the query string; for example, a code of "abc" gives
        // "app_settings.php?app_code=abc".
        return String.format("%s?app_code=%s", "app_settings.php", AppCore.getInstance().getAppCode());
    }

    @Override
    protected boolean tryParseData(String data) {
        mSettingInfo = SettingJsonParser.getInstance().parseSetting(data);
        // update the signupContent
        SignupContent signupContent = SignupSettings.getInstance().signupContent;
        // Skipped when either object is null, so the signup content keeps its earlier values if
        // parsing fails.
        if (signupContent != null && mSettingInfo != null) {
            signupContent.email = mSettingInfo.email;
            signupContent.facebook = mSettingInfo.facebook;
            signupContent.twitter = mSettingInfo.twitter;
            signupContent.google = mSettingInfo.google;
        }
        // Reports failure exactly when parsing produced no settings object.
        return mSettingInfo != null;
    }


    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);

        // Runs only for the reload after the profile screen. Once the device user id is cleared,
        // profileClicked no longer takes the logged-in path unless membership is active with a
        // non-zero type, so the user is sent to the protected view or to signup.
        if (mFromSetting && !mSettingInfo.hasUserInfo) {
            // data may be not synchronized or user deleted from server, perform relogin
            AppCore.getInstance().getAppSettings().clearDeviceUserId(getHoldActivity());
            AppCore.getInstance().getAppSettings().clearReservationToken(getHoldActivity());
            profileClicked();
        }
        // Reset on every load so that later reloads do not repeat the relogin check.
        mFromSetting = false;
        updateUI();

    }

    @Override
    public void onResume() {
        // The UI is redrawn after the superclass call, so the rows reflect membership or profile
        // changes made in screens opened from here.
        super.onResume();

        // force update ui
        updateUI();
    }

    @Override
    public void onDestroyView() {
        // Clears the listener before the view is torn down, so the manager no longer refers to
        // this fragment.
        SocialNetworkManager.getInstance(getActivity()).setOnSocialStatusChangeListener(null);
        super.onDestroyView();
    }

    @Override
    protected void initSettingsData() {
        super.initSettingsData();
    }

    @Override
    protected void preDataLoading(Activity holdActivity) {
        // Reads the tab id from the host's intent before the data loads.
        mTabId = holdActivity.getIntent().getStringExtra("TAB_ID");
    }

    @Override
    public View getBackgroundView() {
        return root;
    }

    @Override
    protected void loadBackground(String path) {
        super.loadBackground(path);
    }

    private void initViews() {
        // accounts

        mVGAccounts = root.findViewById(R.id.vgAccounts);
        mVGAccountsContent = root.findViewById(R.id.vgAccountsContent);

        mTVAccounts = root.findViewById(R.id.tvAccounts);
        mTIProfile = root.findViewById(R.id.tiProfile);

        // membership

        mVGMembership = root.findViewById(R.id.vgMembership);
        mVGMembershipContent = root.findViewById(R.id.vgMembershipContent);

        mTIMembership = root.findViewById(R.id.tiMembership);

        // about

        mVGAboutContent = root.findViewById(R.id.vgAboutContent);
        mTVAbout = root.findViewById(R.id.tvAbout);
        mTIPrivacy = root.findViewById(R.id.tiPrivacy);
        mTITerms = root.findViewById(R.id.tiTerms);

        mTIProfile.setOnClickListener(this);
        mTIMembership.setOnClickListener(this);
        mTIPrivacy.setOnClickListener(this);
        mTITerms.setOnClickListener(this);

        // The first updateUI runs before settings have loaded, so the Terms row stays hidden until
        // a response with show_tos arrives.
        updateUI();
    }

    private void updateUI() {

        // show or hide the Accounts, Membership, About sections
        BZProfile bzProfile = BZProfile.getInstance();

        // Accounts
        if (MembershipManager.getInstance().isActive()) {
            // With active membership, the Accounts section is shown, with three cases: type 1
            // without social login hides it, type 0 shows a log-in label, and any other type shows
            // the profile with its avatar and name.
            mVGAccounts.setVisibility(View.VISIBLE);
            mTIProfile.setVisibility(View.VISIBLE);
            if (MembershipManager.getInstance().getType() == 1 && !AppCore.getInstance().getAppSettings().isSocialEnabled()) {
                // hide the Accounts & Profile sections
                mVGAccounts.setVisibility(View.GONE);
                mTIProfile.setVisibility(View.GONE);
            } else if (MembershipManager.getInstance().getType() == 0) {
                mTIProfile.setInfo(null, R.drawable.ic_profile, false, getString(R.string.log_in), null, null, false);
            } else {
                // The avatar is shown only when a path is set; an empty name falls back to the
                // generic name label.
                mTIProfile.setInfo(bzProfile.avatarImagePath, R.drawable.ic_profile,
                        !TextUtils.isEmpty(bzProfile.avatarImagePath),
                        getString(R.string.profile), StringUtils.isEmpty(bzProfile.name) ? getString(R.string.name) : bzProfile.name, null, false);
            }
        } else {
            // Without active membership, the section appears when signup or accounts are enabled,
            // and its label depends on whether a device user id is stored.
            if (AppCore.getInstance().getAppSettings().isSignupEnabled() || AppCore.getInstance().getAppSettings().isAccountEnabled()) {
                mVGAccounts.setVisibility(View.VISIBLE);
                mTIProfile.setVisibility(View.VISIBLE);
                if (AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                    mTIProfile.setInfo(bzProfile.avatarImagePath, R.drawable.ic_profile,
                            !TextUtils.isEmpty(bzProfile.avatarImagePath),
                            getString(R.string.profile),
                            StringUtils.isEmpty(bzProfile.name) ? getString(R.string.name) : bzProfile.name, null, false);
                } else {
                    mTIProfile.setInfo(null, R.drawable.ic_profile, false, getString(R.string.signup_or_login), null, null, false);
                }
            } else {
                mVGAccounts.setVisibility(View.GONE);
                mTIProfile.setVisibility(View.GONE);
            }
        }

        // Membership
        if (MembershipManager.getInstance().isActive() && MembershipManager.getInstance().getType() == 1) {
            mVGMembership.setVisibility(View.VISIBLE);
            mTIMembership.setVisibility(View.VISIBLE);

            mTIMembership.setInfo(null, 0, false, getString(R.string.membership), null, null, false);
        } else {
            mVGMembership.setVisibility(View.GONE);
            mTIMembership.setVisibility(View.GONE);
        }

        // About
        mTIPrivacy.setVisibility(View.VISIBLE);
        mTIPrivacy.setInfo(null, 0, false, getString(R.string.privacy), null, null, true);
        // The Terms row needs loaded settings with show_tos. Otherwise Privacy becomes the last
        // row and its line is removed.
        if (mSettingInfo != null && mSettingInfo.show_tos) {
            mTITerms.setVisibility(View.VISIBLE);
            mTITerms.setInfo(null, 0, false, getString(R.string.terms), null, null, false);
        } else {
            mTITerms.setVisibility(View.GONE);
            mTIPrivacy.setHasLine(false);
        }

        // styling
        BZSectionStyle.getInstance(getActivity()).apply(mUISettings, mTVAccounts, true);
        // Styles are reapplied on every updateUI call, including on each resume.
        BZSectionStyle.getInstance(getActivity()).apply(mUISettings, mTVAbout, true);
        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGAccountsContent, getHoldActivity().hasBackground());
        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGMembershipContent, getHoldActivity().hasBackground());
        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGAboutContent, getHoldActivity().hasBackground());
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view identity, because this fragment is the shared listener for
        // all four rows.
        if (v == mTIProfile) {
            profileClicked();
        } else if (v == mTIMembership) {
            membershipClicked();
        } else if (v == mTIPrivacy) {
            privacyClicked();
        } else if (v == mTITerms) {
            termsClicked();
        }
    }

    private void profileClicked() {

        // settings must be loaded first
        if (mSettingInfo != null) {
            // Counts as logged in when membership is active with a non-zero type, or when a device
            // user id is stored.
            if ((MembershipManager.getInstance().isActive() && MembershipManager.getInstance().getType() != 0) || AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                // user is logged in, go to profile
                final Intent intent = new Intent(getApplicationContext(),
                        ActivitySelector.getActivityClass("SETTING_PROFILE_FRAGMENT"));
                intent.putExtra("TAB_FRAGMENT", "SETTING_PROFILE_FRAGMENT");
                intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
                intent.putExtra("TAB_LABEL", getString(R.string.profile));
                // Request code 61 makes onActivityResult reload and check for a removed user.
                startActivityForResult(intent, 61);
            } else {
                // user is not logged in
                if (MembershipManager.getInstance().isActive() && MembershipManager.getInstance().getType() != 1) {
                    // go to protected view
                    final Intent intent = new Intent(getHoldActivity(),
                            ActivitySelector.getActivityClass("PROTECTED_VIEW_CONTROLLER"));
                    // This branch is reached only when membership is inactive or of type 0 and no
                    // device user id is stored. Active type 0 lands here; inactive membership
                    // falls through to signup.
                    intent.putExtra("TAB_FRAGMENT", "PROTECTED_VIEW_CONTROLLER");
                    // The request code is also sent as an extra, so the opened screen receives the
                    // same 42 that onActivityResult checks.
                    intent.putExtra("REQUEST_CODE", 42);
                    startActivityForResult(intent, 42);
                } else {
                    // go to signup
                    final Intent intent = new Intent(getHoldActivity(),
                            ActivitySelector.getActivityClass("SignupViewController"));
                    // Signup uses the same request code 42, so both entry paths share one reload
                    // rule.
                    intent.putExtra("TAB_FRAGMENT", "SignupViewController");
                    intent.putExtra("REQUEST_CODE", 42);
                    startActivityForResult(intent, 42);
                }
            }
        }
    }

    private void membershipClicked() {
        final Intent intent = new Intent(getApplicationContext(),
                ActivitySelector.getActivityClass("SETTING_PROFILE_MEMBERSHIP_FRAGMENT"));
        intent.putExtra("TAB_FRAGMENT", "SETTING_PROFILE_MEMBERSHIP_FRAGMENT");
        intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
        intent.putExtra("TAB_LABEL", getString(R.string.membership));
        // Started without a result, so returning from the membership screen does not reload;
        // onResume still redraws the rows.
        startActivity(intent);
    }

    private void privacyClicked() {
        if (mSettingInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivitySelector.getActivityClass("WEB_VIEW_SINGLE_FRAGMENT"));
            // Opens the privacy URL from the loaded settings in a zoomable web view.
            intent.putExtra("URL", mSettingInfo.pp_url);
            intent.putExtra("TAB_FRAGMENT", "WEB_VIEW_SINGLE_FRAGMENT");
            intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
            intent.putExtra("TAB_LABEL", getString(R.string.privacy));
            intent.putExtra("zoomable", true);
            startActivity(intent);
        }
    }

    private void termsClicked() {
        if (mSettingInfo != null) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivitySelector.getActivityClass("WEB_VIEW_SINGLE_FRAGMENT"));
            // Same as privacy, but opens the terms URL.
            intent.putExtra("URL", mSettingInfo.tos_url);
            intent.putExtra("TAB_FRAGMENT", "WEB_VIEW_SINGLE_FRAGMENT");
            intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
            intent.putExtra("TAB_LABEL", getString(R.string.terms));
            intent.putExtra("zoomable", true);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 42 requires non-null result data, and the result code is not checked. A reload
        // happens when the NOW_NOW extra is true or a device user id is now stored.
        if (data != null && requestCode == 42) {
            // reload after returning from signup or login
            if (data.getBooleanExtra("NOW_NOW", false) || AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                loadData();
            }

        } else if (requestCode == 61 && resultCode == Activity.RESULT_OK) {
            // returning from the profile screen, reload settings
            mFromSetting = true;
            loadData();
        }
    }

    /**
     * Static, and delegates storage to StorageKeeper, so it can be called without a fragment
     * instance.
     */
    public static void addComment(CommentEntity newComment) {
        StorageKeeper.instance().saveComment(newComment);
    }

}
