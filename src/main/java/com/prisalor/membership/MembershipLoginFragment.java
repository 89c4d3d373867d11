/*
 * Runs a protected-area login that asks only for an email address. login() checks the address,
 * records type 5 and the email in MembershipManager, and posts them with the user extra, which
 * loadPostData extends with the app code, tab id, device token and version for app_protect.php. On
 * success, tryParseData narrows TabsManager's active tabs to the ids in the reply and stores the
 * reply's type. updateControlsWithData then either activates membership and goes home, or clears
 * MembershipManager and shows an error.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.api.navigation.TabsManager;
import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.model.Tab;
import com.prisalor.parser.JsonParser;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class MembershipLoginFragment extends CommonMembershipFragment {

    private ImageView mIVLogo;
    private TextView mTVDescription;

    private EditText mETEmail;
    private Button mBTLogin;
    private Button mBTRequestAccount;

    /**
     * Read from the "user_extra" intent extra and sent as the "user" parameter. It may be null if
     * the extra is absent.
     */
    private String mUsername;
    private MembershipResponse mResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Asks for the soft keyboard to be visible so the email field is ready for input.
        getHoldActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mUsername = getIntent().getStringExtra("user_extra");
        // Returns the root view the superclass call produced, not a new inflation.
        return root;
    }

    @Override
    public int getLayoutId() {
        return R.layout.protected_login_layout;
    }

    @Override
    protected void initViews(ViewGroup root) {
        super.initViews(root);

        mIVLogo = root.findViewById(R.id.ivBrandingLogo);
        mTVDescription = root.findViewById(R.id.tvDescription);

        mETEmail = root.findViewById(R.id.etEmail);
        mBTLogin = root.findViewById(R.id.btLogin);
        // Removes any text transformation so the label shows exactly as written.
        mBTLogin.setTransformationMethod(null);
        mBTRequestAccount = root.findViewById(R.id.btRequestAccount);
        // The request-account button appears only when memberRequestContent exists and is active.
        mBTRequestAccount.setVisibility(mSettings.memberRequestContent != null && mSettings.memberRequestContent.active
                ? View.VISIBLE : View.GONE);
        // Sets the initial state from whatever text the field already holds.
        updateLoginButtonState();
    }

    @Override
    protected void setupListeners() {
        KeyboardVisibilityEvent.setEventListener(getHoldActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
            }
        });

        mETEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
            }
        });

        // Enter clicks login directly, and login() re-validates the address, so an invalid email
        // gets a toast instead of a request.
        mETEmail.setOnKeyListener(ViewUtils.getOnEnterKeyListener(new Runnable() {
            @Override
            public void run() {
                mBTLogin.performClick();
            }
        }));

        mBTLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        mBTRequestAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("MembershipRequestAccountFragment"));
                intent.putExtra("TAB_FRAGMENT", "MembershipRequestAccountFragment");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void applyUIStyle() {
        loadLogo(mIVLogo);

        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getTextColor(), mTVDescription);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getButtonBgColor(), mUISettings.getButtonTextColor(), Color.LTGRAY, mBTLogin);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings.getSectionTextColor(), mBTRequestAccount);
    }

    @Override
    protected String getRequestUrl() {
        return "app_protect.php";
    }

    @Override
    protected void loadPostData(Map<String, String> params) {
        // Adds the shared fields to the map login() built: app code, the tab id from info, the
        // device user id as devToken, and a fixed version value.
        params.put("app_code", AppCore.getInstance().getAppCode());
        params.put("tab_id", info.getTabId());
        params.put("devToken", AppCore.getInstance().getAppSettings().getDeviceUserId(getHoldActivity()));
        params.put("version", "50");
        super.loadPostData(params);
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        mResponse = JsonParser.getMembership(dataToParse);
        // Calls isOk() directly on the parser result, so this path expects JsonParser to return an
        // object.
        if (mResponse.isOk()) {
            List<String> tabIds = mResponse.tabIds;
            // Keeps tabs from getAllTabs whose id appears in the reply, in getAllTabs order. For
            // example, tabs A, B, C with tabIds [C, A] give active tabs [A, C], while the id list
            // is stored as [C, A]. A null list leaves the active tabs unchanged.
            if (tabIds != null) {
                List<Tab> tabs = TabsManager.getInstance().getAllTabs();
                List<Tab> activeTabs = new ArrayList<>();
                for (Tab tab : tabs) {
                    String tabId = tab.getTabId();
                    if (tabIds.contains(tabId)) {
                        activeTabs.add(tab);
                    }
                }

                TabsManager.getInstance().setActiveTabs(activeTabs);
                TabsManager.getInstance().setActiveTabIds(tabIds);
            }

            // Replaces the provisional type 5 set in login() with the type from the server.
            MembershipManager.getInstance().setType(mResponse.type);
        }

        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        if (mResponse.isOk()) {
            MembershipManager.getInstance().setActive(true);
            goHome();
        } else {
            // Clears MembershipManager, which undoes the type and username login() stored before
            // the request.
            MembershipManager.getInstance().clear();
            BZDialog.showDialog(getHoldActivity(), R.string.membership_email_exists_error);
        }
    }

    private void updateLoginButtonState() {
        // Enabled only for a well-formed address, so an empty field keeps it disabled.
        mBTLogin.setEnabled(StringUtils.isCorrectEmail(mETEmail.getText().toString()));
    }

    private void login() {
        String email = mETEmail.getText().toString();
        if(StringUtils.isCorrectEmail(email)) {
            Map<String, String> params = AppHttpUtils.getEmptyParams();
            params.put("type", String.valueOf(5));
            params.put("user", mUsername);
            params.put("email", email);

            // Type and username are stored before the reply arrives. updateControlsWithData keeps
            // them on success and clears them on failure.
            MembershipManager.getInstance().setType(5);
            MembershipManager.getInstance().setUsername(email);
            loadPostData(params);
        } else {
            ViewUtils.showCustomToast(getApplicationContext(), getString(R.string.please_enter_valid_email));
        }
    }
}
