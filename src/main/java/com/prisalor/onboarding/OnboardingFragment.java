/*
 * Hosts the onboarding pages in a pager and takes the user through them one at a time.
 * onCreateView builds the page list from app state, and onViewCreated then attaches an adapter
 * that reads that same list, so the list must be built first. Each child page calls moveNext on
 * this fragment. On any page but the last, that advances the pager and shrinks the logo. On the
 * last page, it records onboarding as shown and opens home.
 */
package com.prisalor.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prisalor.app.AppCore;
import com.prisalor.common.components.NonSwipeableViewPager;
import com.prisalor.common.fragments.CommonOnboardingFragment;
import com.prisalor.layout.R;
import com.prisalor.main.AfterAppLoadingHandler;

import java.util.ArrayList;

import net.ralphpina.permissionsmanager.PermissionsManager;

/**
 * The main Onboarding-screen, which contains all screens of onboarding.
 */

public class OnboardingFragment extends CommonOnboardingFragment {

    private NonSwipeableViewPager mViewPager;
    private ImageView mIVLogo;
    /**
     * Pages in display order. The adapter reads this list directly, so its count and items always
     * match what onCreateView built.
     */
    private ArrayList<CommonOnboardingFragment> mFragments = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // This list outlives the view, so clearing it stops a recreated view from doubling the
        // pages.
        mFragments.clear();
        mFragments.add(new OnboardingWelcomeFragment());

        // The location page is added only when location is not yet granted and the permission
        // dialog has not been marked as ignored.
        if (!PermissionsManager.get().isLocationGranted() && !AppCore.getInstance().isIgnoredPermissionDialog()) {
            mFragments.add(new OnboardingLocationFragment());
        }

        if (AppCore.getInstance().getAppSettings().isSignupEnabled()) {
            mFragments.add(new OnboardingSignUpFragment());
        }

        return root;
    }

    @Override
    protected int getLayoutId() {
        return  R.layout.onboarding_layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = root.findViewById(R.id.vp_content);
        mViewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));

        mIVLogo = root.findViewById(R.id.iv_branding_logo);
        loadLogo(mIVLogo, mSettings.brandingUrl);
    }

    @Override
    public String getBackgroundURL() {
        return mSettings.tabBgUrl;
    }

    /**
     * Moves pager to next item and set appropriate size of logo.
     */
    public void moveNext() {
        int position = mViewPager.getCurrentItem();

        // Example: with only the welcome and sign-up pages, the size is 2. At position 0 the pager
        // moves to 1, and at position 1 onboarding ends and home opens.
        if (position == mFragments.size() - 1) {
            AppCore.getInstance().setOnboardingShown(true);
            AfterAppLoadingHandler.openHome(getActivity(), false);
        } else {
            mViewPager.setCurrentItem(++position, true);
            // Once past the first page, the logo takes the medium size and the larger top margin.
            // Later steps set the same values again.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mIVLogo.getLayoutParams();
            params.topMargin = getHoldActivity().getResources()
                    .getDimensionPixelSize(R.dimen.common_padding_large2);
            params.height = getHoldActivity().getResources()
                    .getDimensionPixelSize(R.dimen.onboarding_logo_size_medium);
            mIVLogo.setLayoutParams(params);
        }
    }

    /**
     * Inner class for view pager and it's fragments.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }

}
