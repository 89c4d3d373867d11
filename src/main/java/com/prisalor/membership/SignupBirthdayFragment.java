/*
 * Runs the signup step that asks for a birthday month and day through two spinners, each starting
 * with a placeholder entry that is dropped on the first pick. The selection lives in
 * mSelectedMonth and mSelectedDay, which stay null until picked and together gate the Done button.
 * Done fills the post parameters in loadPostData, tryParseData keeps the parsed reply in
 * mResponse, and updateControlsWithData reads it to save the birthday to the social profile and
 * route onward. Skip takes the same route, to the phone signup screen or home, without sending a
 * birthday.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.social.profile.ProfileSocialNetworkHandler;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.jaredrummler.materialspinner.MaterialSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.graphics.drawable.ColorDrawable;

/**
 * Lets the user enter a birthday (month and day) during signup
 */
public class SignupBirthdayFragment extends CommonMembershipFragment {
    private ImageButton mIBBack;
    private TextView mTVBirthday;
    private TextView mTxtTitle;
    private TextView mTxtDesc;
    private Button mBtnDone;
    private Button mSkipButton;
    /**
     * Backs the month spinner. It holds the "MM" placeholder at index 0 until the first pick, then
     * only "1" to "12", so a position equals month minus one only after that pick.
     */
    private List<String> mMonths = new ArrayList<>();
    private MaterialSpinner mMonthSpinner;
    private MaterialSpinner mDaySpinner;
    /**
     * Days per month indexed by month minus one. No year is asked, so February allows 29 to accept
     * leap-day birthdays.
     */
    private int[] mDays = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Stays null until the user picks a real month or day; both must be set before Done is enabled
     * or the request is built.
     */
    private String mSelectedMonth = null;
    private String mSelectedDay = null;
    private ViewGroup mVGWelcome;
    private ImageView mIVLogo;
    /**
     * Set by tryParseData and read by updateControlsWithData; null when the reply could not be
     * parsed.
     */
    private SignupApiResponse mResponse;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_signup_birthday;
    }

    @Override
    protected void initViews(final ViewGroup container) {
        mIBBack = container.findViewById(R.id.ibBack);
        mIBBack.setColorFilter(mUISettings.getSectionTextColor());

        mIVLogo = container.findViewById(R.id.iv_branding_logo);

        mVGWelcome = container.findViewById(R.id.vg_welcome);
        mTVBirthday = container.findViewById(R.id.tv_birthday);

        mTxtTitle = container.findViewById(R.id.txt_title);
        if (mSettings.dateOfBirthContent != null && mSettings.dateOfBirthContent.head != null) {
            mTxtTitle.setText(Html.fromHtml(mSettings.dateOfBirthContent.head));
        } else {
            mTxtTitle.setText("");
        }
        // Appends the name passed by the previous signup step, so head "Welcome" and name "Ana"
        // give "Welcome Ana!". The concatenation turns the text into a plain String.
        String name = getIntent().getStringExtra("SIGNUP_NAME");
        if (StringUtils.isNotEmpty(name)) {
            mTxtTitle.setText(mTxtTitle.getText() + " " + name + "!");
        }

        mTxtDesc = container.findViewById(R.id.txt_description);
        if (mSettings.dateOfBirthContent != null && mSettings.dateOfBirthContent.message != null) {
            mTxtDesc.setText(Html.fromHtml(mSettings.dateOfBirthContent.message));
        } else {
            mTxtDesc.setText("");
        }

        mBtnDone = container.findViewById(R.id.btn_submit);

        mSkipButton = container.findViewById(R.id.skip_button);

        // On tablets the welcome block and the Done button get wider side margins so they do not
        // stretch across the screen.
        if (AppCore.getInstance().isTablet()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVGWelcome.getLayoutParams();
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large2);
            layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large2);

            LinearLayout.LayoutParams doneButtonParams = (LinearLayout.LayoutParams) mBtnDone.getLayoutParams();
            doneButtonParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
            doneButtonParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
        }

        mMonthSpinner = container.findViewById(R.id.ms_month);
        mMonthSpinner.setTextColor(Color.BLACK);
        mMonthSpinner.setArrowColor(mUISettings.getSectionTextColor());
        mMonthSpinner.setPadding(0, 0, 0, 0);
        mMonthSpinner.getPopupWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mMonthSpinner.setBackgroundResource(R.drawable.button_birthday);
        // This colour replaces the black set a few lines above, so the closed spinner shows the
        // section bar text colour.
        mMonthSpinner.setTextColor(mSettings.getSectionBarTextColor());
        // The placeholder sits at index 0, so before the first pick position 3 means month "3".
        mMonths.add(getString(R.string.mm));
        for (int i = 1; i <= 12; i++) {
            mMonths.add(String.valueOf(i));
        }
        mMonthSpinner.setItems(mMonths);
        ((MaterialSpinnerAdapter) mMonthSpinner.getListView().getAdapter()).setTextColor(Color.BLACK);

        mDaySpinner = container.findViewById(R.id.ms_day);
        mDaySpinner.setTextColor(Color.BLACK);
        mDaySpinner.setArrowColor(mUISettings.getSectionTextColor());
        mDaySpinner.setPadding(0, 0, 0, 0);
        mDaySpinner.getPopupWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mDaySpinner.setBackgroundResource(R.drawable.button_birthday);
        mDaySpinner.setTextColor(mSettings.getSectionBarTextColor());
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.dd));
        // No month is chosen yet, so the day list uses mDays[0], which gives all 31 days.
        for (int i = 1; i <= mDays[0]; i++) {
            list.add(String.valueOf(i));
        }
        mDaySpinner.setItems(list);
        ((MaterialSpinnerAdapter) mDaySpinner.getListView().getAdapter()).setTextColor(Color.BLACK);

        // Both selections are still null here, so Done starts disabled.
        updateSignupButtonState();
    }

    @Override
    protected void applyUIStyle() {
        // Logo loading and colours are applied separately from initViews, using the shared UI
        // settings.
        loadLogo(mIVLogo);

        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getButtonBgColor(),
                mUISettings.getButtonTextColor(), Color.LTGRAY, mBtnDone);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTxtTitle);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTxtDesc);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mTVBirthday);

        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mSkipButton);
    }

    private void updateSignupButtonState() {
        // Done is enabled only when both a month and a day hold real values, not placeholders.
        mBtnDone.setEnabled(mSelectedMonth != null && mSelectedDay != null);
    }

    @Override
    protected String getRequestUrl() {
        return "onboarding_signup.php";
    }

    @Override
    protected void loadPostData(final Map<String, String> params) {
        // deviceUserId is sent only when the settings return a non-empty value. The birthday goes
        // out unpadded as month/day, for example "2/29".
        params.put("app_code", cacher().getAppCode());
        AppSettings appSettings = AppCore.getInstance().getAppSettings();
        String deviceId = appSettings.getDeviceUserId(getHoldActivity());
        if (StringUtils.isNotEmpty(deviceId)) {
            params.put("deviceUserId", deviceId);
        }

        params.put("action", "updateProfileInfo");
        params.put("birthday", mSelectedMonth + "/" + mSelectedDay);

        // The base implementation runs after this screen's fields are in the map.
        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(final String data) {
        mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(data);
        // A null parse result returns false, so mResponse is null and updateControlsWithData does
        // nothing.
        return mResponse != null;
    }

    @Override
    protected void updateControlsWithData(final Activity holderActivity) {
        // Nothing happens when the reply reports failure, so the user stays on this screen.
        if (mResponse != null && mResponse.success) {
            ProfileSocialNetworkHandler.getInstance(getHoldActivity())
                    .postBirthday(mSelectedMonth + "/" + mSelectedDay, null);
            final boolean reservationsCollectPhoneNumber = AppCore.getInstance().getAppSettings()
                    .getReservationsCollectPhoneNumber(getHoldActivity());
            // The phone screen opens only when this activity was started for a result with
            // REQUEST_CODE 32 and the app collects phone numbers for reservations. A missing extra
            // reads as -1 and leads home.
            int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
            if (getHoldActivity().getCallingActivity() != null &&
                    requestCode == 32 &&
                    reservationsCollectPhoneNumber) {
                Intent intent = new Intent(getHoldActivity(),
                        ActivitySelector.getActivityClass("SignupPhoneViewController"));
                // Forwards every extra this screen received and passes the same request code on,
                // so the phone screen can return its result through the same chain.
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("TAB_FRAGMENT", "SignupPhoneViewController");
                intent.putExtra("REQUEST_CODE", requestCode);
                startActivityForResult(intent, requestCode);
            } else {
                goHome();
            }
        }
    }

    @Override
    protected void setupListeners() {
        mIBBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHoldActivity().finish();
            }
        });
        mMonthSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // Example: the first pick of "3" arrives at position 3. The list is rebuilt
                // without "MM" and position becomes 2, which is both the index of "3" in mMonths
                // and the mDays index for March.
                if (mSelectedMonth == null) {
                    // first pick: drop the "MM" placeholder and shift the selection accordingly
                    mMonths.clear();
                    for (int i = 1; i <= 12; i++) {
                        mMonths.add(String.valueOf(i));
                    }
                    mMonthSpinner.setItems(mMonths);
                    position--;
                    // Rebuilding the items resets the spinner, so the shifted index is selected
                    // again to keep the user's choice visible.
                    mMonthSpinner.setSelectedIndex(position);
                }
                mSelectedMonth = mMonths.get(position);
                // Once a day is chosen, the day list no longer has its placeholder. It is rebuilt
                // to the new month's length and the day is clamped. For example, day 31 and then
                // month "4" (position 3, 30 days) selects index 29 and stores "30".
                if (mSelectedDay != null) {
                    List<String> list = new ArrayList<>();
                    for (int i = 1; i <= mDays[position]; i++) {
                        list.add(String.valueOf(i));
                    }
                    mDaySpinner.setItems(list);
                    if (Integer.parseInt(mSelectedDay) > mDays[position]) {
                        mDaySpinner.setSelectedIndex(mDays[position] - 1);
                        mSelectedDay = String.valueOf(mDays[position]);
                    } else {
                        mDaySpinner.setSelectedIndex(Integer.parseInt(mSelectedDay) - 1);
                    }
                } else {
                    // With no day chosen, the "DD" placeholder stays at index 0 so the day
                    // listener's first-pick shift still lines up.
                    List<String> list = new ArrayList<>();
                    list.add(getString(R.string.dd));
                    for (int i = 1; i <= mDays[position]; i++) {
                        list.add(String.valueOf(i));
                    }
                    mDaySpinner.setItems(list);
                }
                ((MaterialSpinnerAdapter) mMonthSpinner.getListView().getAdapter()).setTextColor(Color.BLACK);
                ((MaterialSpinnerAdapter) mDaySpinner.getListView().getAdapter()).setTextColor(Color.BLACK);
                // Only the month changed here, so Done stays disabled unless a day was already
                // chosen.
                updateSignupButtonState();
            }
        });

        mDaySpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // The day list still has "DD" at index 0. It is rebuilt without the placeholder
                // for the chosen month, or for 31 days when no month is set. The selection moves
                // back one place, so position 15 ("15") becomes index 14.
                if (mSelectedDay == null) {
                    // first pick: drop the "DD" placeholder and shift the selection accordingly
                    int monthIndex = mSelectedMonth != null ? Integer.valueOf(mSelectedMonth) - 1 : 0;
                    List<String> list = new ArrayList<>();
                    for (int i = 1; i <= mDays[monthIndex]; i++) {
                        list.add(String.valueOf(i));
                    }
                    mDaySpinner.setItems(list);
                    mDaySpinner.setSelectedIndex(position - 1);
                }
                // The day comes from the clicked item rather than from the list by position, so
                // the rebuild above does not shift it.
                mSelectedDay = item.toString();
                updateSignupButtonState();
            }
        });

        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done is normally disabled in this state, but the click still checks and shows a
                // dialog instead of sending a partial date.
                if (mSelectedMonth == null || mSelectedDay == null) {
                    BZDialog.showDialog(getHoldActivity(), R.string.please_enter_valid_date);
                } else {
                    loadPostData(AppHttpUtils.getEmptyParams());
                }
            }
        });

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping uses the same routing rule as a successful save. It only checks the
                // calling activity, REQUEST_CODE 32 and the phone-collection setting, and sends no
                // birthday.
                final boolean reservationsCollectPhoneNumber = AppCore.getInstance().getAppSettings()
                        .getReservationsCollectPhoneNumber(getHoldActivity());
                int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
                if (getHoldActivity().getCallingActivity() != null &&
                        requestCode == 32 &&
                        reservationsCollectPhoneNumber) {
                    Intent intent = new Intent(getHoldActivity(),
                            ActivitySelector.getActivityClass("SignupPhoneViewController"));
                    intent.putExtras(getActivity().getIntent());
                    intent.putExtra("TAB_FRAGMENT", "SignupPhoneViewController");
                    intent.putExtra("REQUEST_CODE", requestCode);
                    startActivityForResult(intent, requestCode);
                } else {
                    goHome();
                }
            }
        });
    }
}
