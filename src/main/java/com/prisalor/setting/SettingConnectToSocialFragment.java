/*
 * Shows whether the user's Facebook, Google and Twitter accounts are linked, and lets the user
 * link one or open the profile screen of one already linked. The fragment reuses the base class's
 * request cycle, and one flag, mLoadProfile, chooses between a settings request and a social
 * signup request; getRequestUrl, tryParseData and updateControlsWithData all branch on it, so it
 * must be set before each loadPostData call. After a signup response, the flag is switched back
 * and settings are reloaded, so every link ends with a redraw from fresh data. A profile screen
 * that returns RESULT_OK triggers a reload, and the screen closes itself if the server then
 * reports no user.
 */
package com.prisalor.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.OnCommonSocialLoginListener;
import com.prisalor.common.social.facebook.FacebookSocialNetworkHandler;
import com.prisalor.common.social.googleplus.GooglePlusSocialNetworkHandler;
import com.prisalor.common.social.twitter.TwitterSocialNetworkHandler;
import com.prisalor.common.style.BZListViewStyle;
import com.prisalor.common.style.BZSectionStyle;
import com.prisalor.layout.R;
import com.prisalor.membership.SigningHandler;
import com.prisalor.membership.SignupApiResponse;
import com.prisalor.membership.SignupJsonParser;
import com.prisalor.model.BZProfile;

import java.util.Map;

public class SettingConnectToSocialFragment extends CommonFragment {
    private static final String TAG = SettingConnectToSocialFragment.class.getSimpleName();

    private TextView mTVSocialAccounts;
    private ViewGroup mVGSocialAccounts;

    private SettingTableItemLayout mTIFacebook;
    private SettingTableItemLayout mTIGoogle;
    private SettingTableItemLayout mTITwitter;

    /**
     * True selects the settings endpoint and parser; false selects the signup endpoint and the
     * SigningHandler update. It is read both when the request is built and when its response is
     * parsed and applied.
     */
    private boolean mLoadProfile = true;
    /**
     * Set only when a profile screen returns RESULT_OK and never cleared, so any later settings
     * load that lacks user info also closes the host activity.
     */
    private boolean mFromSocialUnlink = false;

    /**
     * Last parsed settings response; it is assigned and read only on the mLoadProfile branch.
     */
    private SettingResponseInfo mSettingResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        initViews();
        initListeners();

        // perform load
        mLoadProfile = true;
        // This calls the override below, so app_code and deviceUserId are added to the empty map
        // before the base class sends it.
        loadPostData(AppHttpUtils.getEmptyParams());

        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_connect_to_social_layout;
    }

    @Override
    protected String getRequestUrl() {
        // The URL is read from the flag whenever the base class asks for it, which is why callers
        // switch mLoadProfile before calling loadPostData.
        return mLoadProfile ? "app_settings.php" : "onboarding_signup.php";
    }

    @Override
    protected String getSignatureKey() {
        return "YOUR_SIGNATURE_KEY";
    }

    @Override
    protected void loadPostData(Map<String, String> params) {
        // The map passed in is modified in place, so the social login maps built in the click
        // listeners also receive the app code and device user id without adding them themselves.
        params.put("app_code", cacher().getAppCode());
        params.put("deviceUserId", AppCore.getInstance().getAppSettings().getDeviceUserId(getHoldActivity()));

        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(String data) {
        // update the membership info
        if (mLoadProfile) {
            mSettingResponse = SettingJsonParser.getInstance().parseSetting(data);
        } else {
            // The signup result only updates the signing state here; the visible rows are
            // refreshed later by the settings reload in updateControlsWithData.
            SignupApiResponse apiResponse = SignupJsonParser.getInstance().parseSignupApiResponse(data);
            SigningHandler.getInstance(getHoldActivity()).update(apiResponse);
        }

        // Always reports success, so updateControlsWithData runs after every response of either
        // kind.
        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);

        if (mLoadProfile) {
            loadSocialInfo();
            // Closes the screen only when this load follows a profile screen that returned OK and
            // the server reports no user info, passing RESULT_OK back to the caller.
            if (mFromSocialUnlink && !mSettingResponse.hasUserInfo) {
                getHoldActivity().setResult(Activity.RESULT_OK);
                getHoldActivity().finish();
            }
        } else {
            // do setting request to update the BZProfile
            mLoadProfile = true;
            loadPostData(AppHttpUtils.getEmptyParams());
        }
    }

    private void initViews() {
        mTVSocialAccounts = root.findViewById(R.id.tvSocialAccounts);
        mVGSocialAccounts = root.findViewById(R.id.vgSocialAccounts);

        mTIFacebook = root.findViewById(R.id.tiFacebook);
        mTIGoogle = root.findViewById(R.id.tiGoogle);
        mTITwitter = root.findViewById(R.id.tiTwitter);

        // The list style depends on whether the host activity has a background.
        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGSocialAccounts, getHoldActivity().hasBackground());
        BZSectionStyle.getInstance(getActivity()).apply(mUISettings, mTVSocialAccounts, true);
    }

    private void loadSocialInfo() {
        BZProfile bzProfile = BZProfile.getInstance();

        // The title switches to the linked-accounts text once the profile reports any social link.
        titleTextView.setText(bzProfile.isSocialLinked() ? getString(R.string.linked_accounts) : getString(R.string.connect_to_social));

        // Each row is hidden when its provider is disabled. When connected, a row shows the active
        // icon and the account's username; otherwise it shows the "connect" label.
        mTIFacebook.setVisibility(bzProfile.facebookEnabled ? View.VISIBLE : View.GONE);
        // facebookInfo.username is read only when facebookConnected is true, so the info object is
        // not touched for an unlinked account.
        mTIFacebook.setInfo(null, bzProfile.facebookConnected ? R.drawable.ic_social_facebook_active : R.drawable.ic_social_facebook,
                false, getString(R.string.facebook), null, bzProfile.facebookConnected ? bzProfile.facebookInfo.username : getString(R.string.connect), true);

        mTIGoogle.setVisibility(bzProfile.googleEnabled ? View.VISIBLE : View.GONE);
        mTIGoogle.setInfo(null, bzProfile.googleConnected ? R.drawable.ic_social_google_active : R.drawable.ic_social_google,
                false, getString(R.string.google), null, bzProfile.googleConnected ? bzProfile.googleInfo.username : getString(R.string.connect), true);

        mTITwitter.setVisibility(bzProfile.twitterEnabled ? View.VISIBLE : View.GONE);
        // The last argument is false only for Twitter, the bottom row, and true for the two rows
        // above it.
        mTITwitter.setInfo(null, bzProfile.twitterConnected ? R.drawable.ic_social_twitter_active : R.drawable.ic_social_twitter,
                false, getString(R.string.twitter), null, bzProfile.twitterConnected ? bzProfile.twitterInfo.username : getString(R.string.connect), false);
    }


    private void initListeners() {

        // All three row listeners follow the same pattern. A linked account opens its profile
        // screen with request code 60, which onActivityResult watches; an unlinked account starts
        // that provider's login flow.
        mTIFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BZProfile.getInstance().facebookConnected) {
                    final Intent intent = new Intent(getApplicationContext(),
                            ActivitySelector.getActivityClass("SETTING_PROFILE_FACEBOOK_FRAGMENT"));
                    intent.putExtra("TAB_FRAGMENT", "SETTING_PROFILE_FACEBOOK_FRAGMENT");
                    // Forwards the host's TAB_ID so the opened screen belongs to the same tab.
                    intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
                    intent.putExtra("TAB_LABEL", getString(R.string.facebook));
                    startActivityForResult(intent, 60);
                } else {
                    FacebookSocialNetworkHandler.getInstance(getHoldActivity()).login(new OnCommonSocialLoginListener(getHoldActivity()) {
                        @Override
                        public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                            // The flag is switched before loadPostData so that the URL and the
                            // parser both take the signup path for this response.
                            mLoadProfile = false;
                            Map<String, String> map = AppHttpUtils.getEmptyParams();
                            // The action names the provider; the account id, email and profile
                            // JSON are read from the handler after the login has finished.
                            map.put("action", "facebookLogin");
                            map.put("accountId", socialHandler.getUserID());
                            map.put("social_email", socialHandler.getUserEmail());
                            map.put("user_info", socialHandler.getProfileJSONString());
                            // The qualified this calls the fragment's override, which adds the app
                            // code and device user id.
                            SettingConnectToSocialFragment.this.loadPostData(map);
                        }
                    });
                }
            }
        });

        // Same flow as the Facebook row, using the Google handler and the "googleLogin" action.
        mTIGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BZProfile.getInstance().googleConnected) {
                    final Intent intent = new Intent(getApplicationContext(),
                            ActivitySelector.getActivityClass("SETTING_PROFILE_GOOGLE_FRAGMENT"));
                    intent.putExtra("TAB_FRAGMENT", "SETTING_PROFILE_GOOGLE_FRAGMENT");
                    intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
                    intent.putExtra("TAB_LABEL", getString(R.string.google));
                    startActivityForResult(intent, 60);
                } else {
                    GooglePlusSocialNetworkHandler.getInstance(getHoldActivity()).login(new OnCommonSocialLoginListener(getHoldActivity()) {
                        @Override
                        public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                            // Selects the signup endpoint for the request sent from this callback.
                            mLoadProfile = false;
                            Map<String, String> map = AppHttpUtils.getEmptyParams();
                            map.put("action", "googleLogin");
                            map.put("accountId", socialHandler.getUserID());
                            map.put("social_email", socialHandler.getUserEmail());
                            map.put("user_info", socialHandler.getProfileJSONString());
                            SettingConnectToSocialFragment.this.loadPostData(map);
                        }
                    });
                }
            }
        });

        // Same flow as the Facebook row, using the Twitter handler and the "twitterLogin" action.
        mTITwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BZProfile.getInstance().twitterConnected) {
                    final Intent intent = new Intent(getApplicationContext(),
                            ActivitySelector.getActivityClass("SETTING_PROFILE_TWITTER_FRAGMENT"));
                    intent.putExtra("TAB_FRAGMENT", "SETTING_PROFILE_TWITTER_FRAGMENT");
                    intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
                    intent.putExtra("TAB_LABEL", getString(R.string.twitter));
                    startActivityForResult(intent, 60);
                } else {
                    TwitterSocialNetworkHandler.getInstance(getHoldActivity()).login(new OnCommonSocialLoginListener(getHoldActivity()) {
                        @Override
                        public void onLoginCompleted(CommonSocialNetworkHandler socialHandler) {
                            // Selects the signup endpoint for the request sent from this callback.
                            mLoadProfile = false;
                            Map<String, String> map = AppHttpUtils.getEmptyParams();
                            map.put("action", "twitterLogin");
                            map.put("accountId", socialHandler.getUserID());
                            map.put("social_email", socialHandler.getUserEmail());
                            map.put("user_info", socialHandler.getProfileJSONString());
                            SettingConnectToSocialFragment.this.loadPostData(map);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if we follow from "profile" profile fragment and perform reloading
        if (requestCode == 60 && resultCode == Activity.RESULT_OK) {
            // Marks this reload so that updateControlsWithData closes the screen if the user no
            // longer exists.
            mFromSocialUnlink = true;
            mLoadProfile = true;
            loadPostData(AppHttpUtils.getEmptyParams());
        }
    }
}
