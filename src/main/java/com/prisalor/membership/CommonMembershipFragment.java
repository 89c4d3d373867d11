/*
 * A base for the membership and sign-up screens. onCreateView finds this screen's tab, or uses an
 * empty one, and then calls the subclass hooks in order: initViews, applyUIStyle, setupListeners.
 * initSettingsData applies the sign-up design when one is configured. The navigation helpers
 * either return a result to the activity that started the screen or open the home flow.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.main.AfterAppLoadingHandler;
import com.prisalor.model.Tab;
import com.prisalor.utils.StringUtils;

public abstract class CommonMembershipFragment extends CommonFragment {
    protected SignupSettings mSettings = SignupSettings.getInstance();
    protected Tab info;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to an empty Tab, so subclasses can read info without a null check even
        // without a tab id or a cached tab.
        info = mTabId != null ? cacher().findTab(mTabId) : null;
        if (info == null) {
            info = new Tab();
        }
        // Views are built before styling and listeners, because applyUIStyle and setupListeners
        // work on the views that initViews created.
        initViews(root);
        applyUIStyle();
        setupListeners();
        return root;
    }

    @Override
    protected void initTitleBar() {
    }

    @Override
    protected void initSettingsData() {
        super.initSettingsData();
        // The custom colours and background are set after the base defaults, so they win only when
        // the sign-up settings ask for a custom design.
        if (mSettings.hasCustomDesign) {
            mUISettings.setUseBlurEffect(true);
            mUISettings.setBgColor(mSettings.getTabBgColor());
            mUISettings.setSectionBarColor(mSettings.getSectionBarTextColor());
            mUISettings.setButtonTextColor(mSettings.getButtonTextColor());
            mUISettings.setButtonBgColor(mSettings.getButtonBgColor());
            mUISettings.setBgUrl(mSettings.tabBgUrl);
        }
    }

    protected abstract void applyUIStyle();

    protected abstract void setupListeners();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a screen started from here finishes with OK, the result is passed up and this
        // activity closes too, so a chain of membership screens unwinds at once. A null result
        // becomes an empty Intent.
        if (resultCode == Activity.RESULT_OK) {
            getHoldActivity().setResult(Activity.RESULT_OK, data != null ? data : new Intent());
            getHoldActivity().finish();
        }
    }

    public void loadLogo(ImageView imageView) {
        // With no branding URL, nothing is loaded and the view keeps its current image.
        if (StringUtils.isNotEmpty(mSettings.brandingUrl)) {
            ImageLoadParams params = new ImageLoadParams();
            params.setView(imageView);
            params.setUrl(mSettings.brandingUrl);
            params.setAllowScaleUp(false);
            params.setImageType(3);
            AppCore.getInstance().getImageFetcherAccessor().getImageFetcher().loadImage(params);
        }
    }

    public void goHome() {
        Activity activity = getHoldActivity();
        // Started for a result, the screen returns OK to its caller; otherwise it opens the home
        // flow. It finishes in both cases.
        if (activity.getCallingActivity() != null) {
            activity.setResult(Activity.RESULT_OK, new Intent());
        } else {
            AfterAppLoadingHandler.openHome(activity, false);
        }
        activity.finish();
    }

    public void goFillName() {
        Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SignupFillNameViewController"));
        // All extras of the current intent are copied first, so TAB_FRAGMENT is then overwritten
        // for the name screen.
        intent.putExtras(getIntent());
        intent.putExtra("TAB_FRAGMENT", "SignupFillNameViewController");
        int requestCode = getIntent().getIntExtra("REQUEST_CODE", -1);
        // The screen is started for a result only when this activity itself has a caller and a
        // request code was passed. The same code is reused, so the reply reaches onActivityResult
        // above.
        if (getHoldActivity().getCallingActivity() == null || requestCode == -1) {
            getHoldActivity().startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }
}
