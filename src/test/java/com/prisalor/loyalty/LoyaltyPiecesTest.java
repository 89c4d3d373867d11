/*
 * Tests two loyalty pieces apart from any screen: the completion view's layout, tinting and timed
 * animation, and LoyaltyCommonEntity's choice of nearest place and its radius check. The view is
 * inflated into a 300 by 500 frame and driven by runFor, which advances both the real clock and
 * the main looper. The location tests store three app locations on one meridian through the
 * caching manager and feed GPS fixes through the shadow LocationManager. offer builds an entity
 * where only the radius and its unit vary.
 */
package com.prisalor.loyalty;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.common.entities.AppInfoEntity;
import com.prisalor.layout.R;
import com.prisalor.location.entities.LocationEntity;
import com.prisalor.model.UiSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LoyaltyPiecesTest extends AppTestCase {
    /**
     * The six small sparkle images, checked together for bounds, scale and tint.
     */
    private static final int[] SPARKLES = {R.id.ivSmall1, R.id.ivSmall2, R.id.ivSmall3, R.id.ivSmall4, R.id.ivSmall5, R.id.ivSmall6};

    @Test
    public void completionViewLaysOutItsSquareAnimatesByItselfAndStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        LoyaltyCompletionView view = completionView(frame);
        UiSettings settings = new UiSettings();
        settings.setButtonBgColor(Color.RED);
        settings.setButtonTextColor(Color.GREEN);
        view.applyStyle(activity, settings);
        ShadowLooper.idleMainLooper();

        // The frame gives 300 by 500, and the view comes out 300 tall, so its square follows the
        // width.
        assertEquals(300, view.getHeight());
        View main = view.findViewById(R.id.vgMain);
        // The main group is half the side and centred: 75 + 150 + 75 = 300 on each axis.
        assertEquals(Arrays.asList(75, 75, 225, 225), Arrays.asList(main.getLeft(), main.getTop(), main.getRight(), main.getBottom()));
        // The checkmark holder is a fifth of the side: 300 / 5 = 60.
        assertEquals(60, view.findViewById(R.id.vgCheckmarkHolder).getWidth());
        // Before the animation runs, the main group and every sparkle sit at scale 0.
        assertEquals(0f, main.getScaleX(), 0);
        // The button background colour tints the main image and each sparkle, and the button text
        // colour tints the checkmark, all with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), ((ImageView) view.findViewById(R.id.ivMain)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), ((ImageView) view.findViewById(R.id.ivCheckmark)).getColorFilter());
        for (int id : SPARKLES) {
            View sparkle = view.findViewById(id);
            assertTrue(sparkle.getLeft() >= 0 && sparkle.getRight() <= 300 && sparkle.getTop() >= 0 && sparkle.getBottom() <= 300);
            assertEquals(0f, sparkle.getScaleX(), 0);
            assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), ((ImageView) sparkle).getColorFilter());
        }

        // Steps 100 ms at a time, for up to 10 seconds, until any sparkle reaches full scale.
        for (int i = 0; i < 100 && sparkleScales(view).indexOf(1f) < 0; i++) {
            runFor(100);
        }
        assertEquals(1f, main.getScaleX(), 0);
        assertTrue(sparkleScales(view).contains(1f));
        assertTrue(view.findViewById(R.id.ivMain).getAnimation() != null);

        // After the stop and one 100 ms step, sparkle scales must stay frozen through two more
        // seconds, and the main image's animation must be cleared.
        view.stopAnimation();
        runFor(100);
        List<Float> stopped = sparkleScales(view);
        runFor(2000);
        assertNull(view.findViewById(R.id.ivMain).getAnimation());
        assertEquals(stopped, sparkleScales(view));

        // stopped before its animation begins, a second after the layout
        LoyaltyCompletionView early = completionView(frame);
        ShadowLooper.idleMainLooper();
        early.stopAnimation();
        // Twenty steps of 100 ms make two seconds, past the moment the animation would begin, and
        // the main group must still be at scale 0.
        for (int i = 0; i < 20; i++) {
            runFor(100);
        }
        assertEquals(0f, early.findViewById(R.id.vgMain).getScaleX(), 0);
        assertNull(early.findViewById(R.id.ivMain).getAnimation());
    }

    private static LoyaltyCompletionView completionView(FrameLayout frame) {
        LoyaltyCompletionView view = (LoyaltyCompletionView) LayoutInflater.from(frame.getContext())
                .inflate(R.layout.loyalty_completion_view, frame, false);
        // Width 300 and height 500, so width is the smaller side.
        frame.addView(view, new FrameLayout.LayoutParams(300, 500));
        return view;
    }

    @Test
    public void nearestLocationIsTheClosestOrTheFirstWhileTheLocationIsUnknown() {
        List<LocationEntity> places = appLocations();
        LoyaltyCommonEntity offer = offer(LoyaltyRadiusUnit.Kilometer, 1000);
        // With no device fix yet, the first place is returned and the location is not valid.
        assertSame(places.get(0), offer.neareastLocation());
        assertFalse(offer.isLocationValid());

        // Latitude 40.95 is nearest the second place at 41.0.
        deviceAt(40.95, -74.0);
        assertSame(places.get(1), offer.neareastLocation());
        // A new search is started before the next fix; 40.45 is nearest the third place at 40.5.
        AppCore.getInstance().getLocationFinder().startSearching();
        deviceAt(40.45, -74.0);
        assertSame(places.get(2), offer.neareastLocation());
    }

    @Test
    public void locationIsValidOnlyWithinTheRadiusOfTheNearestPlace() {
        appLocations();
        deviceAt(41.018, -74.0); // 2.0 km north of the second place
        // 2.0 km is about 1.24 miles: inside 2.5 km and 1.5 mi, outside 1.5 km and 1 mi, so the
        // radius is read in its own unit.
        assertTrue(offer(LoyaltyRadiusUnit.Kilometer, 2.5f).isLocationValid());
        assertFalse(offer(LoyaltyRadiusUnit.Kilometer, 1.5f).isLocationValid());
        assertTrue(offer(LoyaltyRadiusUnit.Mile, 1.5f).isLocationValid());
        assertFalse(offer(LoyaltyRadiusUnit.Mile, 1f).isLocationValid());
    }

    private static List<LocationEntity> appLocations() {
        // The places become the app info's locations; the same list is returned so tests can check
        // by identity which object the entity picks.
        AppCore.getInstance().init(RuntimeEnvironment.getApplication());
        List<LocationEntity> places = new ArrayList<>(Arrays.asList(new LocationEntity(40.0, -74.0),
                new LocationEntity(41.0, -74.0), new LocationEntity(40.5, -74.0)));
        AppCore.getInstance().getCachingManager().setAppInfo(new AppInfoEntity(places));
        return places;
    }

    private static void deviceAt(double latitude, double longitude) {
        // Grants the permission, then reports a GPS fix stamped with the current time and runs the
        // main looper so listeners receive it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private static LoyaltyCommonEntity offer(LoyaltyRadiusUnit unit, float radius) {
        // Fixed awarded and total values; only the radius and its unit differ between offers.
        LoyaltyCommonEntity offer = new LoyaltyCommonEntity() {
            public void setAwardedValue(int value) {
            }

            public int getAwardedValue() {
                return 0;
            }

            public int getTotalValue() {
                return 10;
            }
        };
        offer.setRadiusUnit(unit);
        offer.setRadius(radius);
        return offer;
    }

    /** Lets the given time pass, on the clock of the animations and for the sparkle timer. */
    private static void runFor(long millis) throws InterruptedException {
        // Sleeping moves the real clock and idleMainLooper moves the looper's clock, so both
        // advance by the same amount.
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * X scale of each sparkle in SPARKLES order, so lists taken at two moments can be compared.
     */
    private static List<Float> sparkleScales(ViewGroup view) {
        List<Float> scales = new ArrayList<>();
        for (int id : SPARKLES) {
            scales.add(view.findViewById(id).getScaleX());
        }
        return scales;
    }
}
