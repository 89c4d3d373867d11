/*
 * Reads the TAB_FRAGMENT extra, asks ActivitySelector for the matching fragment and puts it in the
 * container, closing the activity for an unknown name. Fragments register back-press listeners,
 * which are asked newest first. The activity also records whether it is resumed and whether a
 * location permission was refused.
 */
package com.prisalor.common.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.layout.R;

import net.ralphpina.permissionsmanager.PermissionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the screen named by the intent's TAB_FRAGMENT extra.
 */
public class CommonFragmentActivity extends CommonBackgroundFragmentActivity {

    public interface BackPressed {
        /**
         * @return true when the back press is consumed
         */
        boolean onBackPressed();
    }

    private final List<BackPressed> mBackPressedListeners = new ArrayList<>();
    private boolean mActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("TAB_FRAGMENT");
        // With no name, no fragment is added and the activity stays open; showFragment remains
        // available to subclasses.
        if (name != null) {
            Fragment fragment = ActivitySelector.getFragment(name);
            if (fragment == null) {
                finish();
            } else {
                showFragment(fragment);
            }
        }
    }

    protected void showFragment(Fragment fragment) {
        // replace drops any fragment already in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fw_fragment_container, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code running during the pause already sees the activity
        // as inactive.
        mActive = false;
        super.onPause();
    }

    public boolean isActive() {
        return mActive;
    }

    public void addBackPressedListener(BackPressed listener) {
        mBackPressedListeners.add(listener);
    }

    @Override
    public void onBackPressed() {
        // Asks the newest listener first; the first that returns true ends the walk, and the
        // default back action runs only when none does.
        for (int i = mBackPressedListeners.size() - 1; i >= 0; i--) {
            if (mBackPressedListeners.get(i).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // a refused location dialog is not shown again
        for (String permission : permissions) {
            // Checks the current location grant rather than grantResults, and any permission whose
            // name contains LOCATION, fine or coarse, counts.
            if (permission.contains("LOCATION") && !PermissionsManager.get().isLocationGranted()) {
                AppCore.getInstance().setIgnoredPermissionDialog(true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public ImageFetcher getImageFetcher() {
        return AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
    }
}
