/*
 * Opens the home screen, checks it offers all five tabs, then opens each in turn and expects the
 * fragment named in its intent and a text from the server's data next to the tab's own title.
 */
package com.prisalor.main;

import com.prisalor.AppTestCase;
import com.prisalor.common.activities.CommonFragmentActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A tall screen, so that every row of a list is laid out and shown. */
@Config(qualifiers = "w400dp-h2000dp")
public class HomeJobTest extends AppTestCase {

    @Test
    public void homeOpensEachTabShowingItsData() {
        CommonFragmentActivity home = openHome();
        assertTrue(texts(home).containsAll(Arrays.asList("Events", "Calendar", "Messages", "Settings", "Fan Wall")));
        // Each row: tab label, the fragment name the intent must carry in TAB_FRAGMENT, and one
        // text the opened screen must show.
        String[][] tabs = {
                {"Events", "EventsV2ViewController", "River Concert"},
                {"Calendar", "EventsViewController", "Photo Walk"},
                {"Messages", "MessagesViewController", "Coffee offer"},
                {"Settings", "SettingsViewController", "Sign up or log in"},
                {"Fan Wall", "FanWallViewController", "Great day at the fair!"}};
        for (String[] tab : tabs) {
            CommonFragmentActivity screen = openTab(home, tab[0]);
            assertEquals(tab[1], screen.getIntent().getStringExtra("TAB_FRAGMENT"));
            List<String> shown = texts(screen);
            // The failure message lists the shown texts for the tab.
            assertTrue(tab[0] + ": " + shown, shown.contains(tab[0]) && shown.contains(tab[2]));
        }
    }
}
