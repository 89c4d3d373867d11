/*
 * Builds and shows AlertDialogs through a chain of overloads, each filling in defaults and passing
 * on to the full version. Optional actions become click listeners, and missing button labels fall
 * back to the platform OK and Cancel strings. When UiSettings is given, it tints the button text
 * after the dialog appears.
 */
package com.prisalor.common.style;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.prisalor.model.UiSettings;

public class BZDialog {

    public static void showDialog(Activity activity, int messageResId) {
        showDialog(activity, activity.getString(messageResId));
    }

    public static void showDialog(Activity activity, String message) {
        showDialog(activity, null, message, null);
    }

    public static void showDialog(Activity activity, String title, String message, Runnable okAction) {
        showDialog(activity, title, message, okAction, false, null, null);
    }

    public static void showDialog(Activity activity, String title, String message, Runnable okAction,
                                  boolean hasCancelButton, String okText, String cancelText) {
        // No cancel action and no settings are passed on, so cancel only closes the dialog and the
        // buttons keep the platform colors.
        showDialog(activity, title, message, okAction, null, hasCancelButton, null, okText, cancelText, null);
    }

    public static void showDialog(Activity activity, String title, String message, Runnable okAction,
                                  Runnable cancelAction, boolean hasCancelButton, View contentView,
                                  String okText, String cancelText, UiSettings settings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okText != null ? okText : activity.getString(android.R.string.ok),
                getListener(okAction));
        if (hasCancelButton) {
            builder.setNegativeButton(cancelText != null ? cancelText : activity.getString(android.R.string.cancel),
                    getListener(cancelAction));
        }
        // show() creates and displays the dialog, and its buttons exist only after that, so
        // tinting has to come after this call.
        AlertDialog dialog = builder.show();
        if (settings != null) {
            // Button text takes the button background color from the settings, not the button text
            // color.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(settings.getButtonBgColor());
            if (hasCancelButton) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(settings.getButtonBgColor());
            }
        }
    }

    private static DialogInterface.OnClickListener getListener(final Runnable action) {
        // A null listener still lets the button close the dialog; it just runs nothing extra.
        if (action == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.run();
            }
        };
    }
}
