/*
 * Lets the signed-in user change their password with three editable rows: the current password, a
 * new one and its confirmation. The Done button stays disabled until all three rows hold text.
 * Tapping Done checks that the new password matches its confirmation and has at least four
 * characters, closes the keyboard and fills the request parameters through loadPostData, which
 * passes them to the base fragment. tryParseData reads the server's success flag into mSuccess,
 * and updateControlsWithData turns that flag into a success dialog that finishes the hosting
 * activity, or into an incorrect-current-password dialog.
 */
package com.prisalor.setting;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZListViewStyle;
import com.prisalor.layout.R;
import com.prisalor.model.BZProfile;
import com.prisalor.parser.ParserConstants;
import com.prisalor.utils.ViewUtils;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingUpdatePasswordFragment extends CommonFragment implements ParserConstants {

    private static final String TAG = SettingUpdatePasswordFragment.class.getSimpleName();

    /**
     * Row groups that initViews styles as list sections; nothing else in this class reads them.
     */
    private ViewGroup mVGOldPassword;
    private ViewGroup mVGNewPassword;

    private SettingTableItemLayout mTICurrentPassword;
    private SettingTableItemLayout mTINewPassword;
    private SettingTableItemLayout mTIConfirmPassword;
    private Button mBTDone;
    /**
     * Result of the last parsed response, written only by tryParseData and read by
     * updateControlsWithData; true only when the server's success value equals 1.
     */
    private boolean mSuccess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Views are looked up and configured before any listener is attached, because
        // initListeners dereferences the rows that initViews assigns.
        initViews();
        initListeners();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on each resume rather than once in onCreateView, so the Done button's text
        // colors follow the current navigation color whenever the fragment returns.
        BZButtonStyle.getInstance(getContext()).applyTextColor(mUISettings.getNavigationTextColor(), Color.LTGRAY, mBTDone);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_update_password_layout;
    }

    @Override
    protected String getRequestUrl() {
        return "onboarding_signup.php";
    }
    @Override
    protected String getSignatureKey() {
        return "SIGNATURE_KEY_PLACEHOLDER";
    }


    /**
     * Builds the password-reset request, identifying the account by the profile email and sending
     * the typed current password as pwd and the new one as newpwd. The confirmation is not sent;
     * it is only compared locally in the click handler.
     */
    @Override
    protected void loadPostData(Map<String, String> params) {
        params.put("app_code", cacher().getAppCode());
        params.put("deviceUserId", AppCore.getInstance().getAppSettings().getDeviceUserId(getHoldActivity()));
        params.put("action", "doPasswordReset");
        params.put("accountId", BZProfile.getInstance().email);
        params.put("pwd", mTICurrentPassword.getEditableContent());
        params.put("newpwd", mTINewPassword.getEditableContent());
        // The map goes to the base implementation only after every field above has been added.
        super.loadPostData(params);
    }

    /**
     * Returns false only when the body is not a JSON object or lacks an integer success value,
     * because getInt then throws JSONException. Any other integer, e.g. 0, still returns true but
     * leaves mSuccess false.
     */
    @Override
    protected boolean tryParseData(String dataToParse) {
        try {
            JSONObject rootJsonObject = JSONObjectInstrumentation.init(dataToParse);
            mSuccess = rootJsonObject.getInt("success") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * A false mSuccess is always reported as an incorrect current password, whatever the server's
     * reason. On success, the runnable given to the dialog finishes the hosting activity.
     */
    @Override
    protected void updateControlsWithData(final Activity holdActivity) {
        if (mSuccess) {
            BZDialog.showDialog(getHoldActivity(), null, getString(R.string.password_updated_successfully),
                    new Runnable() {
                        @Override
                        public void run() {
                            getHoldActivity().finish();
                        }
                    });
        } else {
            BZDialog.showDialog(getHoldActivity(), R.string.current_password_is_incorrect);
        }
    }

    private void initViews() {
        this.mBTDone                = root.findViewById(R.id.btDone);
        this.mVGOldPassword         = root.findViewById(R.id.vgOldPassword);
        this.mVGNewPassword         = root.findViewById(R.id.vgNewPassword);

        this.mTICurrentPassword     = root.findViewById(R.id.tiCurrentPassword);
        this.mTINewPassword         = root.findViewById(R.id.tiNewPassword);
        this.mTIConfirmPassword     = root.findViewById(R.id.tiConfirmPassword);

        mTICurrentPassword.setInfo(null, R.drawable.ic_lock, false, null, null, null, false);
        mTICurrentPassword.setEditable(true, true);
        mTICurrentPassword.setEditableContent(null, getString(R.string.current_password));
        mTICurrentPassword.setHasArrow(false);
        mTICurrentPassword.getEditText().setTextColor(mUISettings.getTextColor());

        // Only the new-password row passes true as the last setInfo argument; the other two rows
        // pass false.
        mTINewPassword.setInfo(null, R.drawable.ic_lock, false, null, null, null, true);
        mTINewPassword.setEditable(true, true);
        mTINewPassword.setEditableContent(null, getString(R.string.new_password));
        mTINewPassword.setHasArrow(false);
        mTINewPassword.getEditText().setTextColor(mUISettings.getTextColor());

        mTIConfirmPassword.setInfo(null, R.drawable.ic_lock, false, null, null, null, false);
        mTIConfirmPassword.setEditable(true, true);
        mTIConfirmPassword.setEditableContent(null, getString(R.string.new_password_again));
        mTIConfirmPassword.setHasArrow(false);
        mTIConfirmPassword.getEditText().setTextColor(mUISettings.getTextColor());

        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGOldPassword, getHoldActivity().hasBackground());
        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGNewPassword, getHoldActivity().hasBackground());

        // Run once here so Done starts disabled while the fields are empty; after this, only the
        // text watchers keep it in sync.
        updateDoneButtonState();
    }

    /**
     * Enables Done only when all three fields are non-empty. Whitespace counts as content, so a
     * single space in each field enables it.
     */
    private void updateDoneButtonState() {
        mBTDone.setEnabled(!mTICurrentPassword.getEditableContent().isEmpty() &&
                        !mTINewPassword.getEditableContent().isEmpty() &&
                        !mTIConfirmPassword.getEditableContent().isEmpty()
        );
    }

    private void initListeners() {
        mBTDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mismatch check runs before the length check, so a short mismatched password
                // reports the mismatch first. equals is case-sensitive, so Abcd and abcd do not
                // match.
                if (!mTINewPassword.getEditableContent().equals(mTIConfirmPassword.getEditableContent())) {
                    BZDialog.showDialog(getHoldActivity(), R.string.password_does_not_match_the_confirm_password);
                } else if (mTINewPassword.getEditableContent().length() < 4) {
                    BZDialog.showDialog(getHoldActivity(), R.string.password_length_error);
                } else {
                    // The keyboard is closed for each of the three fields, since any one of them
                    // may have focus when Done is tapped.
                    ViewUtils.closeKeyboard(getHoldActivity(), mTICurrentPassword.getEditText());
                    ViewUtils.closeKeyboard(getHoldActivity(), mTINewPassword.getEditText());
                    ViewUtils.closeKeyboard(getHoldActivity(), mTIConfirmPassword.getEditText());
                    // Starts from a fresh parameter map, which loadPostData fills before passing
                    // it on.
                    loadPostData(AppHttpUtils.getEmptyParams());
                }
            }
        });

        // Each of the three watchers acts only after a change and re-runs the enable check, so
        // Done follows every keystroke, paste or deletion.
        mTICurrentPassword.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateDoneButtonState();
            }
        });

        mTINewPassword.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateDoneButtonState();
            }
        });

        mTIConfirmPassword.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateDoneButtonState();
            }
        });
    }
}
