/*
 * Simulates pushes arriving at BZGcmListenerService and checks where each one ends up: a
 * notification when the app is in the background, a broadcast to the inbox in the foreground, and
 * a row in BZMessageDatabase. It also covers geofenced messages and the location upload.
 * inBackground fakes the process list so the app reads as cached, and setLocation and moveTo feed
 * the shadow LocationManager. newProcess clears BZMessageHandler's static instance before each
 * test and once mid-test, so the handler is built again as in a new process.
 */
package com.prisalor.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.layout.R;
import com.prisalor.loyalty.LoyaltyHandler;
import com.prisalor.main.MainActivity;
import com.prisalor.messages.BZMessageDatabase;
import com.prisalor.messages.BZMessageEntity;
import com.prisalor.messages.BZMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushJobTest extends AppTestCase {

    @Before
    public void newProcess() throws Exception {
        // Sets the private static "instance" field to null through reflection.
        Field instance = BZMessageHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void backgroundMessageIsNotifiedAndStoredAsNew() throws Exception {
        startApp();
        inBackground();
        // the process ends before the push comes
        AppCore.reset();
        newProcess();

        // The push reaches a process with AppCore reset and no handler yet.
        push("Big sale today");

        Notification notification = notifications().get(0);
        assertEquals("Prisalor", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Big sale today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Big sale today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent opens = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // Tapping the notification opens MainActivity with the flag that leads to the message tab.
        assertTrue(opens.getBooleanExtra("OPEN_MESSAGE_TAB_PROPERTY", false));

        // The query with (false, true) returns exactly the pushed message.
        List<BZMessageEntity> unread = BZMessageDatabase.getInstance().getMessages(false, true);
        assertEquals(1, unread.size());
        assertEquals("Big sale today", unread.get(0).getTitle());
    }

    @Test
    public void geofencedMessageIsNotifiedOnlyInsideItsRadius() throws Exception {
        // 0.001 degree of latitude is about 111 m, so this fix is outside the 100 m radius named
        // in the assertion below.
        setLocation(40.001, -74.0);
        MainActivity main = startApp();
        inBackground();
        // Waits until the start has stored the geofenced message.
        waitFor(geofenceStored());
        settle();
        synchronized (server) {
            assertEquals("the start posts the location", "location_update.php", server.getState().getAsJsonObject("devices")
                    .getAsJsonObject(AppCore.getInstance().getAppSettings().getDeviceToken(main)).get("url").getAsString());
        }
        assertTrue("111 m from the centre of a 100 m radius", notifications().isEmpty());

        // 0.00045 degree is about 50 m from the centre, inside the radius, so one notification
        // follows.
        moveTo(40.00045, -74.0);
        assertEquals(1, notifications().size());
        assertEquals("You are near our shop", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(BZMessageDatabase.getInstance().getMessageById("201").isGeofenceMessageAppeared());

        moveTo(39.9995, -74.0);
        // 39.9995 is about 56 m away, also inside, but the message has already appeared, so no
        // second notification is posted.
        assertEquals("not again within 30 minutes", 1, notifications().size());
    }

    @Test
    public void logInPostsTheDeviceTokenAndStoresGeofencedMessages() {
        startApp();
        // The location is set after the start and before log-in, and is sent with the token.
        setLocation(40.00045, -74.0);
        final CommonFragmentActivity login = open(screenIntent("LoginViewController"));
        ((EditText) login.findViewById(R.id.username_edittext)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !BZMessageDatabase.getInstance().getMessages(false, false).isEmpty();
            }
        });
        // Inside the radius with the app in the foreground, the message goes to the inbox without
        // a notification.
        assertTrue("inside the radius in the foreground: in the inbox, no notification", notifications().isEmpty());

        String token = AppCore.getInstance().getAppSettings().getDeviceToken(login);
        synchronized (server) {
            JsonObject device = server.getState().getAsJsonObject("devices").getAsJsonObject(token);
            assertEquals("token_registration.php", device.get("url").getAsString());
            assertEquals("40.00045", device.get("latitude").getAsString());
            // Token registration records the log-in coordinates as strings.
            assertEquals("-74.0", device.get("longitude").getAsString());
        }
        BZMessageEntity stored = BZMessageDatabase.getInstance().getMessages(true, false).get(0);
        assertEquals("201", stored.getId());
        assertEquals("0.1", stored.getRadius());
        // The stored geofence message keeps its radius "0.1" and an expiry time that is still
        // ahead.
        assertTrue(stored.getActiveTill() > System.currentTimeMillis());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoyaltyHandler.getInstance(login).getLoyaltyOffer() != null;
            }
        });
        // Log-in also loads a loyalty offer, which arrives later, hence the wait.
        assertTrue(LoyaltyHandler.getInstance(login).getLoyaltyOffer().contains("Coffee card"));
    }

    @Test
    public void payloadTailRoutesTheMessage() throws Exception {
        startApp();
        ActivityController<CommonFragmentActivity> inbox = Robolectric.buildActivity(CommonFragmentActivity.class,
                screenIntent("MessagesViewController").putExtra("TAB_ID", "3")).setup();
        settle();
        // Clears earlier broadcasts so lastBroadcast sees only those sent by the pushes below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        push("Doors open at 8");
        assertTrue("in the foreground the inbox is told instead", notifications().isEmpty());
        assertEquals("message_action_update_message_list", lastBroadcast().getAction());
        assertEquals("Doors open at 8", ((BZMessageEntity) lastBroadcast().getSerializableExtra("NOTIFICATION_MESSAGE")).getTitle());
        // The open inbox takes the broadcast and lists the message.
        assertTrue("the inbox takes the broadcast and lists the message", texts(inbox.get()).contains("Doors open at 8"));

        // The ";;;cmp=2" tail sends a campaign check broadcast instead of a list update.
        push("Rate us;;;cmp=2");
        assertEquals("message_action_check_campaign", lastBroadcast().getAction());

        inbox.pause().stop();
        inBackground();
        // With the inbox stopped and the app in the background, the skipMessagesNavigation tail
        // makes a notification whose intent does not open the message tab.
        push("Quick note;;;skipMessagesNavigation");
        Intent quick = Shadows.shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertFalse(quick.getBooleanExtra("OPEN_MESSAGE_TAB_PROPERTY", true));

        push("Events this week;;;id=103");
        // The "id=103" tail posts the notification under id 103, and its intent carries the stored
        // message with tab "1".
        Notification stored = Shadows.shadowOf(notificationManager()).getNotification(103);
        Intent rich = Shadows.shadowOf(stored.contentIntent).getSavedIntent();
        assertEquals("1", ((BZMessageEntity) rich.getSerializableExtra("RICH_PUSH_PROPERTY")).getTabId());
        assertTrue(BZMessageDatabase.getInstance().getMessageById("103").isNew());

        // tapping the notification starts the app on the messages tab, at that message
        AppCore.getInstance().setOnboardingShown(true);
        // Launches MainActivity with the notification's intent, as a tap would.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, rich).setup().get();
        waitFor(started(tapped));
        Intent messagesTab = nextStarted(tapped);
        assertEquals("MessagesViewController", messagesTab.getStringExtra("TAB_FRAGMENT"));
        assertEquals("103", messagesTab.getStringExtra("ITEM_ID"));
    }

    /**
     * Builds a new service for each push and hands it a bundle whose only key is "payload"; settle
     * then runs what the service queued.
     */
    private static void push(String payload) {
        BZGcmListenerService service = Robolectric.buildService(BZGcmListenerService.class).create().get();
        Bundle data = new Bundle();
        data.putString("payload", payload);
        service.onMessageReceived("push-host", data);
        settle();
    }

    private static void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        // The only listed process is this app, at cached importance, so the app reads as in the
        // background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return Shadows.shadowOf(notificationManager()).getAllNotifications();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast; the list must not be empty.
        return sent.get(sent.size() - 1);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Wall time and elapsed time are both set to now, so the fix reads as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void setLocation(double latitude, double longitude) {
        // Grants fine location before setting the last known GPS fix.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
    }

    private static void moveTo(double latitude, double longitude) {
        // Advances the clock 61 s before each new fix, so every fix is later than the last one.
        SystemClock.sleep(61000);
        Shadows.shadowOf(locationManager()).simulateLocation(location(latitude, longitude));
        settle();
    }

    private static Callable<Boolean> geofenceStored() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True once the query with (true, false), the one that returns the geofenced
                // message in the log-in test, returns any row.
                return !BZMessageDatabase.getInstance().getMessages(true, false).isEmpty();
            }
        };
    }
}
