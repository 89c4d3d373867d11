/*
 * Shows the membership settings screen: the logged-in user, an update-password row and a logout
 * button, all driven by MembershipManager's state. onCreateView lets CommonFragment build the
 * view, then initViews finds the views in root, routes their clicks to this fragment and calls
 * updateUI to set texts, visibility and styles. Tapping the password row opens the reset-password
 * screen with this screen's TAB_ID; tapping logout asks for confirmation, then clears the
 * membership, the saved device user id and reservation token, and restarts the protected view in a
 * new task.
 */
package com.prisalor.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZListViewStyle;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;

public class SettingMembershipFragment extends CommonFragment implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = SettingMembershipFragment.class
			.getSimpleName();

	private SettingTableItemLayout mTILoggedIn;
	private SettingTableItemLayout mTIUpdatePassword;
	private Button mBTLogout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews reads root, so it has to run after this super call.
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
		return R.layout.setting_membership_layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	protected void initSettingsData() {
		super.initSettingsData();
	}

	private void initViews() {
		mTILoggedIn = root.findViewById(R.id.tiLoggedInAs);
		mTIUpdatePassword = root.findViewById(R.id.tiUpdatePassword);
		mBTLogout = root.findViewById(R.id.btLogout);

		mTIUpdatePassword.setOnClickListener(this);
		mBTLogout.setOnClickListener(this);

		updateUI();
	}

	/**
	 * The logged-in row shows the username only while the membership is active; otherwise it shows
	 * an empty string and the logout button is set to GONE, so it takes no space in the layout.
	 */
	private void updateUI() {
		if (MembershipManager.getInstance().isActive()) {
			mTILoggedIn.setInfo(null, 0, false, getString(R.string.logged_in), null, 
					MembershipManager.getInstance().getUsername(), true);
			mBTLogout.setVisibility(View.VISIBLE);
		}
		else {
			mTILoggedIn.setInfo(null, 0, false, getString(R.string.logged_in), "", null, true);
			mBTLogout.setVisibility(View.GONE);
		}
		mTILoggedIn.setHasArrow(false);

		// update password option is hidden for membership types 0 and 1
		if (MembershipManager.getInstance().getType() == 0
				|| MembershipManager.getInstance().getType() == 1) {
			mTIUpdatePassword.setVisibility(View.GONE);
		}
		else {
			mTIUpdatePassword.setVisibility(View.VISIBLE);
			mTIUpdatePassword.setInfo(null, 0, false, 
					getString(R.string.update_password), null, null, true);
		}

		// trigger update UI
		BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mTILoggedIn, true, false, getHoldActivity().hasBackground());
		BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mTIUpdatePassword, false, getHoldActivity().hasBackground());
		BZButtonStyle.getInstance(getActivity()).apply(mUISettings, mBTLogout);
	}

	/**
	 * Membership, device user id and reservation token are all cleared before navigating, so the
	 * protected screen opens without the old credentials.
	 */
	private void logout() {
		// clear all current membership credits
		MembershipManager.getInstance().clear();

		// remove saved user_id
		AppCore.getInstance().getAppSettings().clearDeviceUserId(getHoldActivity());
		AppCore.getInstance().getAppSettings().clearReservationToken(getHoldActivity());

		// go back to protected activity
		Intent intent = new Intent(getApplicationContext(), 
				ActivitySelector.getActivityClass("PROTECTED_VIEW_CONTROLLER"));
		intent.putExtra("TAB_FRAGMENT", "PROTECTED_VIEW_CONTROLLER");
		// TAB_ID is passed on from this activity's own intent so the target keeps the same tab; it
		// is null when the incoming intent had none.
		intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
		intent.putExtra("TAB_LABEL", getString(R.string.membership));
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK together with CLEAR_TASK starts the protected activity in a fresh task with the
		// old back stack cleared, and finish() then closes this screen's activity as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		getActivity().finish();
	}

	private void onLogoutClicked() {
		// The Runnable runs logout only when the log_out button is chosen; cancel just closes the
		// dialog.
		BZDialog.showDialog(getHoldActivity(), null, getString(R.string.logout_message2), new Runnable() {
			@Override
			public void run() {
				logout();
			}
		}, null, true, null, getString(R.string.log_out), getString(R.string.cancel), mUISettings);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference; a click from any other view does nothing.
		if (v == mTIUpdatePassword) {
			Intent intent = new Intent(getApplicationContext(), 
					ActivitySelector.getActivityClass("SETTING_PROFILE_MEMBERSHIP_RESET_FRAGMENT"));
			intent.putExtra("TAB_FRAGMENT", "SETTING_PROFILE_MEMBERSHIP_RESET_FRAGMENT");
			intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
			intent.putExtra("TAB_LABEL", getString(R.string.update_password));
			startActivity(intent);
		}
		else if (v == mBTLogout) {
			onLogoutClicked();
		}
	}
}
