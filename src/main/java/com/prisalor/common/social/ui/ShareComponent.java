/*
 * Sends the app name as the subject, with soc_share_text built from it as the body, through the
 * system chooser. Each share is counted in UserStatsProfile.
 */
package com.prisalor.common.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.prisalor.common.social.stats.UserStatsProfile;
import com.prisalor.layout.R;

public class ShareComponent {

    /**
     * Asks how to share (email or another app), then opens the chooser for a send intent.
     */
    public static void showSharingOptionDialog(final Activity activity) {
        String[] options = {activity.getString(R.string.email), activity.getString(R.string.soc_share_other)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sharing)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is email and uses message/rfc822 so the chooser lists mail apps.
                        // Item 1 uses plain text.
                        share(activity, which == 0 ? "message/rfc822" : "text/plain");
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void share(Activity activity, String type) {
        String appName = activity.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.soc_share_text, appName));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sharing)));
        // Counted when the chooser opens, even if the user then backs out of it.
        UserStatsProfile.getInstance(activity).updateNumberOfShares();
    }
}
