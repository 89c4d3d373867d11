/*
 * Lets a logged-in member change their password. onClick checks the typed current password against
 * the one MembershipManager holds, then the new password's length and its confirmation, and only
 * after all pass builds the request parameters. loadPostData adds the user name and app code
 * before handing the map to CommonFragment, and the overridden getRequestUrl and getSignatureKey
 * supply the endpoint and key for that request. tryParseData sets mSuccess from the reply and, on
 * success, saves the new password and the returned token; updateControlsWithData reads mSuccess to
 * show either a success dialog that closes the screen or an error dialog.
 */
package com.prisalor.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZListViewStyle;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;
import com.prisalor.utils.CommonUtils;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingMembershipResetPasswordFragment extends CommonFragment implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = SettingMembershipResetPasswordFragment.class
			.getSimpleName();

	private EditText mETOldPassword;
	private EditText mETNewPassword;
	private EditText mETNewConfirmPassword;
	private Button mBTDone;

	/**
	 * Written by tryParseData and read by updateControlsWithData; false until a reply with error 0
	 * has been parsed.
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
		return R.layout.setting_reset_password_layout;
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
		mETOldPassword = root.findViewById(R.id.etCurrentPassword);
		mETNewPassword = root.findViewById(R.id.etNewPassword);
		mETNewConfirmPassword = root.findViewById(R.id.etNewPasswordConfirm);
		mBTDone = root.findViewById(R.id.btDone);

		mBTDone.setOnClickListener(this);

		updateUI();
	}

	private void updateUI() {
		// trigger update UI
		BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mETOldPassword, true, false, getHoldActivity().hasBackground());
		BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mETNewPassword, true, false, getHoldActivity().hasBackground());
		// The confirm field passes false as its first flag where the two fields above pass true,
		// so it gets different styling.
		BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mETNewConfirmPassword, false, false, getHoldActivity().hasBackground());
	}

	@Override
	protected String getSignatureKey() {
		return "YOUR_MEMBERSHIP_SIGNATURE_KEY";
	}

	@Override
	protected void loadPostData(Map<String, String> params) {
		// The user name comes from MembershipManager, not from the form.
		params.put("user", MembershipManager.getInstance().getUsername());
		params.put("app_code", cacher().getAppCode());

		super.loadPostData(params);
	}

	@Override
	protected String getRequestUrl() {
		return "member_reset_pwd.php";
	}

	@Override
	protected boolean tryParseData(String dataToParse) {
		try {
			// The reply is a JSON array whose first object carries an integer error field; 0 means
			// the change was accepted.
			JSONObject itemsJSON = JSONArrayInstrumentation.init(dataToParse).getJSONObject(0);

			// Any nonzero error leaves mSuccess false, which later shows the incorrect-password
			// dialog.
			mSuccess = itemsJSON.getInt("error") == 0;
			if (mSuccess) {
				String token = itemsJSON.getString("token");
				
				// The new password is read back from the field when the reply arrives, so it is
				// whatever text the field holds at that moment.
				MembershipManager.getInstance().setPassword(mETNewPassword.getText().toString());
				// save token to membership info
				MembershipManager.getInstance().setToken(token);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure returns false and leaves mSuccess unchanged from any earlier reply.
			return false;
		}

		return true;
	}

	@Override
	protected void updateControlsWithData(Activity holdActivity) {
		if (mSuccess) {
			BZDialog.showDialog(getHoldActivity(), null, getString(R.string.password_updated_successfully), new Runnable() {
				@Override
				public void run() {
					getHoldActivity().finish();
				}
			});
		}
		else {
			BZDialog.showDialog(getHoldActivity(), R.string.current_password_is_incorrect);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBTDone) {
			String oldCorrectPassword = MembershipManager.getInstance().getPassword();

			String oldPassword = mETOldPassword.getText().toString();
			String newPassword = mETNewPassword.getText().toString();
			String newConfirmPassword = mETNewConfirmPassword.getText().toString();

			// Only the first failing check is shown: the current password must be non-empty and
			// match the stored one; the new one needs at least 4 characters (e.g. "abc" fails);
			// then new and confirm must be equal.
			if (!TextUtils.equals(oldPassword, oldCorrectPassword) || TextUtils.isEmpty(oldPassword)) {
				BZDialog.showDialog(getActivity(), R.string.current_password_is_incorrect);				
			}
			else if (newPassword.length() < 4) {
				BZDialog.showDialog(getActivity(), R.string.password_length_error);				
			}
			else if (!TextUtils.equals(newPassword, newConfirmPassword) || TextUtils.isEmpty(newPassword)) {
				BZDialog.showDialog(getActivity(), R.string.password_does_not_match_the_confirm_password);				
			}
			else {
				Map<String, String> params = AppHttpUtils.getEmptyParams();
				// pwd is the MD5 hash of the stored password, which the check above requires to
				// equal the typed one, while new_pwd is sent as typed.
				params.put("pwd", CommonUtils.getMD5Hash(MembershipManager.getInstance().getPassword()));
				params.put("new_pwd", newPassword);
				loadPostData(params);
			}
		}
	}
}
