/*
 * Exercises the messages inbox against the stub backend: refresh after backend changes, search,
 * opening, deleting, and the subscriptions popup. AppCore.reset between openings stands for a new
 * session, so anything that outlives it (a deleted message, saved subscriptions, the tip shown
 * once) has to come from stored state. titles reads the list adapter, switches reads each
 * subscription row's toggle, and openSubscriptions opens the popup from its icon.
 */
package com.prisalor.messages;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.layout.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MessagesJobTest extends AppTestCase {

    @Test
    public void nextLoadAddsNewRedatesKnownAndDropsRemovedMessages() {
        assertEquals(Arrays.asList("Coffee offer", "Events this week", "Our new website", "Welcome"),
                titles(openTab("Messages")));
        synchronized (server) {
            // The message list served for tab "3".
            JsonArray messages = server.getState().getAsJsonObject("messages").getAsJsonArray("3");
            // Message dates are in epoch seconds, so the current time is divided down from
            // milliseconds.
            long now = System.currentTimeMillis() / 1000;
            messages.get(0).getAsJsonObject().addProperty("date", now - 60);
            // Removes the third message, "Events this week" in the listing below.
            messages.remove(2);
            JsonObject added = new JsonObject();
            added.addProperty("id", "105");
            added.addProperty("title", "Summer sale");
            added.addProperty("date", now - 3600);
            messages.add(added);
        }
        AppCore.reset();
        // Listed newest first: the message redated to a minute ago leads, the new one an hour old
        // follows, and the removed message is gone.
        assertEquals(Arrays.asList("Welcome", "Summer sale", "Coffee offer", "Our new website"),
                titles(openTab("Messages")));
    }

    @Test
    public void searchFiltersByTitleOrHeadingAndADeletedMessageStaysDeleted() {
        CommonFragmentActivity inbox = openTab("Messages");
        ListView list = (ListView) inbox.findViewById(R.id.list_view);
        // The search field is the first child of the first child of the list's parent, so this
        // lookup depends on that layout.
        EditText search = (EditText) ((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(0)).getChildAt(0);
        // Mixed case still matches "Our new website", so the filter ignores case.
        search.setText("NEW website");
        settle();
        assertEquals(Arrays.asList("Our new website"), titles(inbox));
        click(inbox, "Open");
        Intent web = nextStarted(inbox);
        assertEquals("WEB_VIEW_SINGLE_FRAGMENT", web.getStringExtra("TAB_FRAGMENT"));
        // Opening a message with a web link starts a single web view with that URL.
        assertEquals("https://demo.example.com/news.html", web.getStringExtra("URL"));
        // This text is not in any title, so the match must come from the message heading.
        search.setText("on in the events");
        settle();
        assertEquals(Arrays.asList("Events this week"), titles(inbox));
        click(inbox, "Open");
        // This message opens tab "1".
        assertEquals("1", nextStarted(inbox).getStringExtra("TAB_ID"));

        search.setText("");
        settle();
        list.showContextMenuForChild(list.getChildAt(0));
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(menu.getWindow().getDecorView(), "Delete"));
        // Item 0 of the context menu is Delete, applied to the first row ("Coffee offer").
        Shadows.shadowOf(menu).clickOnItem(0);
        settle();
        assertEquals(Arrays.asList("Events this week", "Our new website", "Welcome"), titles(inbox));
        AppCore.reset();
        // The deleted message stays gone after a reset and reload.
        assertEquals(Arrays.asList("Events this week", "Our new website", "Welcome"), titles(openTab("Messages")));
    }

    @Test
    public void subscriptionsTipShowsOnceAndSavedChoiceComesBack() {
        CommonFragmentActivity inbox = openTab("Messages");
        PopupWindow tip = latestPopup();
        assertTrue(tip.isShowing());
        // The first inbox opening shows the subscriptions tip in a popup.
        assertNotNull(findText(tip.getContentView(), "Tap the icon above to choose which messages you receive."));

        ListView subscriptions = openSubscriptions(inbox);
        // Starting choices from the backend: rows 1 and 2 on, row 3 off.
        assertEquals(Arrays.asList(true, true, false), switches(subscriptions));
        subscriptions.getChildAt(1).findViewById(R.id.turn_function_button).performClick();
        // Toggling rows 2 and 3 gives true, false, true.
        subscriptions.getChildAt(2).findViewById(R.id.turn_function_button).performClick();
        latestPopup().getContentView().findViewById(R.id.btSave).performClick();
        settle();
        assertEquals("Successfully saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(latestPopup().isShowing());
        String token = AppCore.getInstance().getAppSettings().getDeviceToken(inbox);
        synchronized (server) {
            // The backend keeps the chosen ids under "<device token>|3"; ids 1 and 3 match the two
            // rows now on.
            assertEquals("[\"1\",\"3\"]", server.getState().getAsJsonObject("device_subscriptions").get(token + "|3").toString());
        }

        PopupWindow last = latestPopup();
        AppCore.reset();
        inbox = openTab("Messages");
        // The latest popup is still the one from before the reset, so the tip was not shown again.
        assertSame(last, latestPopup());
        assertEquals(Arrays.asList(true, false, true), switches(openSubscriptions(inbox)));
    }

    private static PopupWindow latestPopup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView openSubscriptions(CommonFragmentActivity inbox) {
        inbox.findViewById(R.id.subscriptions_icon).performClick();
        settle();
        return (ListView) latestPopup().getContentView().findViewById(R.id.list_view);
    }

    private static List<Boolean> switches(ListView subscriptions) {
        List<Boolean> out = new ArrayList<Boolean>();
        for (int i = 0; i < subscriptions.getChildCount(); i++) {
            out.add(subscriptions.getChildAt(i).findViewById(R.id.turn_function_button).isSelected());
        }
        return out;
    }

    private static List<String> titles(CommonFragmentActivity inbox) {
        ListView list = (ListView) inbox.findViewById(R.id.list_view);
        List<String> out = new ArrayList<String>();
        // An inbox with no adapter yet gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((BZMessageEntity) list.getAdapter().getItem(i)).getTitle());
        }
        return out;
    }
}
