/*
 * Runs the sign-up form: it collects a name, email, password and confirmation, and keeps the
 * submit button enabled only while all four are non-empty. On submit it validates the input, then
 * builds a POST parameter map (action memberRequest plus the fields, app code and device user id)
 * and passes it to the superclass's loadPostData. tryParseData stores the parsed reply in
 * mResponse; on success it also activates the tabs the reply lists, records the membership details
 * and hands the reply to SigningHandler. updateControlsWithData then either swaps the form for the
 * completion panel or shows an error dialog.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.api.navigation.TabsManager;
import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.constants.AppConstants;
import com.prisalor.layout.R;
import com.prisalor.main.AfterAppLoadingHandler;
import com.prisalor.model.Tab;
import com.prisalor.parser.ParserConstants;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits constants from ParserConstants and AppConstants, so unqualified constant names in this
 * class may come from either interface.
 */
public class MembershipRequestAccountFragment extends CommonMembershipFragment
    implements ParserConstants, AppConstants {

  private ImageView mIVLogo;
  private ViewGroup mVGFormContainer;
  private TextView mTxtTitle;
  private EditText mETName;
  private EditText mETEmail;
  private EditText mETPassword;
  private EditText mETConfirm;
  private Button mBtnNext;
  private Button mBtnCancel;
  private ViewGroup mVGCompletionContainer;
  private TextView mTxtCompletionTitle;
  private TextView mTxtCompletionDesc;
  private Button mBtnDone;

  /**
   * Holds the last parsed server reply; tryParseData writes it and updateControlsWithData reads it
   * to choose between the success panel and the error dialog.
   */
  private SignupApiResponse mResponse;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // Asks the window to show the soft keyboard, so the user can type into the form at once; the
    // returned view is the inherited root field, not one inflated here.
    getHoldActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    return root;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.membership_request_account;
  }

  @Override
  protected void initViews(final ViewGroup root) {
    mIVLogo = root.findViewById(R.id.iv_branding_logo);
    mVGFormContainer = root.findViewById(R.id.vg_form_container);
    mTxtTitle = root.findViewById(R.id.txt_title);
    mETName = root.findViewById(R.id.username_edittext);
    mETEmail = root.findViewById(R.id.email_edittext);
    mETPassword = root.findViewById(R.id.password_edittext);
    mETConfirm = root.findViewById(R.id.confirm_edittext);
    mBtnNext = root.findViewById(R.id.btn_submit);
    mBtnCancel = root.findViewById(R.id.cancel_button);

    // Starts disabled because the text watchers only re-check the fields when they are edited, and
    // all four fields are empty at this point.
    mBtnNext.setEnabled(false);

    mVGCompletionContainer = root.findViewById(R.id.vg_completion_container);
    mTxtCompletionTitle = root.findViewById(R.id.txt_completion_title);
    mTxtCompletionDesc = root.findViewById(R.id.txt_completion_description);
    mBtnDone = root.findViewById(R.id.btn_done);

    // Only head is null-checked; memberRequestContent itself must be non-null or this line throws
    // NullPointerException.
    SignupContent memberRequestContent = SignupSettings.getInstance().memberRequestContent;
    if (memberRequestContent.head != null) {
      // Html.fromHtml turns markup in the configured text into styled text, so the server-supplied
      // heading can carry formatting.
      mTxtTitle.setText(Html.fromHtml(memberRequestContent.head));
    }

    SignupContent memberRequestConfirmContent = SignupSettings.getInstance().memberRequestConfirmContent;
    if (memberRequestConfirmContent.head != null) {
      mTxtCompletionTitle.setText(Html.fromHtml(memberRequestConfirmContent.head));
    }
    if (memberRequestConfirmContent.message != null) {
      mTxtCompletionDesc.setText(Html.fromHtml(memberRequestConfirmContent.message));
    }

    // On tablets the form gets large side margins; the layout params are changed in place, and the
    // cast requires the container's parent to be a LinearLayout.
    if (AppCore.getInstance().isTablet()) {
      final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
          mVGFormContainer.getLayoutParams();
      layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
      layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_large6);
    }
  }

  @Override
  protected void applyUIStyle() {
    loadLogo(mIVLogo);

    // Next and Done get the configured button background and text colours plus light gray as a
    // third colour, while Cancel is styled with the text colour only.
    BZTextViewStyle.getInstance(getContext())
        .apply(mUISettings.getTextColor(), mTxtTitle);
    BZButtonStyle.getInstance(getContext())
        .apply(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(), Color.LTGRAY, mBtnNext);
    BZButtonStyle.getInstance(getContext())
        .apply(mUISettings.getTextColor(), mBtnCancel);
    BZTextViewStyle.getInstance(getContext())
        .apply(mUISettings.getTextColor(), mTxtCompletionTitle);
    BZTextViewStyle.getInstance(getContext())
        .apply(mUISettings.getTextColor(), mTxtCompletionDesc);
    BZButtonStyle.getInstance(getContext())
        .apply(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(), Color.LTGRAY, mBtnDone);
  }

  @Override
  protected String getRequestUrl() {
    // Relative endpoint shared with ResetPasswordFragment; the action parameter put into the map
    // tells the two requests apart.
    return "onboarding_signup.php";
  }

  @Override
  protected void loadPostData(final Map<String, String> postParams) {
    // Adds to the map that onRequestAccount already filled, so the superclass receives action,
    // name, email, password, app_code and, if known, deviceUserId together.
    postParams.put("app_code", AppCore.getInstance().getAppCode());
    final AppSettings settings = AppCore.getInstance().getAppSettings();
    final String deviceUserId = settings.getDeviceUserId(getHoldActivity());
    // The device user id is sent only when one is stored; if none is stored yet, the key is left
    // out rather than sent empty.
    if (StringUtils.isNotEmpty(deviceUserId)) {
        postParams.put("deviceUserId", deviceUserId);
    }
    super.loadPostData(postParams);
  }

  @Override
  protected boolean tryParseData(final String dataToParse) {
    // The reply is parsed into mResponse first; everything below runs only when that parse gives a
    // non-null response marked success.
    mResponse = SignupJsonParser.getInstance().parseSignupApiResponse(dataToParse);
    if (mResponse != null && mResponse.success) {
      try {
        final ArrayList<String> tabIds = new ArrayList<>();
        // The raw reply is parsed a second time as JSON just to read the "tabs" array of tab id
        // strings; a missing array leaves tabIds empty.
        final JSONObject jsonObject = JSONObjectInstrumentation.init(dataToParse);
        final JSONArray tabsArray = jsonObject.optJSONArray("tabs");
        if (tabsArray != null) {
          for (int i = 0; i < tabsArray.length(); i++) {
            tabIds.add(tabsArray.getString(i));
          }
        }

        if (tabIds != null) {
          // Keeps each known tab whose id the reply lists, in the order of getAllTabs, not the
          // reply's order. Example: all tabs A, B, C with reply ["C","A"] gives active tabs [A, C]
          // while the stored ids stay ["C","A"]. Ids with no matching tab are still stored, and an
          // empty list leaves no active tabs.
          final List<Tab> allTabs = TabsManager.getInstance().getAllTabs();
          final List<Tab> tabsToDisplay = new ArrayList<>();
          for (Tab tab : allTabs) {
            String tabId = tab.getTabId();
            if (tabIds.contains(tabId)) {
              tabsToDisplay.add(tab);
            }
          }
          TabsManager.getInstance().setActiveTabs(tabsToDisplay);
          TabsManager.getInstance().setActiveTabIds(tabIds);
        }

        // Records the new membership in MembershipManager, using the email field's text as both
        // username and email.
        MembershipManager.getInstance().setActive(true);
        MembershipManager.getInstance().setType(3);
        MembershipManager.getInstance().setUsername(mETEmail.getText().toString());
        MembershipManager.getInstance().setEmail(mETEmail.getText().toString());
        MembershipManager.getInstance().setPassword(mETPassword.getText().toString());

        // Saves the reply's device user id and reservation settings, then starts the background
        // device-token post.
        SigningHandler
            .getInstance(getHoldActivity())
            .handle(mResponse);

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // Returns true in every case; success or failure is decided later from mResponse.
    return true;
  }

  @Override
  protected void updateControlsWithData(final Activity holdActivity) {
    super.updateControlsWithData(holdActivity);
    // A null reply and a reply without success both lead to the "email exists" dialog, whatever
    // the actual cause was.
    if (mResponse != null && mResponse.success) {
      mVGFormContainer.setVisibility(View.GONE);
      // Cancel is hidden along with the form so it can't be used once the account request has
      // succeeded.
      mBtnCancel.setVisibility(View.GONE);

      mVGCompletionContainer.setVisibility(View.VISIBLE);
    } else {
      BZDialog.showDialog(getHoldActivity(), R.string.membership_email_exists_error);
    }
  }

  @Override
  protected void setupListeners() {
    final Activity holdActivity = getHoldActivity();
    // On tablets only the title is hidden while the keyboard is open; on phones the logo is hidden
    // and the form's top margin switches between two padding dimensions to fit the smaller space.
    KeyboardVisibilityEvent.setEventListener(holdActivity, new KeyboardVisibilityEventListener() {
      @Override
      public void onVisibilityChanged(boolean isOpen) {
        if (AppCore.getInstance().isTablet()) {
          mTxtTitle.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        } else {
          mIVLogo.setVisibility(isOpen ? View.GONE : View.VISIBLE);

          final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
              mVGFormContainer.getLayoutParams();

          layoutParams.topMargin = (int) getResources().getDimension(isOpen ?
              R.dimen.common_padding_large2 : R.dimen.common_padding_large);
        }
      }
    });

    // All four fields use the same watcher logic, so any edit to any field re-evaluates the button
    // state.
    mETName.addTextChangedListener(new TextWatcher() {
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

    mETPassword.addTextChangedListener(new TextWatcher() {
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

    mETConfirm.addTextChangedListener(new TextWatcher() {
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

    // Enter on the last field acts like tapping Next, but only when the button is enabled, so it
    // follows the same validation path.
    mETConfirm.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
      @Override
      public void run() {
        if (mBtnNext.isEnabled()) {
          mBtnNext.performClick();
        }
      }
    }));

    mBtnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        onRequestAccount();
      }
    });

    mBtnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishes the host activity, dropping whatever was typed into the form.
        getActivity().finish();
      }
    });

    mBtnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Done leaves the sign-up flow and opens the app's home screen.
        AfterAppLoadingHandler.openHome(getHoldActivity(), true);
      }
    });
  }

  private void updateSignupButtonState() {
    // Only non-emptiness is checked here; length, email format and password matching are checked
    // on submit in onRequestAccount.
    final boolean isNameExists = StringUtils.isNotEmpty(mETName.getText().toString());
    final boolean isEmailExists = StringUtils.isNotEmpty(mETEmail.getText().toString());
    final boolean isPasswordExists = StringUtils.isNotEmpty(mETPassword.getText().toString());
    final boolean isConfirmPasswordExists = StringUtils.isNotEmpty(mETConfirm.getText().toString());
    mBtnNext.setEnabled(isNameExists && isEmailExists && isPasswordExists && isConfirmPasswordExists);
  }

  private void onRequestAccount() {
    // Hides the keyboard for every field, since any one of them may hold focus when submit is
    // triggered.
    ViewUtils.closeKeyboard(getHoldActivity(), mETEmail);
    ViewUtils.closeKeyboard(getHoldActivity(), mETName);
    ViewUtils.closeKeyboard(getHoldActivity(), mETPassword);
    ViewUtils.closeKeyboard(getHoldActivity(), mETConfirm);

    final String password = mETPassword.getText().toString();
    final String confirmPassword = mETConfirm.getText().toString();
    final String email = mETEmail.getText().toString();
    final String name = mETName.getText().toString();

    // The checks run in a fixed order and stop at the first failure with a single dialog. Example:
    // password "abc" with an invalid email shows the length error, not the email error.
    final boolean isAllFieldsPresent =
        StringUtils.isNotEmpty(name) &&
        StringUtils.isNotEmpty(email) &&
        StringUtils.isNotEmpty(password) &&
        StringUtils.isNotEmpty(confirmPassword);
    if (!isAllFieldsPresent) {
      BZDialog.showDialog(getHoldActivity(), R.string.fill_required_fields_message);
    } else {
      // The minimum password length is four characters: "abcd" passes and "abc" fails.
      if (password.length() < 4) {
        BZDialog.showDialog(getHoldActivity(), R.string.password_length_error);
      } else {
        if (!StringUtils.isCorrectEmail(email)) {
          BZDialog.showDialog(getHoldActivity(), getString(R.string.email_is_not_correct));
        } else {
          if (!password.equals(confirmPassword)) {
            BZDialog.showDialog(getHoldActivity(), R.string.password_does_not_match);
          } else {
            // A fresh parameter map per request; the overridden loadPostData then adds app_code
            // and deviceUserId before sending.
            final Map<String, String> postParams = AppHttpUtils.getEmptyParams();
            postParams.put("action", "memberRequest");
            postParams.put("name", name);
            postParams.put("email", email);
            postParams.put("password", password);
            loadPostData(postParams);
          }
        }
      }
    }
  }

}
