/*
 * Runs the app on a members-only seed, where a start opens a protected log-in screen instead of
 * onboarding or home. It checks that only a member email gets in, that the member stays in across
 * starts, and that log-out clears the member and returns to the protected screen. start() runs
 * AppCore.init and builds a new MainActivity on each call, so every call acts as a fresh launch
 * over the same singletons. logIn waits on MembershipManager before it reads the next screen.
 */
package com.prisalor.membership;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.layout.R;
import com.prisalor.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MembersOnlyJobTest extends AppTestCase {

    @Override
    protected String seedFile() {
        // This seed replaces the default one for every test in the class.
        return "stubs/backend/seed-members.json";
    }

    @Test
    public void protectedLoginLetsOnlyMembersInAndKeepsThemIn() {
        CommonFragmentActivity login = open(start());
        EditText email = (EditText) login.findViewById(R.id.etEmail);
        email.setText("stranger");
        // "stranger" is not an email, so the log-in button stays disabled.
        assertFalse(login.findViewById(R.id.btLogin).isEnabled());

        email.setText("stranger@example.com");
        click(login, "Log in");
        waitForDialog("This email already exists.");
        // After the refusal there is no active member, no username, and no screen started.
        assertFalse(MembershipManager.getInstance().isActive());
        assertNull(MembershipManager.getInstance().getUsername());
        assertNull(nextStarted(login));
        tap(login, "Request an account");
        // Opening the account request goes through a started screen whose TAB_FRAGMENT is
        // MembershipRequestAccountFragment.
        assertEquals("MembershipRequestAccountFragment", nextStarted(login).getStringExtra("TAB_FRAGMENT"));

        CommonFragmentActivity home = logIn(login);
        assertTrue(texts(home).containsAll(Arrays.asList("Events", "Messages", "Settings")));
        // Member home shows its own tab set: the listed tabs are present, and Calendar and Fan
        // Wall are not.
        assertFalse(texts(home).contains("Calendar"));
        assertFalse(texts(home).contains("Fan Wall"));

        Intent again = start();
        // A second start with a member still active goes straight to HOME, skipping the protected
        // screen.
        assertEquals("HOME", again.getStringExtra("TAB_FRAGMENT"));
        assertFalse(texts(open(again)).contains("Fan Wall"));
    }

    @Test
    public void membershipLogOutClearsTheMemberAndReturnsToTheProtectedLogin() {
        CommonFragmentActivity home = logIn(open(start()));
        // A device user id is set here so the test can check that log-out clears it too.
        AppCore.getInstance().getAppSettings().setDeviceUserId(home, "1001");
        CommonFragmentActivity settings = openTab(home, "Settings");
        tap(settings, "Membership");
        CommonFragmentActivity membership = open(nextStarted(settings));
        assertTrue(texts(membership).containsAll(Arrays.asList("Logged in as", "member@example.com")));
        assertFalse(texts(membership).contains("Update password"));

        click(membership, "Log out");
        waitForDialog("Are you sure you want to log out?");
        // Confirms the log-out dialog with its positive button; settle then runs the queued work
        // before the state is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(MembershipManager.getInstance().isActive());
        assertFalse(AppCore.getInstance().getAppSettings().isDeviceUserIdSet(home));
        assertEquals("PROTECTED_VIEW_CONTROLLER", nextStarted(membership).getStringExtra("TAB_FRAGMENT"));
        // A new start after log-out opens the protected screen again.
        assertEquals("PROTECTED_VIEW_CONTROLLER", start().getStringExtra("TAB_FRAGMENT"));
    }

    /** Starts the app after its onboarding was seen; returns the screen it opens. */
    private static Intent start() {
        AppCore.getInstance().init(RuntimeEnvironment.getApplication());
        // Marks onboarding as seen, so MainActivity goes on to the next screen instead of showing
        // onboarding.
        AppCore.getInstance().setOnboardingShown(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(started(main));
        // The screen MainActivity started is returned as an intent; callers open it themselves.
        return nextStarted(main);
    }

    /**
     * Logs in with the fixed member email and polls until MembershipManager reports an active
     * member. Only then does it read the started screen, which must be HOME, and open it.
     */
    private static CommonFragmentActivity logIn(CommonFragmentActivity login) {
        ((EditText) login.findViewById(R.id.etEmail)).setText("member@example.com");
        click(login, "Log in");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MembershipManager.getInstance().isActive();
            }
        });
        Intent home = nextStarted(login);
        assertEquals("HOME", home.getStringExtra("TAB_FRAGMENT"));
        return open(home);
    }
}
