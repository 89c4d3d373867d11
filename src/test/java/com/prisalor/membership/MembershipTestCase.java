package com.prisalor.membership;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.prisalor.AppTestCase;
import com.prisalor.common.activities.CommonFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign-up and log-in screens: the app loads its sign-up page data at the start, then a screen opens by name.
 */
public abstract class MembershipTestCase extends AppTestCase {

    /**
     * Starts the app before opening the screen, because the sign-up page data is loaded at the
     * start.
     */
    protected CommonFragmentActivity openAfterStart(String screen) {
        startApp();
        return open(screenIntent(screen));
    }

    /**
     * The view with this id must be an EditText, or the cast fails.
     */
    protected static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    protected static String dialogMessage() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens a screen as started for a result by another screen. */
    protected static CommonFragmentActivity openForResult(Intent intent) {
        ActivityController<CommonFragmentActivity> controller =
                Robolectric.buildActivity(CommonFragmentActivity.class, intent);
        // Set before setup() so the screen already has a caller while it is created, as when it is
        // started for a result.
        Shadows.shadowOf(controller.get()).setCallingActivity(new ComponentName("com.prisalor.layout", "Caller"));
        controller.setup();
        settle();
        return controller.get();
    }
}
