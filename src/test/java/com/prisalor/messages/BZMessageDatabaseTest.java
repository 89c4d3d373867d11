package com.prisalor.messages;

import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BZMessageDatabaseTest extends AppTestCase {
    private BZMessageDatabase mDatabase;

    @Before
    public void openDatabase() {
        AppCore.getInstance().init(RuntimeEnvironment.getApplication());
        mDatabase = BZMessageDatabase.getInstance();
    }

    @Test
    public void inboxSyncAddsNewKeepsRemovedHiddenAndDropsWhatTheServerNoLongerSends() throws Exception {
        mDatabase.updateMessages(Arrays.asList(message("101", 1000), message("102", 1000)), false, false);
        // A removed message keeps its row but stays hidden, so the next sync does not bring 102
        // back.
        mDatabase.removeMessage(mDatabase.getMessageById("102"));
        mDatabase.updateMessages(Arrays.asList(geofenced("201", false)), true, false);

        // 101 is updated in place to time 2000, 103 is added, and 102 stays hidden.
        List<BZMessageEntity> shown = mDatabase.updateMessages(
                Arrays.asList(message("101", 2000), message("102", 1000), message("103", 1000)), false, false);
        assertEquals(Arrays.asList("101", "103"), ids(shown));
        assertEquals(2000, shown.get(0).getTimeStamp());
        // With the last flag false, a synced message is not marked new.
        assertFalse(shown.get(1).isNew());

        // A sync that no longer sends 101 drops it.
        assertEquals(Arrays.asList("103"), ids(mDatabase.updateMessages(Arrays.asList(message("103", 1000)), false, false)));
        assertEquals("an inbox sync leaves geofenced messages", Arrays.asList("201"), ids(mDatabase.getMessages(true, false)));

        // With the last flag true, the synced message counts as unread until markAllAsRead.
        mDatabase.updateMessages(Arrays.asList(message("104", 1000)), false, true);
        assertEquals(Arrays.asList("104"), ids(mDatabase.getMessages(false, true)));
        mDatabase.markAllAsRead();
        assertTrue(mDatabase.getMessages(false, true).isEmpty());
    }

    @Test
    public void geofencedMessageMovesToTheInboxOnceItAppeared() throws Exception {
        mDatabase.updateMessages(Arrays.asList(geofenced("201", true), geofenced("202", false)), true, false);
        BZMessageEntity expired = geofenced("203", false);
        // Already expired, so it is not listed.
        expired.setActiveTill(System.currentTimeMillis() - 1000);
        mDatabase.addMessage(expired);
        assertEquals(Arrays.asList("201", "202"), ids(mDatabase.getMessages(true, false)));
        // Geofenced messages stay out of the inbox until they have appeared.
        assertTrue(mDatabase.getMessages(false, false).isEmpty());

        BZMessageEntity appeared = mDatabase.getMessageById("201");
        appeared.setGeofenceMessageAppeared(true);
        mDatabase.updateMessage(appeared);
        assertEquals("shown once, it is not checked again", Arrays.asList("202"), ids(mDatabase.getMessages(true, false)));
        mDatabase.updateMessages(new ArrayList<BZMessageEntity>(), true, false);
        assertEquals("a geofence sync keeps what appeared", Arrays.asList("201"), ids(mDatabase.getMessages(false, false)));

        mDatabase.removeMessage(mDatabase.getMessageById("201"));
        assertTrue(mDatabase.getMessages(false, false).isEmpty());
        // Removing keeps the row but clears its appeared flag.
        assertFalse(mDatabase.getMessageById("201").isGeofenceMessageAppeared());
    }

    private static BZMessageEntity message(String id, long time) {
        BZMessageEntity message = new BZMessageEntity();
        message.setId(id);
        message.setTitle("Message " + id);
        message.setTimeStamp(time);
        return message;
    }

    private static BZMessageEntity geofenced(String id, boolean once) {
        BZMessageEntity message = message(id, 1000);
        message.setGeofenceEnabled(true);
        message.setGeofencePushNoteOnce(once);
        message.setLatitude("40.0");
        message.setLongitude("-74.0");
        message.setRadius("0.1");
        // Active for one hour from now: 3,600,000 ms.
        message.setActiveTill(System.currentTimeMillis() + 3600000L);
        return message;
    }

    private static List<String> ids(List<BZMessageEntity> messages) {
        List<String> ids = new ArrayList<String>();
        for (BZMessageEntity message : messages) {
            ids.add(message.getId());
        }
        return ids;
    }
}
