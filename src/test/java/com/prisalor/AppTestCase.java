package com.prisalor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.prisalor.api.network.UrlWrapper;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import signin.SignInStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Base of the job tests: the backend stand-in on a free port, the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * A fresh backend for each test.
     */
    protected BackendServer server;

    protected String seedFile() {
        return "stubs/backend/seed.json";
    }

    @Before
    public void startBackend() {
        AppCore.reset();
        SignInStandIn.clear();
        server = BackendServer.start(0, seedFile());
        UrlWrapper.getInstance().setBaseUrl(server.getBaseUrl());
    }

    /**
     * Reset again after stopping, so the next test starts from nothing.
     */
    @After
    public void stopBackend() {
        server.stop();
        AppCore.reset();
    }

    /** Runs the main looper until the condition holds, as a user waits for the screen. */
    public static void waitFor(Callable<Boolean> condition) {
        // Polls every 20 ms for up to 10 s of wall time. An exception from the condition fails the
        // test at once; it is not retried.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** Lets pending background work and the main looper settle. */
    public static void settle() {
        // Fifteen rounds of about 20 ms give background threads time to post their results to the
        // main looper.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Hidden subtrees are skipped whole, and empty texts are left out. The order is depth-first
     * layout order, so offsets such as "title + 2" in tests depend on the layout.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    public static View findText(View view, String text) {
        // isShown also checks the ancestors. The first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        settle();
    }

    public static Intent screenIntent(String name) {
        Intent intent = new Intent();
        // The screen is named twice: by the activity class picked for it and by the TAB_FRAGMENT
        // extra.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ActivitySelector.getActivityClass(name));
        intent.putExtra("TAB_FRAGMENT", name);
        return intent;
    }

    /** Starts the screen that an intent of the app names, as the system would. */
    public static CommonFragmentActivity open(Intent intent) {
        // Always builds a CommonFragmentActivity, whatever class the intent names.
        CommonFragmentActivity activity = Robolectric.buildActivity(CommonFragmentActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    public static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the list row that shows the text, as a user taps an item of a list. */
    public static void clickRow(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, view);
        // Climbs to the row, the direct child of the list, because performItemClick needs that
        // view. The text must sit inside an AdapterView.
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Starts the app on a first run and waits for its onboarding. */
    public static com.prisalor.main.MainActivity startApp() {
        final com.prisalor.main.MainActivity main = Robolectric.buildActivity(com.prisalor.main.MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The app counts as started once its onboarding welcome text is shown.
                return texts(main).contains("Welcome to Demo");
            }
        });
        return main;
    }

    public static Callable<Boolean> started(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(activity).peekNextStartedActivity() != null;
            }
        };
    }

    public static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Starts the app as a returning user (onboarding done, sign-up skipped) and opens the home it leads to. */
    public static CommonFragmentActivity openHome() {
        // The flags are set before MainActivity is built, so it skips onboarding and sign-up. The
        // home it then starts is opened by hand.
        AppCore.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        AppCore.getInstance().setOnboardingShown(true);
        AppCore.getInstance().setSignupSkipped(true);
        Activity main = Robolectric.buildActivity(com.prisalor.main.MainActivity.class).setup().get();
        waitFor(started(main));
        return open(nextStarted(main));
    }

    /** Starts the app as a returning user and opens the home's tab with the label. */
    public static CommonFragmentActivity openTab(String label) {
        return openTab(openHome(), label);
    }
    /** Clicks the row (the nearest view with a click listener) that shows the text. */
    public static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // Climbs to the nearest clickable ancestor, or one with a click listener.
        while (!view.isClickable() && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Opens the home's tab with the label, as a user picks it from the list. */
    public static CommonFragmentActivity openTab(Activity home, String label) {
        clickRow(home, label);
        return open(nextStarted(home));
    }

    /** Picks the item of a spinner, as a user picks it from its list. */
    public static void pick(Activity activity, int id, String item) {
        MaterialSpinner spinner = (MaterialSpinner) activity.findViewById(id);
        int index = spinner.getItems().indexOf(item);
        // The spinner's list leaves out the selected item, so items after it move up one row. With
        // A, B and C and A selected, C is at row 1.
        int row = index > spinner.getSelectedIndex() ? index - 1 : index;
        spinner.getListView().performItemClick(null, row, row);
        settle();
    }

    /** Waits for a dialog that shows the text as its message or title. */
    public static void waitForDialog(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf turns a missing message or title into "null" rather than
                // throwing. Either the message or the title may match.
                return dialog != null && dialog.isShowing() && (text.equals(String.valueOf(Shadows.shadowOf(dialog).getMessage()))
                        || text.equals(String.valueOf(Shadows.shadowOf(dialog).getTitle())));
            }
        });
    }
}
