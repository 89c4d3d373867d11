/*
 * Inits AppCore and sets the shared layout, with its fw_progress view, in onCreate, so
 * showProgress and hideProgress work only after that. Display settings are fetched once from
 * AppCore by the TAB_ID extra and kept. The photo dialog routes a gallery pick back through
 * startActivityForResult.
 */
package com.prisalor.common.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonBackgroundFragment;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

/**
 * An activity showing a screen over its background, with a title bar and a progress.
 */
public class CommonBackgroundFragmentActivity extends FragmentActivity {
    private static final int REQUEST_CHOOSE_PHOTO = 4;

    private UiSettings mUiSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCore must be ready before the layout or any subclass code asks it for settings, cache
        // or fetcher.
        AppCore.getInstance().init(this);
        setContentView(R.layout.fw_fragment_activity);
    }

    public UiSettings getUiSettings() {
        if (mUiSettings == null) {
            // Fetched on the first call and reused; a missing TAB_ID extra passes null.
            mUiSettings = AppCore.getInstance().getUiSettings(getIntent().getStringExtra("TAB_ID"));
        }
        return mUiSettings;
    }

    public boolean hasBackground() {
        // True when either the BG_URL_EXTRA extra or the display settings name a background url.
        return StringUtils.isNotEmpty(getIntent().getStringExtra("BG_URL_EXTRA"))
                || StringUtils.isNotEmpty(getUiSettings().getBgUrl());
    }

    public void showProgress() {
        // The view comes from the layout set in onCreate.
        findViewById(R.id.fw_progress).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        findViewById(R.id.fw_progress).setVisibility(View.GONE);
    }

    public ViewGroup.LayoutParams getButtonLayoutParams() {
        return ViewUtils.getButtonLayoutParams(this);
    }

    /**
     * Lets the user take a photo (runs takePhoto) or pick one from the gallery; the picked one comes back to the
     * fragment (or this activity) as a result with request code 4. The callers give no onCancel.
     */
    public void openChoosePhotoDialog(final CommonBackgroundFragment fragment, final Runnable takePhoto,
                                      final Runnable onCancel) {
        String[] options = {getString(R.string.fw_take_photo), getString(R.string.fw_choose_from_gallery)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.fw_choose_photo)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is "take photo"; the only other item, 1, is the gallery.
                        if (which == 0) {
                            takePhoto.run();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            // Starting through the fragment makes the pick arrive in that
                            // fragment's onActivityResult; otherwise it arrives in this
                            // activity's.
                            if (fragment != null) {
                                fragment.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                            } else {
                                startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                            }
                        }
                    }
                })
                .show();
    }
}
