/*
 * Drives email log-in, social sign-in and password reset through the real screens against the stub
 * backend in `server`, and checks what the UI shows as well as what the backend and app settings
 * record. Each test first lets the app start load its sign-up data. It then opens a screen by
 * name, fills fields, clicks buttons by label and waits for the next started screen or dialog, so
 * the order of steps follows the user's path. accountOf finds a social account by reading the
 * backend's account list under the server's lock.
 */
package com.prisalor.membership;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.layout.R;
import com.prisalor.model.BZProfile;

import org.junit.Test;
import org.robolectric.Shadows;

import signin.SignInStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginJobTest extends MembershipTestCase {

    @Test
    public void logsInWithEmailAndAsksPhoneForCallerWithCode32() {
        openAfterStart("HOME");
        Intent signupIntent = screenIntent("SignupViewController");
        // The test name ties the phone step at the end of this flow to request code 32 on the
        // sign-up intent.
        signupIntent.putExtra("REQUEST_CODE", 32);
        // Opened with a calling activity, so the screen can hand a result back (checked on the
        // phone screen below).
        CommonFragmentActivity signup = openForResult(signupIntent);
        click(signup, "Log in");
        Intent loginIntent = nextStarted(signup);
        assertEquals("LoginViewController", loginIntent.getStringExtra("TAB_FRAGMENT"));
        CommonFragmentActivity login = openForResult(loginIntent);

        fill(login, R.id.username_edittext, "ann@example");
        // With only the email filled the log-in button stays disabled, so the password must be
        // filled before any click.
        assertFalse(enabled(login, R.id.login_button));
        fill(login, R.id.password_edittext, "secret1");
        click(login, "Log in");
        // "ann@example" has no domain suffix and is refused by a local check, so the dialog is
        // read at once instead of being waited for.
        assertEquals("Invalid email address.", dialogMessage());
        fill(login, R.id.username_edittext, "ann@example.com");
        fill(login, R.id.password_edittext, "secret2");
        click(login, "Log in");
        // A wrong password needs a backend answer, hence the wait. A refused log-in must not store
        // a device user id.
        waitForDialog("Email or password is incorrect.");
        assertFalse(AppCore.getInstance().getAppSettings().isDeviceUserIdSet(login));

        fill(login, R.id.password_edittext, "secret1");
        click(login, "Log in");
        // The seeded pair is accepted, and the test waits until the log-in screen starts the next
        // one.
        waitFor(started(login));
        // Id and name come from the backend's log-in answer and land in app settings and
        // BZProfile.
        assertEquals("1001", AppCore.getInstance().getAppSettings().getDeviceUserId(login));
        assertEquals("Ann Smith", BZProfile.getInstance().name);

        Intent phoneIntent = nextStarted(login);
        assertEquals("SignupPhoneViewController", phoneIntent.getStringExtra("TAB_FRAGMENT"));
        CommonFragmentActivity phone = openForResult(phoneIntent);
        fill(phone, R.id.et_phone, "555-0100");
        // The continue button is clicked directly by id rather than by label.
        phone.findViewById(R.id.btn_continue).performClick();
        waitFor(finishing(phone));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(phone).getResultCode());
        // The phone entered on the screen is saved on the backend account.
        assertEquals("555-0100", server.findAccount("ann@example.com").get("phone").getAsString());
    }

    @Test
    public void socialButtonsMakeOrFindTheAccount() {
        CommonFragmentActivity login = openAfterStart("LoginViewController");
        tap(login, "Google");
        // SignInStandIn has no Google account yet, so the tap starts nothing.
        assertNull(Shadows.shadowOf(login).peekNextStartedActivity());

        // Arguments are network, network user id, name, email and one more value left null.
        SignInStandIn.giveAccount("google", "g-77", "Gina Green", "gina@example.com", null);
        tap(login, "Google");
        waitFor(started(login));
        assertEquals("HOME", nextStarted(login).getStringExtra("TAB_FRAGMENT"));
        String deviceUserId = AppCore.getInstance().getAppSettings().getDeviceUserId(login);
        JsonObject gina = accountOf("google", "g-77");
        // A first Google sign-in creates a backend account whose device_user_id matches the one
        // stored on the device.
        assertEquals(deviceUserId, gina.get("device_user_id").getAsString());
        assertEquals("Gina Green", gina.get("name").getAsString());

        SignInStandIn.giveAccount("facebook", "fb-200", "Bob Jones", "bob@example.com", null);
        CommonFragmentActivity signup = open(screenIntent("SignupViewController"));
        tap(signup, "Facebook");
        waitFor(started(signup));
        // A Facebook sign-in from the sign-up screen stores the id the backend returns; the test
        // expects 1002.
        assertEquals("1002", AppCore.getInstance().getAppSettings().getDeviceUserId(signup));
        assertEquals("Bob Jones", BZProfile.getInstance().name);
    }

    @Test
    public void resetsPasswordOfKnownEmailOnly() {
        CommonFragmentActivity login = openAfterStart("LoginViewController");
        click(login, "Forgot password?");
        CommonFragmentActivity reset = open(nextStarted(login));
        assertTrue(texts(reset).contains("Forgot your password?"));

        fill(reset, R.id.email_edittext, "zed@example");
        // The submit button stays disabled while the email is malformed.
        assertFalse(enabled(reset, R.id.btn_submit));
        fill(reset, R.id.email_edittext, "zed@example.com");
        click(reset, "Submit");
        // A well-formed but unknown email is refused by the backend.
        waitForDialog("Email address not found.");

        fill(reset, R.id.email_edittext, "ann@example.com");
        click(reset, "Submit");
        // A final local, so the anonymous Callable can read the screen.
        final CommonFragmentActivity screen = reset;
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return texts(screen).contains("Check your email");
            }
        });
        assertTrue(texts(reset).contains("We sent you a link to reset your password."));
        // Once the link is sent, the confirmation replaces the form and the Submit button is gone.
        assertFalse(texts(reset).contains("Submit"));
        // The backend state is read under the server's monitor, as accountOf does too.
        synchronized (server) {
            assertEquals("ann@example.com",
                    server.getState().getAsJsonArray("password_reset_requests").get(0).getAsString());
        }
    }

    /**
     * Walks the backend accounts and returns the first whose social.<network>.userid equals
     * userId; accounts with no social block, or no entry for that network, are skipped.
     */
    private JsonObject accountOf(String network, String userId) {
        synchronized (server) {
            for (JsonElement element : server.getState().getAsJsonArray("accounts")) {
                JsonObject social = element.getAsJsonObject().getAsJsonObject("social");
                if (social != null && social.has(network)
                        && userId.equals(social.getAsJsonObject(network).get("userid").getAsString())) {
                    return element.getAsJsonObject();
                }
            }
        }
        // Null when no account matches.
        return null;
    }
}
