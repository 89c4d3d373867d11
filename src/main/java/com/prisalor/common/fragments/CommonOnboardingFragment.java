/*
 * Abstract base for onboarding screens that builds its view through the superclass, registers a
 * back-press listener with the hosting activity and then calls initViews on the inherited root.
 * initSettingsData first applies the superclass settings, then overrides colours, blur and
 * background URL on mUISettings from the OnboardingSettings singleton when that singleton reports
 * a custom design. Subclasses get an empty title bar, a disabled campaign review and a loadLogo
 * helper that hands an image URL to the shared ImageFetcher.
 */
package com.prisalor.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.onboarding.OnboardingSettings;
import com.prisalor.utils.StringUtils;

public abstract class CommonOnboardingFragment extends CommonFragment {
    protected OnboardingSettings mSettings = OnboardingSettings.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The listener answers true on every back press, whatever state the screen is in; what
        // true means is decided by CommonFragmentActivity.
        getHoldActivity().addBackPressedListener(new CommonFragmentActivity.BackPressed() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        // root is not declared here but inherited, so initViews must run after the superclass call
        // above.
        initViews(root);
        return root;
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initSettingsData() {
        super.initSettingsData();
        final OnboardingSettings onboardingSettings = OnboardingSettings.getInstance();
        // Without a custom design, mUISettings keeps whatever the superclass call set.
        if (onboardingSettings.hasCustomDesign){
            mUISettings.setUseBlurEffect(true);
            mUISettings.setBgColor(onboardingSettings.getTabBgColor());
            mUISettings.setSectionBarColor(onboardingSettings.getSectionBarTextColor());
            mUISettings.setButtonTextColor(onboardingSettings.getButtonTextColor());
            mUISettings.setButtonBgColor(onboardingSettings.getButtonBgColor());
            mUISettings.setBgUrl(onboardingSettings.tabBgUrl);
        }
    }

    @Override
    public boolean isCampaignReviewEnabled() {
        return false;
    }

    protected void loadLogo(ImageView imageview, String url) {
        // load logo
        if (StringUtils.isNotEmpty(url)) {
            final ImageFetcher imageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
            final ImageLoadParams params = new ImageLoadParams();
            params.setView(imageview);
            params.setUrl(url);
            params.setAllowScaleUp(false);
            params.setImageType(3);
            imageFetcher.loadImage(params);
        }
    }
}
