/*
 * Shows the location-permission onboarding page, with its icon and text taken from the shared
 * settings and two buttons. Skip advances the parent pager at once. Allow asks for location only
 * when it is needed, and it advances once no request is pending. The permission-result callback
 * then checks again with the request code it received, which completes the step. The parent must
 * be an OnboardingFragment, since every path casts getParentFragment to it.
 */
package com.prisalor.onboarding;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonOnboardingFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;

import java.util.ArrayList;
import java.util.List;

import net.ralphpina.permissionsmanager.PermissionsManager;

/**
 * Onboarding screen contains the Location permission needed for app.
 */

public class OnboardingLocationFragment extends CommonOnboardingFragment {

    /**
     * Request code attached to the location request and used to recognise its result.
     */
    private final static int PERMISSION_REQUEST_LOCATION = 1;

    private ImageView mIVIcon;
    private TextView mTVTitle, mTVMessage;
    private Button mBtnSkip, mBtnAllow;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_location_layout;
    }

    @Override
    protected void initViews(ViewGroup root) {
        mIVIcon = root.findViewById(R.id.iv_location_icon);
        loadLogo(mIVIcon, mSettings.brandingLocationUrl);

        mTVTitle = root.findViewById(R.id.txt_title);
        mTVTitle.setText(mSettings.locationContent.head);
        mTVMessage = root.findViewById(R.id.txt_message);
        mTVMessage.setText(mSettings.locationContent.message);

        mBtnSkip = root.findViewById(R.id.btn_skip);
        mBtnAllow = root.findViewById(R.id.btn_ok);

        mBtnAllow.setOnClickListener(mBtnAllowClickListener);
        mBtnSkip.setOnClickListener(mBtnSkipClickListener);

        BZTextViewStyle.getInstance(getContext())
                .apply(mSettings.getSectionBarTextColor(), mTVTitle, mTVMessage);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings, mBtnSkip);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings, mBtnAllow);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // With requestCode 1, the check skips asking again and returns true. Because grantResults
        // is not read, the pager advances whether the permission was granted or denied.
        if (checkPermissions(true, requestCode)) {
            ((OnboardingFragment)getParentFragment()).moveNext();
        }
    }

    private View.OnClickListener mBtnAllowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing 0 lets the check ask. If location is missing and not ignored, the request
            // goes out and false keeps the user on this page; otherwise it returns true and the
            // pager moves on.
            if (checkPermissions(true, 0)) {
                ((OnboardingFragment)getParentFragment()).moveNext();
            }
        }
    };

    private View.OnClickListener mBtnSkipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((OnboardingFragment)getParentFragment()).moveNext();
        }
    };



    /**
     * Returns true when no request was started and false when one was sent. An oldRequestCode of 1
     * marks the call as coming from that request's result, which stops a second request.
     */
    private boolean checkPermissions(boolean request, int oldRequestCode) {
        List<String> permissions = new ArrayList<>();
        boolean result = true;

        int requestCode = 0;

        if (!PermissionsManager.get().isLocationGranted() && !AppCore.getInstance().isIgnoredPermissionDialog()
                && oldRequestCode != PERMISSION_REQUEST_LOCATION) {
            requestCode = PERMISSION_REQUEST_LOCATION;
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (requestCode != 0) {
            result = false;
            requestPermission(permissions, request, requestCode);
        } else {
            // This branch is reached only with an empty list, so the result here is always true.
            result = permissions.size() == 0;
        }

        return result;
    }

    private void requestPermission(List<String> permissions, boolean request, int requestCode) {
        // Does nothing for an empty list or when request is false. Both callers in this class pass
        // true.
        if (permissions.size() > 0 && request) {
            final String[] stringPermissions = new String[permissions.size()];
            permissions.toArray(stringPermissions);
            PermissionsManager.get().requestPermission(getHoldActivity(), requestCode, stringPermissions);
        }
    }

}
