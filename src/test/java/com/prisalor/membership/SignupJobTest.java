/*
 * Walks email sign-up from the sign-up screen through the name and birthday screens to home, and
 * covers the ways to skip or close sign-up. After each step it checks the stub backend's accounts.
 * A test that needs other backend data edits server state under its lock before the app start that
 * reads it.
 */
package com.prisalor.membership;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.layout.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignupJobTest extends MembershipTestCase {

    @Test
    public void signsUpWithEmailThenNameAndBirthday() {
        CommonFragmentActivity signup = openAfterStart("SignupViewController");
        // The sign-up screen lists the email option, three social networks, log-in and "Not now".
        assertTrue(texts(signup).containsAll(Arrays.asList("Sign up with email", "Facebook", "Twitter", "Google",
                "Log in", "Not now")));
        tap(signup, "Sign up with email");
        CommonFragmentActivity email = open(nextStarted(signup));

        fill(email, R.id.email_edittext, "new@example.com");
        fill(email, R.id.password_edittext, "pass1");
        // The sign-up button stays disabled until the confirm field is filled.
        assertFalse(enabled(email, R.id.btn_signup));
        fill(email, R.id.confirm_edittext, "pass2");
        click(email, "Sign up");
        // Mismatched passwords are caught locally, and no account is created.
        assertEquals("Passwords do not match.", dialogMessage());
        assertNull(server.findAccount("new@example.com"));

        fill(email, R.id.email_edittext, "ann@example.com");
        fill(email, R.id.confirm_edittext, "pass1");
        click(email, "Sign up");
        waitForDialog("This email is already in use.");
        // An email already in use is refused, and that account's stored password is left as it
        // was.
        assertEquals("secret1", server.findAccount("ann@example.com").get("password").getAsString());

        fill(email, R.id.email_edittext, "new@example.com");
        click(email, "Sign up");
        waitFor(started(email));
        String deviceUserId = AppCore.getInstance().getAppSettings().getDeviceUserId(email);
        // The device user id stored locally equals the one the backend put on the new account.
        assertEquals(deviceUserId, server.findAccount("new@example.com").get("device_user_id").getAsString());

        CommonFragmentActivity name = open(nextStarted(email));
        fill(name, R.id.name_editview, "Nina New");
        name.findViewById(R.id.btn_submit).performClick();
        waitFor(started(name));

        CommonFragmentActivity birthday = open(nextStarted(name));
        assertTrue(texts(birthday).contains("When is your birthday? Nina New!"));
        pick(birthday, R.id.ms_month, "2");
        // The test expects 30 entries in the day spinner once month "2" is picked.
        assertEquals(30, ((MaterialSpinner) birthday.findViewById(R.id.ms_day)).getItems().size());
        pick(birthday, R.id.ms_day, "29");
        // Day 29 is picked, then 28; the saved birthday "2/28" shows that the last pick wins.
        pick(birthday, R.id.ms_day, "28");
        birthday.findViewById(R.id.btn_submit).performClick();
        waitFor(finishing(birthday));
        Intent home = nextStarted(birthday);
        assertEquals("HOME", home.getStringExtra("TAB_FRAGMENT"));
        // FLAG_ACTIVITY_CLEAR_TASK on the HOME intent removes the sign-up screens from the task.
        assertTrue("the sign-up screens close", (home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        JsonObject account = server.findAccount("new@example.com");
        assertEquals("Nina New", account.get("name").getAsString());
        assertEquals("2/28", account.get("birthday").getAsString());
        Intent settings = screenIntent("SettingsViewController");
        // The settings screen for tab "4" shows the new name.
        settings.putExtra("TAB_ID", "4");
        assertTrue(texts(open(settings)).contains("Nina New"));
    }

    @Test
    public void notNowSkipsSignUp() {
        synchronized (server) {
            // Sets the dob content's "active" to false before the app start below reads the
            // sign-up data.
            server.getState().getAsJsonObject("signup").getAsJsonObject("content").getAsJsonObject("dob")
                    .addProperty("active", false);
        }
        // Reopens the started sign-up screen as if a caller asked for a result.
        CommonFragmentActivity signup = openForResult(openAfterStart("SignupViewController").getIntent());
        click(signup, "Not now");
        // With a caller, "Not now" returns a result carrying NOW_NOW=true, and AppCore records the
        // skip.
        assertTrue(Shadows.shadowOf(signup).getResultIntent().getBooleanExtra("NOW_NOW", false));
        assertTrue(AppCore.getInstance().isSignupSkipped());

        signup = open(screenIntent("SignupViewController"));
        click(signup, "Not now");
        // Without a caller, "Not now" starts HOME instead.
        assertEquals("HOME", nextStarted(signup).getStringExtra("TAB_FRAGMENT"));
        // Waits until the backend has recorded the skip in signup_skips.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server) {
                    return server.getState().has("signup_skips");
                }
            }
        });

        CommonFragmentActivity name = open(screenIntent("SignupFillNameViewController"));
        click(name, "Skip");
        // Skip on the name screen also goes to HOME.
        assertEquals("HOME", nextStarted(name).getStringExtra("TAB_FRAGMENT"));
    }

    @Test
    public void signupForALoyaltyTabWithoutItsContentAsksToSignUp() {
        synchronized (server) {
            // Removes the sign-up content and adds a tab "6" shown by LoyaltyTabViewController,
            // before the app start reads both.
            server.getState().getAsJsonObject("signup").remove("content");
            server.getState().getAsJsonArray("tabs").add(JsonParser.parseString(
                    "{\"tab_id\": \"6\", \"label\": \"Rewards\", \"view_controller\": \"LoyaltyTabViewController\"}"));
        }
        SignupSettings.getInstance().loyaltyTabContent = null; // the sign-up settings outlive a test; this start brings none
        startApp();
        Intent intent = screenIntent("SignupViewController");
        intent.putExtra("TAB_ID", "6");
        CommonFragmentActivity signup = open(intent);
        assertTrue(texts(signup).contains("Close"));
        // For this tab the sign-up screen offers Close instead of "Not now".
        assertFalse(texts(signup).contains("Not now"));
    }
}
