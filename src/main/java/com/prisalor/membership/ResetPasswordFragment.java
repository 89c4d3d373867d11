/*
 * Runs the password-reset screen: a single email field whose submit button is enabled only while
 * the text is non-empty and passes StringUtils.isCorrectEmail. Tapping submit hides the keyboard
 * and calls loadPostData with an empty map, which adds the app code, device user id, action
 * passwordReset and the typed email as accountId. The parsed reply is kept in mResponse;
 * updateControlsWithData then shows the completion panel and hides the back button on success, or
 * shows an "email address not found" dialog otherwise. Back and Done both finish the host
 * activity.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class ResetPasswordFragment extends CommonMembershipFragment {

  private ImageButton mIBBack;
  private ImageView mIVLogo;
  private TextView mTxtTitle;
  private TextView mTxtDesc;
  private ViewGroup mVGFormContainer;
  private ViewGroup mVGTextFieldsContainer;
  private EditText mETEmail;
  private Button mBtnResetPassword;

  private ViewGroup mVGCompletionContainer;
  private TextView mTxtCompletionTitle;
  private TextView mTxtCompletionDesc;
  private Button mBtnDone;

  /**
   * Last parsed reply, written by tryParseData and read by updateControlsWithData.
   */
  private SignupApiResponse mResponse;

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Requests the soft keyboard after the view exists, matching the explicit showKeyboard call in
    // initViews.
    getHoldActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.membership_reset_password;
  }

  @Override
  protected void initViews(final ViewGroup root) {
    mIBBack = root.findViewById(R.id.ibBack);
    // The back arrow is tinted with the section text colour so it matches the title and
    // description styling.
    mIBBack.setColorFilter(mUISettings.getSectionTextColor());

    mIVLogo = root.findViewById(R.id.iv_branding_logo);
    mTxtTitle = root.findViewById(R.id.txt_title);
    // Unlike the sign-up screen, both the content object and its fields are null-checked, so
    // missing reset text leaves the layout's default text.
    if (mSettings.passwordResetContent != null && mSettings.passwordResetContent.head != null) {
      mTxtTitle.setText(Html.fromHtml(mSettings.passwordResetContent.head));
    }
    mTxtDesc = root.findViewById(R.id.txt_description);
    if (mSettings.passwordResetContent != null && mSettings.passwordResetContent.message != null) {
      mTxtDesc.setText(Html.fromHtml(mSettings.passwordResetContent.message));
    }
    mVGFormContainer = root.findViewById(R.id.vg_form_container);
    mVGTextFieldsContainer = root.findViewById(R.id.vg_textfields_container);
    mETEmail = root.findViewById(R.id.email_edittext);
    mBtnResetPassword = root.findViewById(R.id.btn_submit);

    mVGCompletionContainer = root.findViewById(R.id.vg_completion_container);
    mTxtCompletionTitle = root.findViewById(R.id.txt_completion_title);
    if (mSettings.passwordResetDoneContent != null && mSettings.passwordResetDoneContent.head != null) {
      mTxtCompletionTitle.setText(Html.fromHtml(mSettings.passwordResetDoneContent.head));
    }
    mTxtCompletionDesc = root.findViewById(R.id.txt_completion_description);
    if (mSettings.passwordResetDoneContent != null && mSettings.passwordResetDoneContent.message != null) {
      mTxtCompletionDesc.setText(Html.fromHtml(mSettings.passwordResetDoneContent.message));
    }
    mBtnDone = root.findViewById(R.id.btn_ok);
    // Called once here so the button state matches whatever the field holds before any edit fires
    // the watcher.
    updateSignupButtonState();

    ViewUtils.showKeyboard(getContext(), mETEmail);

    // On tablets only the text-field container gets the wide side margins; the cast requires its
    // parent to be a LinearLayout.
    if (AppCore.getInstance().isTablet()) {
      final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
          mVGTextFieldsContainer.getLayoutParams();
      layoutParams.leftMargin = getResources().getDimensionPixelSize(
          R.dimen.common_padding_large6);
      layoutParams.rightMargin = getResources().getDimensionPixelSize(
          R.dimen.common_padding_large6);
    }
  }

  @Override
  protected void applyUIStyle() {
    loadLogo(mIVLogo);
    BZButtonStyle.getInstance(getContext())
        .apply(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(), Color.LTGRAY, mBtnResetPassword);
    BZTextViewStyle.getInstance(getContext())
        .apply(mUISettings.getSectionTextColor(), mTxtTitle);
    BZTextViewStyle.getInstance(getContext())
        .apply(mUISettings.getSectionTextColor(), mTxtDesc);

    // Done is styled from the whole settings object, while the reset button gets explicit colours
    // with light gray.
    BZButtonStyle.getInstance(getContext())
        .apply(mUISettings, mBtnDone);
    BZTextViewStyle.getInstance(getContext())
        .apply(mUISettings.getSectionTextColor(), mTxtCompletionTitle);
    BZTextViewStyle.getInstance(getContext())
        .apply(mUISettings.getSectionTextColor(), mTxtCompletionDesc);
  }

  private void updateSignupButtonState() {
    final String email = mETEmail.getText().toString();
    // Both conditions must hold, so the button re-enables only once the text counts as a valid
    // email.
    mBtnResetPassword.setEnabled(StringUtils.isNotEmpty(email) &&
        StringUtils.isCorrectEmail(email));
  }

  @Override
  protected String getRequestUrl() {
    return "onboarding_signup.php";
  }

  @Override
  protected void loadPostData(final Map<String, String> postParams) {
    // The app code comes from cacher() here, rather than from AppCore as in the sign-up screen.
    postParams.put("app_code", cacher().getAppCode());
    final AppSettings settings = AppCore.getInstance().getAppSettings();
    final String deviceUserId = settings.getDeviceUserId(getHoldActivity());
    if (StringUtils.isNotEmpty(deviceUserId)) {
      postParams.put("deviceUserId", deviceUserId);
    }
    // action and accountId are added here rather than in the click handler, so the email is read
    // at send time and any caller that passes an empty map gets a complete request.
    postParams.put("action", "passwordReset");
    postParams.put("accountId", mETEmail.getText().toString());
    super.loadPostData(postParams);
  }

  @Override
  protected boolean tryParseData(final String dataToParse) {
    mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(dataToParse);
    // Only stores the parsed reply and returns true in every case; success is decided in
    // updateControlsWithData.
    return true;
  }

  @Override
  protected void updateControlsWithData(final Activity holdActivity) {
    // The back button is hidden on success so Done is the only way out of the completion panel.
    if (mResponse != null && mResponse.success) {
      mVGCompletionContainer.setVisibility(View.VISIBLE);
      mVGFormContainer.setVisibility(View.GONE);
      mIBBack.setVisibility(View.GONE);
    } else {
      // A null reply and a reply without success both show the "email address not found" dialog.
      BZDialog.showDialog(getHoldActivity(), R.string.email_address_not_found);
    }
  }

  @Override
  protected void setupListeners() {
    final Activity holdActivity = getHoldActivity();
    KeyboardVisibilityEvent.setEventListener(holdActivity, new KeyboardVisibilityEventListener() {
      @Override
      public void onVisibilityChanged(boolean isOpen) {
        // Only phones react to the keyboard: the logo is hidden and the form's top margin switches
        // between two padding dimensions. Tablets ignore the event.
        if (!AppCore.getInstance().isTablet()) {
          mIVLogo.setVisibility(isOpen ? View.GONE : View.VISIBLE);

          final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
              mVGFormContainer.getLayoutParams();

          layoutParams.topMargin = (int) getResources().getDimension(isOpen ?
              R.dimen.common_padding_large2 : R.dimen.common_padding_large);
        }
      }
    });

    mIBBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getHoldActivity().finish();
      }
    });

    mETEmail.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
      }

      @Override
      public void afterTextChanged(final Editable s) {
        updateSignupButtonState();
      }
    });

    mBtnResetPassword.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing focus as well as closing the keyboard keeps the field from reopening the
        // keyboard while the request runs.
        ViewUtils.closeKeyboardAndClearFocus(getHoldActivity(), mETEmail);
        loadPostData(AppHttpUtils.getEmptyParams());
      }
    });

    mBtnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
      }
    });
  }

}
