package com.prisalor.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.gson.JsonObject;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.layout.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import signin.SignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsJobTest extends AppTestCase {

    @Test
    public void settingsOfferSignUpLoggedOutAndShowTheUserAfterLogIn() {
        CommonFragmentActivity settings = openSettings(null);
        assertTrue(texts(settings).containsAll(Arrays.asList("Sign up or log in", "Privacy policy", "Terms of service")));
        assertFalse(texts(settings).contains("Membership"));
        synchronized (server) {
            assertEquals("android", server.getState().getAsJsonObject("stats").getAsJsonObject("").get("device").getAsString());
        }

        tap(settings, "Sign up or log in");
        ShadowActivity.IntentForResult signup = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("SignupViewController", signup.intent.getStringExtra("TAB_FRAGMENT"));
        assertEquals(42, signup.requestCode);
        AppCore.getInstance().getAppSettings().setDeviceUserId(settings, "1001");
        Shadows.shadowOf(settings).receiveResult(signup.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertTrue(texts(settings).containsAll(Arrays.asList("Profile", "Ann Smith")));
        assertRowsHaveHeight(settings, "Account", "Ann Smith", "About", "Privacy policy", "Terms of service");

        tap(settings, "Terms of service");
        Intent terms = nextStarted(settings);
        assertEquals("WEB_VIEW_SINGLE_FRAGMENT", terms.getStringExtra("TAB_FRAGMENT"));
        assertEquals("https://demo.example.com/terms.html", terms.getStringExtra("URL"));
        tap(settings, "Ann Smith");
        assertEquals("SETTING_PROFILE_FRAGMENT", nextStarted(settings).getStringExtra("TAB_FRAGMENT"));
    }

    @Test
    public void profileEditRefusesAMalformedEmailAndSavesNameAndEmail() {
        CommonFragmentActivity profile = openProfile();
        assertTrue(texts(profile).containsAll(Arrays.asList("Ann Smith", "ann@example.com")));
        assertEquals("the days of April", 30, ((MaterialSpinner) profile.findViewById(R.id.ms_day)).getItems().size());
        assertRowsHaveHeight(profile, "Ann Smith", "ann@example.com", "Update password", "Connect to social networks", "Log out");
        edit(profile, R.id.tiName, "Ann Jones");
        edit(profile, R.id.tiEmail, "ann@");
        profile.findViewById(R.id.btUpdate).performClick();
        waitForDialog("The email address entered is invalid.");
        assertEquals("Ann Smith", account("1001").get("name").getAsString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        edit(profile, R.id.tiEmail, "ann.jones@example.com");
        profile.findViewById(R.id.btUpdate).performClick();
        waitForDialog("Your profile was updated successfully.");
        assertEquals("Ann Jones", account("1001").get("name").getAsString());
        assertEquals("ann.jones@example.com", account("1001").get("email").getAsString());
        assertFalse(profile.findViewById(R.id.btUpdate).isEnabled());
    }

    @Test
    public void profileBirthdayOffersOnlyTheDaysOfItsMonth() {
        CommonFragmentActivity settings = openSettings("1002");
        tap(settings, "Bob Jones");
        CommonFragmentActivity profile = open(nextStarted(settings));
        MaterialSpinner days = (MaterialSpinner) profile.findViewById(R.id.ms_day);
        pick(profile, R.id.ms_month, "2");
        assertEquals(30, days.getItems().size());
        pick(profile, R.id.ms_month, "1");
        pick(profile, R.id.ms_day, "31");
        pick(profile, R.id.ms_month, "4");
        assertEquals("30", days.getText().toString());

        profile.findViewById(R.id.btUpdate).performClick();
        waitForDialog("Your profile was updated successfully.");
        assertEquals("4/30", account("1002").get("birthday").getAsString());
    }

    @Test
    public void passwordUpdateChecksTheFormThenTheCurrentPassword() {
        CommonFragmentActivity profile = openProfile();
        tap(profile, "Update password");
        CommonFragmentActivity screen = open(nextStarted(profile));
        edit(screen, R.id.tiCurrentPassword, "wrong1");
        edit(screen, R.id.tiNewPassword, "abc");
        edit(screen, R.id.tiConfirmPassword, "abd");
        assertDone(screen, "The new password does not match the confirmation.");
        edit(screen, R.id.tiConfirmPassword, "abc");
        assertDone(screen, "Password must be at least 4 characters.");
        edit(screen, R.id.tiNewPassword, "newpass");
        edit(screen, R.id.tiConfirmPassword, "newpass");
        assertDone(screen, "The current password is incorrect.");
        assertEquals("secret1", account("1001").get("password").getAsString());

        edit(screen, R.id.tiCurrentPassword, "secret1");
        screen.findViewById(R.id.btDone).performClick();
        waitForDialog("Password updated successfully.");
        assertEquals("newpass", account("1001").get("password").getAsString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void socialAccountIsLinkedThroughSignInAndUnlinkedFromItsProfile() {
        CommonFragmentActivity profile = openProfile();
        tap(profile, "Connect to social networks");
        final CommonFragmentActivity social = open(nextStarted(profile));
        assertEquals(Arrays.asList("Facebook", "Connect", "Google", "Connect", "Twitter", "Connect"),
                texts(social).subList(texts(social).size() - 6, texts(social).size()));

        SignInStandIn.giveAccount("twitter", "tw-1", "Ann Tweets", "ann@example.com", "");
        tap(social, "Twitter");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(social).contains("Ann Tweets");
            }
        });
        assertTrue(texts(social).contains("Linked accounts"));
        assertEquals("tw-1", account("1001").getAsJsonObject("social").getAsJsonObject("twitter").get("userid").getAsString());

        tap(social, "Twitter");
        ShadowActivity.IntentForResult started = Shadows.shadowOf(social).getNextStartedActivityForResult();
        assertEquals("SETTING_PROFILE_TWITTER_FRAGMENT", started.intent.getStringExtra("TAB_FRAGMENT"));
        CommonFragmentActivity twitter = open(started.intent);
        assertTrue(texts(twitter).containsAll(Arrays.asList("Ann Tweets", "Unlink")));
        click(twitter, "Unlink");
        waitFor(finishing(twitter));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(twitter).getResultCode());
        assertFalse(account("1001").getAsJsonObject("social").has("twitter"));

        Shadows.shadowOf(social).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !texts(social).contains("Ann Tweets");
            }
        });
        assertTrue(texts(social).contains("Connect to social networks"));
    }

    @Test
    public void avatarTakenWithTheCameraIsUploadedOnUpdate() throws Exception {
        CommonFragmentActivity profile = openProfile();
        profile.findViewById(R.id.ivProfilePicture).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream photo = new FileOutputStream(output.getPath());
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        photo.close();
        Shadows.shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();
        assertTrue(profile.findViewById(R.id.btUpdate).isEnabled());

        profile.findViewById(R.id.btUpdate).performClick();
        waitForDialog("Your profile was updated successfully.");
        assertTrue(account("1001").get("avatar").getAsString().startsWith("image:avatar_1001_"));
    }

    /** The app started after onboarding with sign-up skipped, optionally as a logged-in device user; its Settings tab. */
    private static CommonFragmentActivity openSettings(String deviceUserId) {
        if (deviceUserId != null) {
            AppCore.getInstance().init(RuntimeEnvironment.getApplication());
            AppCore.getInstance().getAppSettings().setDeviceUserId(RuntimeEnvironment.getApplication(), deviceUserId);
        }
        CommonFragmentActivity settings = openTab("Settings");
        settle();
        return settings;
    }

    private static CommonFragmentActivity openProfile() {
        CommonFragmentActivity settings = openSettings("1001");
        tap(settings, "Ann Smith");
        return open(nextStarted(settings));
    }

    /** Lays the screen out at phone size: each of the rows must be given a height. */
    private static void assertRowsHaveHeight(Activity activity, String... rows) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (String row : rows) {
            assertTrue(row + " is laid out", findText(root, row).getHeight() > 0);
        }
    }

    private static void edit(Activity activity, int id, String text) {
        ((SettingTableItemLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    private static void assertDone(CommonFragmentActivity screen, String dialog) {
        screen.findViewById(R.id.btDone).performClick();
        waitForDialog(dialog);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private JsonObject account(String deviceUserId) {
        synchronized (server) {
            for (com.google.gson.JsonElement element : server.getState().getAsJsonArray("accounts")) {
                if (deviceUserId.equals(element.getAsJsonObject().get("device_user_id").getAsString())) {
                    return element.getAsJsonObject().deepCopy();
                }
            }
        }
        return null;
    }
}
