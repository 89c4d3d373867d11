/*
 * Screen for editing the signed-in user's name, email, birthday and avatar, plus links to password
 * and social-account screens and a logout action. onCreateView builds and styles the views, wires
 * the listeners, then fills them from the shared BZProfile singleton. Every edit calls
 * updateUpdateButtonState, which compares the fields with the stored profile to enable or disable
 * the Update button. Update sets mAction and hands parameters to loadPostData. The getRequestUrl,
 * tryParseData and updateControlsWithData overrides branch on mAction to handle either a
 * profile-info change or an avatar deletion. Pending photo bytes in mImageToSend are uploaded
 * separately through updateAvatar, one second after a successful info update or directly when only
 * the photo changed.
 */
package com.prisalor.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZListViewStyle;
import com.prisalor.common.style.BZSectionStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;
import com.prisalor.membership.SignupApiResponse;
import com.prisalor.membership.SignupJsonParser;
import com.prisalor.model.BZProfile;
import com.prisalor.utils.CameraUtils;
import com.prisalor.utils.CommonUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.jaredrummler.materialspinner.MaterialSpinnerAdapter;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.graphics.drawable.ColorDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingProfileFragment extends CommonFragment {
    private static final String TAG = SettingProfileFragment.class.getSimpleName();

    /**
     * Either "updateProfileInfo" or "deleteAvatar". It is set just before loadPostData and read by
     * the request URL, POST parameters, parsing and result-handling overrides, so it must be
     * assigned before each request.
     */
    private String mAction;
    /**
     * File the camera writes to. onActivityResult reads it back when the request code is 2.
     */
    private File mImageFile;
    /**
     * Set by tryParseData in the delete branch when the server reports success 1.
     * updateControlsWithData reads it to clear the stored avatar.
     */
    private boolean mPhotoDeleted;
    /**
     * Set only when the user picks Save in the back-confirmation dialog. The success dialog then
     * leaves the screen instead of staying.
     */
    private boolean mGoBack;
    /**
     * Raised after a photo result so the next onResume keeps the picked picture instead of
     * reloading the stored one.
     */
    private boolean mPhotoSelected;

    private Button mBTUpdate, mBTLogout;
    private ImageView mIVProfilePicture, mIVEditProfilePicture;
    private ViewGroup mVGAccount;
    private SettingTableItemLayout mTIName, mTIEmail;
    private ViewGroup mVGPreferencesContainer;
    private ViewGroup mVGPreferences;
    private TextView mTVPreferences;
    private SettingTableItemLayout mTIUpdatePassword;
    private SettingTableItemLayout mTIConnectToSocial;
    private ViewGroup mVGLogout;
    private ImageView mIVBirthday;
    private TextView mTVSlash;

    private MaterialSpinner mMonthSpinner;
    private MaterialSpinner mDaySpinner;

    /**
     * Backing list for the month spinner. It may start with a placeholder entry, which the month
     * listener removes on the first pick.
     */
    private List<String> mMonths = new ArrayList<>();
    /**
     * Month lengths indexed by month minus one, e.g. index 3 is April with 30. February has 29 so
     * that a 2/29 birthday can be chosen.
     */
    private int[] mDays = {
            31, // January
            29, // February
            31, // March
            30, // April
            31, // May
            30, // June
            31, // July
            31, // August
            30, // September
            31, // October
            30, // November
            31, // December
    };
    /**
     * Picked month and day as the spinner's strings, e.g. "3" and "7". They stay null until the
     * user picks or loadProfile parses a stored birthday.
     */
    private String mSelectedMonth = null;
    private String mSelectedDay = null;

    /**
     * Encoded bytes of a newly picked photo. Non-null means an avatar change is pending, which
     * alone enables Update.
     */
    private byte[] mImageToSend;
    private SignupApiResponse mResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // initViews must come first because initListeners and loadProfile dereference the view
        // fields it assigns. loadProfile runs last so the fields show stored values and the button
        // state is computed once they are filled.
        initViews();
        initListeners();
        loadProfile();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restyles Update and refreshes the social row's label, since the linked state may have
        // changed on the social screen.
        BZButtonStyle.getInstance(getContext()).applyTextColor(mUISettings.getNavigationTextColor(), Color.LTGRAY, mBTUpdate);
        mTIConnectToSocial.setInfo(null, 0, false, BZProfile.getInstance().isSocialLinked() ? getString(R.string.linked_accounts) : getString(R.string.connect_to_social), null, null, false);
        // Coming back from the photo picker, only the flag is cleared so the new picture stays.
        // Otherwise the profile reloads only while Update is disabled, that is, while there are no
        // unsaved edits to overwrite.
        if (mPhotoSelected) {
            mPhotoSelected = false;
        } else if (!mBTUpdate.isEnabled()) {
            // do not reload user information when photo was selected; otherwise profile pic will be deleted
            loadProfile();
        }
    }

    @Override
    protected void onBackButtonPressed() {
        BZProfile profile = BZProfile.getInstance();
        // Same change test as updateUpdateButtonState: pending photo, name differing
        // case-sensitively, email differing ignoring case, or a changed birthday.
        boolean isMustSave = mImageToSend != null ||
                !mTIName.getEditableContent().equals(profile.name) ||
                !mTIEmail.getEditableContent().equalsIgnoreCase(profile.email) || isBirthdayChanged();
        // Save sets mGoBack and clicks Update, so the screen closes from the success dialog. Go
        // back leaves without saving.
        if (isMustSave) {
            BZDialog.showDialog(getHoldActivity(),
                    getString(R.string.confirm_back),
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            mGoBack = true;
                            mBTUpdate.performClick();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            SettingProfileFragment.super.onBackButtonPressed();
                        }
                    },
                    true, null, getString(R.string.save), getString(R.string.go_back), mUISettings);
        } else {
            super.onBackButtonPressed();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_profile_layout;
    }

    @Override
    protected String getRequestUrl() {
        // Profile-info requests go to the signup endpoint. Any other action, including
        // "deleteAvatar", uses the avatar endpoint.
        return mAction == "updateProfileInfo" ? "onboarding_signup.php" : "profile_avatar_update.php";
    }

    @Override
    protected String getSignatureKey() {
        return "YOUR_SIGNATURE_KEY";
    }

    @Override
    protected void loadPostData(Map<String, String> params) {
        // Every request carries the app code, the device user id and the current mAction before
        // the base class adds its own parameters.
        params.put("app_code", cacher().getAppCode());
        params.put("deviceUserId", AppCore.getInstance().getAppSettings().getDeviceUserId(getHoldActivity()));
        params.put("action", mAction);

        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        // Profile-info responses become mResponse. Delete responses only need the integer
        // "success" field, where 1 means deleted. A missing field or invalid JSON returns false.
        if (mAction == "updateProfileInfo") {
            mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(dataToParse);
        } else {
            try {
                JSONObject input = JSONObjectInstrumentation.init(dataToParse);
                mPhotoDeleted = input.getInt("success") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        if (mAction == "updateProfileInfo") {
            // A null or unsuccessful response falls to the else branch, which always shows the
            // email-already-exists message.
            if (mResponse != null && mResponse.success) {
                BZProfile profile = BZProfile.getInstance();
                // Copies the edited values into the singleton before storing, so later change
                // checks compare against the saved state.
                profile.name = mTIName.getEditableContent();
                profile.email = mTIEmail.getEditableContent();
                if (isBirthdayChanged()) {
                    // The birthday is saved as month/day without padding, e.g. month 3 and day 7
                    // give "3/7". loadProfile and isBirthdayChanged parse this form.
                    profile.birthday = mSelectedMonth + "/" + mSelectedDay;
                }
                profile.storeProfile();

                // With a photo pending, the avatar upload starts 1000 ms later on a Handler. Its
                // own success dialog then replaces the one in the else branch.
                if (mImageToSend != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAvatar();
                        }
                    }, 1000);
                } else {
                    BZDialog.showDialog(getHoldActivity(), getString(R.string.your_profile_updated_successfully), null, new Runnable() {
                        @Override
                        public void run() {
                            if (mGoBack) {
                                SettingProfileFragment.super.onBackButtonPressed();
                            }
                        }
                    });

                    // Disabled until the next edit. A disabled button is also what lets onResume
                    // reload the profile.
                    mBTUpdate.setEnabled(false);
                }
            } else {
                BZDialog.showDialog(getHoldActivity(), R.string.membership_email_exists_error);
            }
        } else {
            // After a confirmed deletion the stored path is cleared and loadProfile shows the
            // default profile icon.
            if (mPhotoDeleted) {
                BZProfile.getInstance().avatarImagePath = "";
                BZProfile.getInstance().storeProfile();
                loadProfile();
            }
        }
    }

    private void initViews() {
        mBTUpdate = root.findViewById(R.id.btUpdate);

        mIVProfilePicture = root.findViewById(R.id.ivProfilePicture);
        mIVEditProfilePicture = root.findViewById(R.id.ivEditProfilePicture);

        mVGAccount = root.findViewById(R.id.vgAccount);

        mTIName = root.findViewById(R.id.tiName);
        mTIEmail = root.findViewById(R.id.tiEmail);
        mIVBirthday = root.findViewById(R.id.iv_birthday);
        mTVSlash = root.findViewById(R.id.tv_slash);

        mMonthSpinner = root.findViewById(R.id.ms_month);
        mMonthSpinner.setArrowColor(mUISettings.getSectionTextColor());
        mMonthSpinner.setPadding(0, 0, 0, 0);
        mMonthSpinner.getPopupWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mMonthSpinner.setBackgroundResource(R.drawable.button_birthday);
        mMonthSpinner.setTextColor(mUISettings.getSectionBarColor());

        // The "mm" placeholder is added only when no birthday is stored. In that case index 0 is
        // not a month, and the month listener accounts for this on the first pick.
        if (BZProfile.getInstance().birthday.isEmpty()) {
            mMonths.add(getString(R.string.mm));
        }
        for (int i = 1; i <= 12; i++) {
            mMonths.add(String.valueOf(i));
        }

        mMonthSpinner.setItems(mMonths);
        ((MaterialSpinnerAdapter) mMonthSpinner.getListView().getAdapter()).setTextColor(Color.BLACK);

        mDaySpinner = root.findViewById(R.id.ms_day);
        mDaySpinner.setArrowColor(mUISettings.getSectionTextColor());
        mDaySpinner.setPadding(0, 0, 0, 0);
        mDaySpinner.getPopupWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mDaySpinner.setBackgroundResource(R.drawable.button_birthday);
        mDaySpinner.setTextColor(mUISettings.getSectionBarColor());

        List<String> days = new ArrayList<>();
        if (BZProfile.getInstance().birthday.isEmpty()) {
            days.add(getString(R.string.dd));
        }
        // Before any month is known, the day list uses January's 31 days.
        for (int i = 1; i <= mDays[0]; i++) {
            days.add(String.valueOf(i));
        }

        mDaySpinner.setItems(days);
        ((MaterialSpinnerAdapter) mDaySpinner.getListView().getAdapter()).setTextColor(Color.BLACK);

        mVGPreferencesContainer = root.findViewById(R.id.vg_preferences);
        mVGPreferences = root.findViewById(R.id.vgPreferences);
        mTVPreferences = root.findViewById(R.id.tvPreferences);
        mTIUpdatePassword = root.findViewById(R.id.tiUpdatePassword);
        mTIConnectToSocial = root.findViewById(R.id.tiConnectToSocial);

        mVGLogout = root.findViewById(R.id.vg_logout);
        // Logout is hidden only when membership is active and of type 1.
        mVGLogout.setVisibility(MembershipManager.getInstance().isActive() && MembershipManager.getInstance().getType() == 1 ? View.GONE : View.VISIBLE);
        mBTLogout = root.findViewById(R.id.btLogout);

        mTIName.setInfo(null, R.drawable.ic_profile_name, false, getString(R.string.full_name), null, null, true);
        mTIName.setEditable(true);
        mTIName.setHasArrow(false);
        mTIName.getEditText().setTextColor(mUISettings.getTextColor());

        mTIEmail.setInfo(null, R.drawable.ic_profile_email, false, getString(R.string.email), null, null, true);
        mTIEmail.setEditable(true);
        mTIEmail.setHasArrow(false);
        mTIEmail.getEditText().setTextColor(mUISettings.getTextColor());

        mTIUpdatePassword.setInfo(null, 0, false, getString(R.string.update_password), null, null, true);
        mTIConnectToSocial.setInfo(null, 0, false, BZProfile.getInstance().isSocialLinked() ? getString(R.string.linked_accounts) : getString(R.string.connect_to_social), null, null, false);

        BZProfile profile = BZProfile.getInstance();
        // The social row shows when at least one of the three providers is enabled.
        mTIConnectToSocial.setVisibility(profile.facebookEnabled || profile.twitterEnabled || profile.googleEnabled ? View.VISIBLE : View.GONE);

        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGAccount, getHoldActivity().hasBackground());
        BZListViewStyle.getInstance(getActivity()).apply(mUISettings, mVGPreferences, getHoldActivity().hasBackground());
        BZSectionStyle.getInstance(getActivity()).apply(mUISettings, mTVPreferences, true);
        BZButtonStyle.getInstance(getActivity()).apply(mUISettings, mBTLogout);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTVSlash);

        mIVBirthday.setImageResource(R.drawable.ic_profile_birthday);
    }

    private void loadProfile() {
        BZProfile profile = BZProfile.getInstance();

        // Picks the badge over the avatar by avatar type. Any other type leaves the badge image
        // unchanged.
        if (profile.avatarType == BZProfile.AVATAR_TYPE_EMAIL) {
            mIVEditProfilePicture.setImageResource(R.drawable.ic_edit);
        } else if (profile.avatarType == BZProfile.AVATAR_TYPE_FACEBOOK) {
            mIVEditProfilePicture.setImageResource(R.drawable.ic_facebook_circle);
        } else if (profile.avatarType == BZProfile.AVATAR_TYPE_TWITTER) {
            mIVEditProfilePicture.setImageResource(R.drawable.ic_twitter_circle);
        } else if (profile.avatarType == BZProfile.AVATAR_TYPE_GOOGLE) {
            mIVEditProfilePicture.setImageResource(R.drawable.ic_google_circle);
        }

        // A stored avatar path is loaded as a rounded image. Otherwise the default icon is shown.
        if (StringUtils.isNotEmpty(profile.avatarImagePath)) {
            ImageFetcher imageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
            imageFetcher.loadRoundedImage(profile.avatarImagePath, mIVProfilePicture);
        } else {
            mIVProfilePicture.setImageResource(R.drawable.ic_profile);
        }

        mTIName.setEditableContent(profile.name, getString(R.string.full_name));
        mTIEmail.setEditableContent(profile.email, getString(R.string.email));

        // With active membership the password row depends on the membership type. Otherwise it
        // shows only for users who signed up with email.
        if (MembershipManager.getInstance().isActive()) {
            mTIUpdatePassword.setVisibility(MembershipManager.getInstance().getType() != 1 ? View.VISIBLE : View.GONE);
        } else {
            mTIUpdatePassword.setVisibility(profile.signedUpWithEmail ? View.VISIBLE : View.GONE);
        }

        String birthday = BZProfile.getInstance().birthday;
        // Accepts "M/D" or "M-D". For example "2-30" splits on "/" into one part, then on "-" into
        // ["2","30"]. Any other shape leaves the selection untouched. Non-numeric parts make
        // Integer.valueOf throw NumberFormatException.
        if (!birthday.isEmpty()) {
            String[] birthdayArray = birthday.split("/");
            if (birthdayArray.length != 2) {
                birthdayArray = birthday.split("-");
            }

            if (birthdayArray.length == 2) {
                mSelectedMonth = birthdayArray[0];
                mSelectedDay = birthdayArray[1];

                // the days of the saved month, at least up to the saved day
                List<String> days = new ArrayList<>();
                // The list runs to the larger of the month's length and the saved day. For 2/30
                // that is max(29, 30) = 30 entries, so selecting index 29 stays in range.
                for (int i = 1; i <= Math.max(mDays[Integer.valueOf(mSelectedMonth) - 1], Integer.valueOf(mSelectedDay)); i++) {
                    days.add(String.valueOf(i));
                }
                mDaySpinner.setItems(days);
                ((MaterialSpinnerAdapter) mDaySpinner.getListView().getAdapter()).setTextColor(Color.BLACK);
                // Indexes are value minus one because initViews added no placeholder when a
                // birthday was stored.
                mMonthSpinner.setSelectedIndex(Integer.valueOf(mSelectedMonth) - 1);
                mDaySpinner.setSelectedIndex(Integer.valueOf(mSelectedDay) - 1);
            }
        }

        // The preferences section hides when both of its rows are hidden, so no empty header is
        // left.
        if (mTIUpdatePassword.getVisibility() == View.GONE && mTIConnectToSocial.getVisibility() == View.GONE) {
            mVGPreferencesContainer.setVisibility(View.GONE);
        } else {
            mVGPreferencesContainer.setVisibility(View.VISIBLE);
        }

        updateUpdateButtonState();
    }

    private boolean isBirthdayChanged() {
        boolean monthChanged = false;
        boolean dayChanged = false;

        String birthday = BZProfile.getInstance().birthday;
        // With no stored birthday, a new one counts as changed only after both month and day have
        // been picked.
        if (birthday.isEmpty()) {
            // a new birthday counts only once both month and day are picked
            monthChanged = mSelectedMonth != null && mSelectedDay != null;
        } else {
            String[] birthdayArray = birthday.split("/");
            if (birthdayArray.length != 2) {
                birthdayArray = birthday.split("-");
            }

            // Values are compared as numbers, so "03" equals a stored "3". Stored "3/7" with day
            // "8" picked sets dayChanged. An unparseable stored value yields no change.
            if (birthdayArray.length == 2) {
                int selectedMonthByProfile = Integer.valueOf(birthdayArray[0]);
                int selectedDayByProfile = Integer.valueOf(birthdayArray[1]);

                monthChanged = mSelectedMonth != null && Integer.valueOf(mSelectedMonth) != selectedMonthByProfile;
                dayChanged = mSelectedDay != null && Integer.valueOf(mSelectedDay) != selectedDayByProfile;
            }
        }

        return monthChanged || dayChanged;
    }

    private void updateUpdateButtonState() {
        BZProfile profile = BZProfile.getInstance();

        boolean isNameChanged = !mTIName.getEditableContent().equals(profile.name);
        boolean isEmailChanged = !mTIEmail.getEditableContent().equalsIgnoreCase(profile.email);
        mBTUpdate.setEnabled(mImageToSend != null || isNameChanged || (isEmailChanged) || isBirthdayChanged());
    }

    private void updateAvatar() {
        // Shows progress until either callback hides it.
        getHoldActivity().showProgress();

        String deviceUserId = AppCore.getInstance().getAppSettings().getDeviceUserId(getHoldActivity());
        AppHttpUtils.updateAvatarAsync(mImageToSend, deviceUserId, new AsyncCallback<String>() {
            @Override
            public void onResult(String result) {
                getHoldActivity().hideProgress();

                try {
                    JSONObject input = JSONObjectInstrumentation.init(result);
                    // The upload counts as done only when "success" is 1 and a non-empty "avatar"
                    // URL comes back. Otherwise mImageToSend is kept, so Update stays enabled for
                    // another try.
                    if (input != null && input.getInt("success") == 1) {
                        String avatarUrl = input.getString("avatar");
                        if (StringUtils.isNotEmpty(avatarUrl)) {
                            BZProfile.getInstance().avatarImagePath = avatarUrl;
                            BZProfile.getInstance().storeProfile();
                            BZDialog.showDialog(getHoldActivity(), R.string.your_profile_updated_successfully);
                            // Clearing the pending bytes and disabling Update marks the photo as
                            // saved.
                            mImageToSend = null;
                            mBTUpdate.setEnabled(false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message, Throwable throwable) {
                getHoldActivity().hideProgress();
            }
        });
    }

    private void initListeners() {
        mBTUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the keyboard for both edit fields, since either may hold focus.
                ViewUtils.closeKeyboard(getHoldActivity(), mTIName.getEditText());
                ViewUtils.closeKeyboard(getHoldActivity(), mTIEmail.getEditText());

                // Set before anything else so the overrides treat the next request as a
                // profile-info update.
                mAction = "updateProfileInfo";
                Map<String, String> params = AppHttpUtils.getEmptyParams();

                BZProfile profile = BZProfile.getInstance();
                boolean isNameChanged = !mTIName.getEditableContent().equals(profile.name);
                boolean isEmailChanged = !mTIEmail.getEditableContent().equalsIgnoreCase(profile.email);

                if (isNameChanged) {
                    params.put("name", mTIName.getEditableContent());
                }

                if (isEmailChanged) {
                    // An invalid new email stops here, before any request or photo upload.
                    if (!StringUtils.isCorrectEmail(mTIEmail.getEditableContent())) {
                        BZDialog.showDialog(getHoldActivity(), getString(R.string.the_email_address_entered_is_invalid));
                        return;
                    }

                    params.put("email", mTIEmail.getEditableContent());
                    // The stored address is sent with the new one.
                    params.put("old_email", profile.email);
                }

                if (isBirthdayChanged()) {
                    params.put("birthday", mSelectedMonth + "/" + mSelectedDay);
                }

                // Field changes go through the request path, and the photo follows only after that
                // succeeds. A photo-only change uploads directly.
                if (isNameChanged || isEmailChanged || isBirthdayChanged()) {
                    loadPostData(params);
                } else {
                    updateAvatar();
                }
            }
        });

        mIVProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                takePhoto();
            }
        });

        mIVProfilePicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Deletion is offered only for an existing email-type avatar. Returning true
                // consumes the long press. Returning false leaves normal handling.
                if (StringUtils.isNotEmpty(BZProfile.getInstance().avatarImagePath) && BZProfile.getInstance().avatarType == BZProfile.AVATAR_TYPE_EMAIL) {

                    BZDialog.showDialog(getHoldActivity(),
                            getString(R.string.confirm),
                            getString(R.string.confirm_delete_avatar),
                            new Runnable() {
                                @Override
                                public void run() {
                                    mAction = "deleteAvatar";
                                    Map<String, String> params = AppHttpUtils.getEmptyParams();
                                    loadPostData(params);
                                }
                            },
                            true, getString(R.string.yes), getString(R.string.no));

                    return true;
                }
                return false;
            }
        });

        // Both text watchers only re-evaluate the button after each edit.
        mTIName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateUpdateButtonState();
            }
        });

        mTIEmail.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateUpdateButtonState();
            }
        });

        mMonthSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // The first pick takes this branch. The list is rebuilt without its first entry
                // and position drops by one so it becomes a month index. For example, picking "4"
                // at position 4 becomes index 3, and mDays[3] is 30.
                if (mSelectedMonth == null) {
                    mMonths.clear();
                    for (int i = 1; i <= 12; i++) {
                        mMonths.add(String.valueOf(i));
                    }

                    mMonthSpinner.setItems(mMonths);
                    position--;
                    mMonthSpinner.setSelectedIndex(position);
                }
                // With a day already chosen, the day list is rebuilt for the new month and the day
                // is clamped. Day 31 followed by April selects index 29 and sets mSelectedDay to
                // "30".
                if (mSelectedDay != null) {
                    List<String> days = new ArrayList<>();
                    for (int i = 1; i <= mDays[position]; i++) {
                        days.add(String.valueOf(i));
                    }

                    mDaySpinner.setItems(days);

                    if (Integer.parseInt(mSelectedDay) > mDays[position]) {
                        mDaySpinner.setSelectedIndex(mDays[position] - 1);
                        mSelectedDay = String.valueOf(mDays[position]);
                    } else {
                        mDaySpinner.setSelectedIndex(Integer.parseInt(mSelectedDay) - 1);
                    }
                } else {
                    // Without a chosen day, the "dd" placeholder stays at the top of the rebuilt
                    // list.
                    List<String> days = new ArrayList<>();
                    days.add(getString(R.string.dd));
                    for (int i = 1; i <= mDays[position]; i++) {
                        days.add(String.valueOf(i));
                    }

                    mDaySpinner.setItems(days);
                }

                ((MaterialSpinnerAdapter) mMonthSpinner.getListView().getAdapter()).setTextColor(Color.BLACK);
                ((MaterialSpinnerAdapter) mDaySpinner.getListView().getAdapter()).setTextColor(Color.BLACK);
                // Assigned only after the branches above, because they test the value from before
                // this pick.
                mSelectedMonth = (String) item;
                updateUpdateButtonState();
            }
        });

        mDaySpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // On the first day pick the list is rebuilt without its first entry, and the
                // selection moves to position minus one so the same day stays selected.
                if (mSelectedDay == null) {
                    // without a picked month the day list keeps January's length
                    int monthIndex = mSelectedMonth != null ? Integer.valueOf(mSelectedMonth) - 1 : 0;
                    List<String> days = new ArrayList<>();
                    for (int i = 1; i <= mDays[monthIndex]; i++) {
                        days.add(String.valueOf(i));
                    }

                    mDaySpinner.setItems(days);
                    mDaySpinner.setSelectedIndex(position - 1);
                }
                // item is the tapped entry's string, read before the rebuild.
                mSelectedDay = (String) item;
                updateUpdateButtonState();
            }
        });

        mTIUpdatePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the password screen as its own tab, passing on this screen's tab id.
                Intent intent = new Intent(getApplicationContext(), ActivitySelector.getActivityClass("SETTING_UPDATE_PASSWORD_FRAGMENT"));
                intent.putExtra("TAB_FRAGMENT", "SETTING_UPDATE_PASSWORD_FRAGMENT");
                intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
                intent.putExtra("TAB_LABEL", getString(R.string.update_password));
                startActivity(intent);
            }
        });

        mTIConnectToSocial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SETTING_CONNECT_TO_SOCIAL"));
                intent.putExtra("TAB_FRAGMENT", "SETTING_CONNECT_TO_SOCIAL");
                intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
                intent.putExtra("TAB_LABEL", getString(BZProfile.getInstance().isSocialLinked() ? R.string.linked_accounts : R.string.connect_to_social));
                // Result code 61 is handled in onActivityResult.
                startActivityForResult(intent, 61);
            }
        });

        mBTLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BZDialog.showDialog(getHoldActivity(),
                        getString(R.string.confirm),
                        getString(R.string.logout_message2),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Both stored credentials are cleared before any navigation. With
                                // active membership the membership state is also cleared and the
                                // membership screen starts in a cleared task. This activity
                                // finishes in every case.
                                AppCore.getInstance().getAppSettings().clearDeviceUserId(getHoldActivity());
                                AppCore.getInstance().getAppSettings().clearReservationToken(getHoldActivity());
                                if (MembershipManager.getInstance().isActive()) {
                                    MembershipManager.getInstance().clear();
                                    Intent intent = new Intent(getApplicationContext(), ActivitySelector.getActivityClass("PROTECTED_VIEW_CONTROLLER"));
                                    intent.putExtra("TAB_FRAGMENT", "PROTECTED_VIEW_CONTROLLER");
                                    intent.putExtra("TAB_ID", getIntent().getStringExtra("TAB_ID"));
                                    intent.putExtra("TAB_LABEL", getString(R.string.membership));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }

                                getActivity().finish();
                            }
                        },
                        true,
                        getString(R.string.yes),
                        getString(R.string.no));
            }
        });
    }

    private void takePhoto() {
        // The camera path builds a timestamped file name and keeps the returned file for the
        // result with request code 2.
        getHoldActivity().openChoosePhotoDialog(this, new Runnable() {
            @Override
            public void run() {
                String fileName = "jpeg_" + System.currentTimeMillis();
                mImageFile = CameraUtils.doTakePhoto(SettingProfileFragment.this, fileName, 2);
            }
        }, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the social screen closes this screen with OK too. Results with code 61
        // never reach the photo handling below.
        if (requestCode == 61) {
            if (resultCode == Activity.RESULT_OK) {
                getHoldActivity().setResult(Activity.RESULT_OK);
                getHoldActivity().finish();
            }

            return;
        }

        // A cancelled pick keeps the current picture and any pending bytes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Reset first, so a photo that fails to decode leaves no earlier bytes pending.
        mImageToSend = null;
        Bitmap bm = null;
        // 2: camera capture, 4: gallery pick
        if (requestCode == 2) {
            Uri uri = Uri.fromFile(mImageFile);
            bm = CommonUtils.getScaledPhoto(getApplicationContext(), uri, data);
        } else if (requestCode == 4) {
            ViewUtils.handlePhotoTaken(getHoldActivity(), requestCode, resultCode, data);
            if (data != null) {
                Uri selectedImageUri = data.getData();
                String selectedImagePath = CommonUtils.getPath(selectedImageUri, getHoldActivity());
                // When no file path resolves, bm stays null and the default icon is shown.
                if (selectedImagePath != null) {
                    bm = CommonUtils.getScaledPhoto(getApplicationContext(), Uri.fromFile(new File(selectedImagePath)), null);
                }
            }
        }
        if (bm != null) {
            mIVProfilePicture.setImageBitmap(bm);
            mImageToSend = CommonUtils.convertImageToBytes(bm);
            updateUpdateButtonState();
        } else {
            mIVProfilePicture.setImageResource(R.drawable.ic_profile);
        }

        // Set even when decoding failed, so the next onResume still skips loadProfile.
        mPhotoSelected = true;
    }
}
