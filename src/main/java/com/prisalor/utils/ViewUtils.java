/*
 * UI helpers for activities and fragments: dialing, a location check with a settings prompt,
 * toasts, soft keyboard control, dp conversion, WebView and popup setup, row and switch styling,
 * and copying a picked photo into the cache. Besides two constants the class holds no state, and
 * each method works on the objects passed in.
 */
package com.prisalor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.common.style.BZStyleManager;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ViewUtils {

    /**
     * This alpha is handed to ColorUtils.getTransparentColor when rows are wrapped with
     * transparent set.
     */
    private static final float TRANSPARENT_ROW_ALPHA = 0.627451f;
    /**
     * Sets how strongly dimPopupWindow darkens the window behind a popup, on the 0 (none) to 1
     * (black) scale of WindowManager.
     */
    private static final float DIM_AMOUNT = 0.4f;

    public static void call(Activity activity, String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    public static boolean checkGpsEnabling(final Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        // The dialog is shown and false is returned at once, without waiting for the user's
        // choice.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.ui_location_disabled)
                .setPositiveButton(R.string.ui_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return false;
    }

    public static void showCustomToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNetwortErrorToast(Activity activity) {
        showCustomToast(activity, activity.getString(R.string.ui_network_error));
    }

    public static void showNoDataToast(Activity activity) {
        showCustomToast(activity, activity.getString(R.string.ui_no_data));
    }

    public static void showNoDataToast(Activity activity, UiSettings settings) {
        showNoDataToast(activity);
    }

    public static void showKeyboard(Context context, View view) {
        // Focus is requested first so that the keyboard opens for this view.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void closeKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void closeKeyboardAndClearFocus(Activity activity, View view) {
        closeKeyboard(activity, view);
        view.clearFocus();
    }

    public static View.OnKeyListener getOnEnterKeyListener(final Runnable action) {
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                // Enter's down and up events are both consumed, but the action runs only on down,
                // so once per key press; other keys return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    action.run();
                }
                return true;
            }
        };
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: at density 1.5, 5 dp is 7.5 and becomes 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static View loadLayout(Activity activity, int layoutId) {
        // With a null parent, the layout_ attributes of the XML root are not applied; the caller
        // sets layout params when adding the view.
        return activity.getLayoutInflater().inflate(layoutId, null);
    }

    public static Typeface getDefaultFont(Context context) {
        return Typeface.DEFAULT;
    }

    public static ViewGroup.LayoutParams getButtonLayoutParams(Context context) {
        // These are LinearLayout params, so the 8 dp top margin takes effect only inside a
        // LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(context, 8);
        return params;
    }

    public static void plugWebViewWithoutZooming(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A wide viewport with overview mode lays the page out at its intended width and zooms out
        // to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
    }

    public static void dimPopupWindow(PopupWindow popupWindow) {
        // Only a showing popup has a window to change, so call this after the popup is shown.
        if (!popupWindow.isShowing()) {
            return;
        }
        // When the content's root view carries WindowManager.LayoutParams it is the popup's own
        // window, and updateViewLayout applies the dim flag and amount to it; otherwise nothing
        // changes.
        View container = popupWindow.getContentView().getRootView();
        if (container.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = DIM_AMOUNT;
            WindowManager manager = (WindowManager) container.getContext().getSystemService(Context.WINDOW_SERVICE);
            manager.updateViewLayout(container, params);
        }
    }

    public static void setCompundButtonStyle(int bgColor, int textColor, View view) {
        // Builds a background with 6 dp rounded corners filled with the given color; the text
        // color is then applied through BZStyleManager.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(view.getContext(), 6));
        background.setColor(bgColor);
        view.setBackground(background);
        BZStyleManager.getInstance(view.getContext()).applyColor(textColor, view, true, new View[0]);
    }

    public static void updateTurnOnOffViewState(boolean isOn, View circleView, View turnButton, UiSettings settings) {
        int trackColor = isOn ? settings.getButtonBgColor() : Color.LTGRAY;
        Drawable track = turnButton.getBackground();
        if (track != null) {
            // mutate() gives this view its own drawable state, so tinting the track does not
            // recolor other views that share the same drawable resource.
            track.mutate().setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        } else {
            turnButton.setBackgroundColor(trackColor);
        }
        turnButton.setSelected(isOn);
        circleView.setSelected(isOn);
        if (circleView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) circleView.getLayoutParams();
            // Moves the circle to the end of the track when on and to the start when off,
            // vertically centered; this is done only when the circle sits in a FrameLayout.
            params.gravity = Gravity.CENTER_VERTICAL | (isOn ? Gravity.END : Gravity.START);
            circleView.setLayoutParams(params);
        }
    }

    public static List<CommonListEntity> wrapWithItemSettings(List<CommonListEntity> items, UiSettings settings) {
        return wrapWithItemSettings(items, settings, false);
    }

    public static List<CommonListEntity> wrapWithItemSettings(List<CommonListEntity> items, UiSettings settings,
                                                              boolean transparent) {
        for (int i = 0; i < items.size(); i++) {
            CommonListEntity item = items.get(i);
            // Index 0 is the first row, so indexes 0, 2 and 4 take the odd-row colors and indexes
            // 1 and 3 the even ones. Items are changed in place and the same list is returned.
            boolean odd = i % 2 == 0;
            int color = odd ? settings.getOddRowColor() : settings.getEvenRowColor();
            item.setItemColor(transparent ? ColorUtils.getTransparentColor(color, TRANSPARENT_ROW_ALPHA) : color);
            item.setItemTextColor(odd ? settings.getOddRowTextColor() : settings.getEvenRowTextColor());
        }
        return items;
    }

    public static void handlePhotoTaken(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only a successful result with a content URI is copied; anything else leaves the intent
        // untouched.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || !ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme())) {
            return;
        }
        // There is one cache file per request code, so a later photo for the same code overwrites
        // the earlier one.
        File file = new File(activity.getCacheDir(), "picked_photo_" + requestCode + ".jpg");
        try {
            InputStream input = activity.getContentResolver().openInputStream(data.getData());
            if (input == null) {
                return;
            }
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                input.close();
                if (output != null) {
                    output.close();
                }
            }
            // The intent's data is swapped for the file URI only after a full copy, so the caller
            // reads a local file; on an IOException it keeps the content URI.
            data.setData(Uri.fromFile(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
