/*
 * Walks a first launch through onboarding (welcome, location permission, sign-up offer) to home,
 * then launches MainActivity again and checks that it goes straight to home. The second launch
 * runs in the same process state as the first, so it can only skip onboarding if the first launch
 * recorded it as shown.
 */
package com.prisalor.onboarding;

import android.Manifest;
import android.content.Intent;

import com.prisalor.AppTestCase;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OnboardingJobTest extends AppTestCase {

    @Test
    public void firstStartWalksOnboardingToHomeAndSecondStartSkipsIt() {
        MainActivity main = startApp();
        main.onBackPressed();
        // Back on the first onboarding page does not close the app.
        assertFalse(main.isFinishing());

        click(main, "Get started");
        assertTrue(texts(main).contains("Where are you?"));
        click(main, "Allow");
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Grants both location permissions, then feeds the result by hand; 0 is
        // PackageManager.PERMISSION_GRANTED for each entry.
        Shadows.shadowOf(main).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        settle();

        assertTrue(texts(main).contains("Join us"));
        assertTrue(texts(main).contains("Sign up"));
        // After the location step comes the sign-up offer, and "Not now" leaves it for home.
        click(main, "Not now");

        Intent home = nextStarted(main);
        assertEquals("HOME", home.getStringExtra("TAB_FRAGMENT"));
        CommonFragmentActivity homeScreen = open(home);
        // Without a members-only seed, home includes Fan Wall.
        assertTrue(texts(homeScreen).containsAll(java.util.Arrays.asList("Events", "Messages", "Settings", "Fan Wall")));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        waitFor(started(second));
        // The second launch shows no welcome page.
        assertFalse(texts(second).contains("Welcome to Demo"));
        assertEquals("HOME", nextStarted(second).getStringExtra("TAB_FRAGMENT"));
    }
}
