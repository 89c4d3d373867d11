/*
 * Base screen for one linked social account: shows its avatar and user name from BZProfile and
 * offers an unlink button. Subclasses choose the network through getProfileType and supply its
 * handler through getSocialNetworkHandler. Unlinking logs out of that handler, then posts an
 * unlinkSocialAccount request carrying the app code, device user id and account type. tryParseData
 * records whether the reply reported success 1, and updateControlsWithData then either returns
 * RESULT_OK and closes the activity or shows a failure dialog.
 */
package com.prisalor.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.model.BZProfile;
import com.prisalor.utils.StringUtils;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SettingSocialProfileFragment extends CommonFragment implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = SettingSocialProfileFragment.class
			.getSimpleName();

	protected CircularImageView mIVProfile;
	protected TextView mTVProfile;
	protected Button mBTUnlink;

	/**
	 * Written by tryParseData and read by updateControlsWithData; true only after a reply with
	 * success equal to 1.
	 */
	private boolean mSuccess;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		initViews();

		return root;
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.setting_social_layout;
	}

	@Override
	protected void initSettingsData() {
		super.initSettingsData();
	}

	private void initViews() {
		mIVProfile = root.findViewById(R.id.ivProfile);
		mTVProfile = root.findViewById(R.id.tvProfile);
		mBTUnlink = root.findViewById(R.id.btUnlink);

		// Profile text is set before the style is applied to the same TextView.
		updateProfile();

		// preset style
		BZTextViewStyle.getInstance(getActivity()).apply(mUISettings.getFeatureTextColor(), mTVProfile);
		BZButtonStyle.getInstance(getActivity()).apply(mUISettings, mBTUnlink);

		mBTUnlink.setOnClickListener(this);
	}

	protected void updateProfile() {
		BZProfile profile = BZProfile.getInstance();

		String avatarPath = "";
		String userName = "";
		// The profile type selects which of the profile's SocialInfo objects supplies the avatar
		// and name, and that object must be non-null, meaning the network is connected; when no
		// branch matches, both values stay empty and the default icon is shown.
		if (getProfileType() == "facebook") {
			avatarPath = profile.facebookInfo.avatar;
			userName = profile.facebookInfo.username;
		}
		else if (getProfileType() == "twitter") {
			avatarPath = profile.twitterInfo.avatar;
			userName = profile.twitterInfo.username;
		}
		else if (getProfileType() == "google") {
			avatarPath = profile.googleInfo.avatar;
			userName = profile.googleInfo.username;
		}
		// An empty avatar path uses the bundled ic_profile drawable instead of fetching an image.
		if (StringUtils.isEmpty(avatarPath)) {
			mIVProfile.setImageResource(R.drawable.ic_profile);
		}
		else {
			getHoldActivity().getImageFetcher().loadImage(avatarPath, mIVProfile);
		}
		mTVProfile.setText(userName);
	}

	protected void unlink() {
		// The handler is logged out before the server request is sent, whatever the server later
		// answers.
		getSocialNetworkHandler().logout(null);
		// Starts from an empty map; loadPostData adds every field the request needs.
		Map<String, String> params = new LinkedHashMap<String, String>();
		loadPostData(params);
	}

	@Override
	public void onClick(View v) {
		if (v == mBTUnlink) {
			unlink();
		}
	}

	/**
	 * Subclasses return their network key here; it drives both updateProfile and the
	 * social_account request parameter.
	 */
	protected String getProfileType() {
		return "";
	}

	@Override
	protected String getSignatureKey() {
		return "YOUR_ONBOARDING_SIGNATURE_KEY";
	}

	@Override
	protected void loadPostData(Map<String, String> params) {
		params.put("app_code", cacher().getAppCode());
		params.put("deviceUserId", AppCore.getInstance().getAppSettings().getDeviceUserId(getHoldActivity()));
		params.put("action", "unlinkSocialAccount");
		params.put("social_account", getProfileType());

		super.loadPostData(params);
	}

	@Override
	protected String getRequestUrl() {
		return "onboarding_signup.php";
	}

	@Override
	protected boolean tryParseData(String dataToParse) {
		try {
			JSONObject itemsJSON = JSONObjectInstrumentation.init(dataToParse);

			if (itemsJSON != null) {
				// A reply without success makes getInt throw, leaving mSuccess as it was; the
				// method returns true either way.
				mSuccess = itemsJSON.getInt("success") == 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	protected void updateControlsWithData(Activity holdActivity) {
		if (mSuccess) {
			// RESULT_OK tells the calling activity the account was unlinked before this one
			// closes.
			getHoldActivity().setResult(Activity.RESULT_OK);
			getHoldActivity().finish();
		}
		else {
			BZDialog.showDialog(getHoldActivity(), R.string.failed_to_unlink);
		}
	}

	protected abstract CommonSocialNetworkHandler getSocialNetworkHandler();

}
