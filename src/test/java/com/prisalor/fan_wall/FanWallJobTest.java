/*
 * Exercises comments end to end: the Fan Wall list, its replies screen with image preview and a
 * reply carrying a picked photo, and the comment section of an event's detail screen with its
 * empty-text check and length limit. The first Add comment of a test starts sign-up, which
 * signUpForTheComment answers by storing a device user id and returning RESULT_OK. What reached
 * the server is read from its comments array under its lock, and screens are read back from the
 * RecyclerView's attached rows.
 */
package com.prisalor.fan_wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prisalor.AppTestCase;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.common.social.stats.UserStatsProfile;
import com.prisalor.layout.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FanWallJobTest extends AppTestCase {

    @Test
    public void repliesOpenFromTheWallAndAReplyWithAPhotoReachesTheBackend() {
        CommonFragmentActivity wall = openTab("Fan Wall");
        assertEquals(Arrays.asList("See you at the concert", "Look at this view", "Great day at the fair!"), comments(wall));
        click(wall, "Add comment");
        signUpForTheComment(wall);
        // Sign-up leaves the comment dialog open; cancelling it returns to the wall before its
        // rows are read.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        View fair = row(wall, "Great day at the fair!");
        assertNotNull(findText(fair, "2 replies"));
        click(fair, "View");
        Intent repliesIntent = nextStarted(wall);
        final CommonFragmentActivity replies = open(repliesIntent);
        assertEquals(Arrays.asList("Next year again", "It was!"), comments(replies));
        // The parent comment is shown above its replies.
        assertTrue(texts(replies).indexOf("Great day at the fair!") < texts(replies).indexOf("Next year again"));

        // Tapping a reply's image opens the gallery preview.
        row(replies, "Next year again").findViewById(R.id.fan_wall_upload_image).performClick();
        Intent preview = nextStarted(replies);
        assertEquals("GALLERY_PREVIEW_FRAGMENT", preview.getStringExtra("TAB_FRAGMENT"));

        // No sign-up this time: the device user id set earlier is still stored, so Add comment
        // opens the dialog directly.
        click(replies, "Add comment");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ImageView camera = (ImageView) dialog.findViewById(R.id.ivCamera);
        camera.performClick();
        // Item 1 of the chooser starts an activity whose result is then supplied with a content
        // Uri.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The resolver serves three bytes for that Uri so the app can read the picked image; the
        // posted comment later carries an uploaded image reference.
        Shadows.shadowOf(replies.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Shadows.shadowOf(replies).receiveResult(nextStarted(replies), Activity.RESULT_OK, new Intent().setData(picked));
        // Once a picture is attached, the camera icon is tinted green.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(replies, R.color.camera_green), PorterDuff.Mode.SRC_ATOP),
                camera.getColorFilter());
        ((EditText) dialog.findViewById(R.id.comment_edit_text)).setText("Me too");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reply is posted asynchronously, so the test waits until it shows up in the list.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments(replies).contains("Me too");
            }
        });
        assertEquals("Me too", comments(replies).get(0));
        // Posting counts toward the user's comment stats.
        assertEquals(1, UserStatsProfile.getInstance(replies).getNumberOfComments());
        JsonObject posted = lastComment();
        // c1 is the wall comment's id, so the reply is linked to its parent, and the name comes
        // from the signed-up account.
        assertEquals("c1", posted.get("parent_id").getAsString());
        assertEquals("Ann Smith", posted.get("name").getAsString());
        assertTrue(posted.get("image").getAsString().startsWith("image:upload_"));

        replies.onBackPressed();
        // Leaving the replies after a post returns result code 4; after receiving it, the wall
        // shows the new reply count.
        assertEquals(4, Shadows.shadowOf(replies).getResultCode());
        Shadows.shadowOf(wall).receiveResult(repliesIntent, 4, null);
        settle();
        assertNotNull(findText(row(wall, "Great day at the fair!"), "3 replies"));
    }

    @Test
    public void eventCommentsSectionRefusesAnEmptyCommentAndPostsOne() {
        CommonFragmentActivity events = openTab("Events");
        clickRow(events, "Open Day");
        final CommonFragmentActivity detail = open(nextStarted(events));
        // Comments load after the detail screen opens, so the test waits for the header with their
        // count.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(detail).contains("Comments (2)");
            }
        });
        assertTrue(texts(detail).containsAll(Arrays.asList("Here is the stage", "Can't wait")));
        // The section header toggles: one tap hides the comments, a second shows them again.
        click(detail, "Comments (2)");
        assertFalse(texts(detail).contains("Can't wait"));
        click(detail, "Comments (2)");
        assertTrue(texts(detail).contains("Can't wait"));

        click(detail, "Add comment");
        signUpForTheComment(detail);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText body = (EditText) dialog.findViewById(R.id.comment_edit_text);
        // 300 characters are typed but the field keeps 250, and the counter shows " 0" left.
        body.setText(new String(new char[300]).replace('\0', 'a'));
        assertEquals(250, body.length());
        assertNotNull(findText(dialog.getWindow().getDecorView(), " 0"));
        // An empty body shows a toast, keeps the dialog open and posts nothing, so the server's
        // last comment is still c8.
        body.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Please fill in all required fields.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("c8", lastComment().get("id").getAsString());

        body.setText("Count me in");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(detail).contains("Comments (3)");
            }
        });
        assertTrue(texts(detail).contains("Count me in"));
        // e3 is the event's id, so event comments use the event as their parent.
        assertEquals("e3", lastComment().get("parent_id").getAsString());
    }

    /** "Add comment" without an account opens sign-up (request 35); the user signs up as Ann and comes back. */
    private static void signUpForTheComment(Activity screen) {
        ShadowActivity.IntentForResult signup = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(35, signup.requestCode);
        assertEquals("SignupViewController", signup.intent.getStringExtra("TAB_FRAGMENT"));
        AppCore.getInstance().getAppSettings().setDeviceUserId(screen, "1001");
        Shadows.shadowOf(screen).receiveResult(signup.intent, Activity.RESULT_OK, new Intent());
        settle();
    }

    /**
     * Newest entry of the server's comments array, read under the server's lock like every read of
     * its state here.
     */
    private JsonObject lastComment() {
        synchronized (server) {
            JsonArray all = server.getState().getAsJsonArray("comments");
            return all.get(all.size() - 1).getAsJsonObject();
        }
    }

    /**
     * If no view shows the text, findText gives null and the click throws, failing the test at
     * that step.
     */
    private static void click(View view, String text) {
        findText(view, text).performClick();
        settle();
    }

    /**
     * Only rows currently attached to the RecyclerView are searched; returns null if none shows
     * the text.
     */
    private static View row(Activity activity, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.comments_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Reads the fan_wall_comment text of each attached row, in on-screen order.
     */
    private static List<String> comments(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.comments_recycler_view);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.fan_wall_comment)).getText().toString());
        }
        return out;
    }
}
