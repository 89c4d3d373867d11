/*
 * Turns incoming push payloads into Android notifications and stored message-list entries, and
 * re-checks location-bound (geofence) messages as the device moves. The text before ";;;" in a
 * payload is what gets shown. The part after it picks a path: a stored message looked up by id, a
 * campaign flag, a skip-navigation flag, or a point check. Most paths end in sendNotification,
 * which posts a system notification only when the app is not in the foreground, then saves the
 * entry to BZMessageDatabase and broadcasts a list-update intent. A single shared instance
 * registers a location listener when it is built. Moves of more than 100 m and server replies to
 * postLocation and postDeviceToken all rerun checkGeofenceMessages, which keeps a timestamp per
 * message in shared preferences to avoid repeating a message.
 */
package com.prisalor.messages;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.prisalor.analytics.AppAnalytics;
import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.common.entities.AnalyticEntity;
import com.prisalor.common.entities.AppSettings;
import com.prisalor.constants.AppConstants;
import com.prisalor.layout.R;
import com.prisalor.main.MainActivity;
import com.prisalor.membership.MembershipManager;
import com.prisalor.push.PushMessageJsonParser;
import com.prisalor.storage.StorageException;
import com.prisalor.utils.StringUtils;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is kept per process; get it through getInstance, because the constructor also
 * registers a location listener and runs a geofence pass.
 */
public class BZMessageHandler implements AppConstants {
    /**
     * Broadcast action sent after a message is stored, carrying the entity and open-page extras
     * built by buildNotificationIntent.
     */
    public static final String MESSAGE_ACTION_UPDATE_MESSAGE_LIST = "message_action_update_message_list";
    /**
     * Broadcast action sent only while the app is in the foreground, so a running screen can check
     * the campaign at once.
     */
    public static final String MESSAGE_ACTION_CHECK_CAMPAGIN = "message_action_check_campaign";
    /**
     * Extra key under which buildNotificationIntent stores the message entity.
     */
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String OPEN_PAGE_FROM_NOTIFICATION = "OPEN_PAGE_FROM_NOTIFICATION";
    public static final String MESSAGE_ACTION_HANDLE_PUSH = "handle_push_message";
    private static final String TAG = BZMessageHandler.class.getSimpleName();
    private Context mContext;
    private String mMessageTabId;
    /**
     * Values of the single digit that follows "cmp" and one separator character in the control
     * part of a payload.
     */
    private static final int CAMPAIGN_FLAG_HAS_PENDING_REVIEWS = 1;
    private static final int CAMPAIGN_FLAG_LOAD_REVIEW_NOW = 2;
    /**
     * Distance in metres the device must move from mLastSavedLocation before the listener runs
     * another geofence pass.
     */
    private static final int GEO_FENCING_MIN_DISTANCE = 100;
    private static final String GEO_FENCING_ENABLED = "gf=1";
    /**
     * 30 min * 60 s * 1000 ms = 1,800,000 ms, the minimum gap before the same geofence message may
     * be shown again.
     */
    private static final long IGNORE_SPAM_MESSAGE_IN_TIME = 30 * 60 * 1000L;

    private LocationListener mLocationListener;
    /**
     * Location that last triggered a geofence pass; read and written only inside the listener's
     * synchronized block.
     */
    private Location mLastSavedLocation;
    private static BZMessageHandler instance;
    private static AsyncCallback<String> localCallback;

    /**
     * Registering the listener and then checking geofences means the stored geofence messages are
     * evaluated as soon as the instance exists, using whatever current location the finder already
     * holds.
     */
    private BZMessageHandler(Context context) {
        mContext = context;

        mLocationListener = getLocationListener();
        AppCore.getInstance().getLocationFinder().addLocationListener(mLocationListener);
        // check in new geo-fence area
        checkGeofenceMessages(false);
    }

    /**
     * The first caller creates the instance; every later call replaces the stored context with the
     * one passed in, so notifications and broadcasts use the most recent caller's context.
     */
    public static BZMessageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BZMessageHandler(context);
        }

        instance.mContext = context;
        return instance;
    }

    /**
     * Haversine-style distance in km between the two points, accepted when it is within r plus a
     * fixed 2 km slack.
     */
    private static boolean isInArea_deprecated(double userLong, double userLat, double pointLong, double pointLat, double r) {
        double R = 6367.4446571225; //Radius of the earth in km
        double pi = Math.PI;
        double dLat = (pi * pointLat / 180) - (pi * userLat / 180);
        double dLon = (pi * pointLong / 180) - (pi * userLong / 180);
        double a = Math.sin(dLon / 2) * Math.sin(dLon / 2) +
                Math.cos(pi * userLong / 180) * Math.cos(pi * pointLong / 180) *
                        Math.sin(dLat / 2) * Math.sin(dLat / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double d = R * c; //Distance in km

        // the distance is approximate, so allow a 2 km tolerance
        return d <= 2 + r;
    }

    /**
     * r is in kilometres and is scaled to metres before the comparison. For example, r = 0.5
     * accepts points up to 500 m apart, as measured by Location.distanceTo.
     */
    private static boolean isInArea(double userLong, double userLat, double pointLong, double pointLat, double r) {
        Location userLocation = new Location("");
        userLocation.setLatitude(userLat);
        userLocation.setLongitude(userLong);

        Location pointLocation = new Location("");
        pointLocation.setLatitude(pointLat);
        pointLocation.setLongitude(pointLong);

        float distanceInMeters = userLocation.distanceTo(pointLocation);

        // The distance is symmetric, so swapping which pair counts as the user and which as the
        // point does not change the result.
        return distanceInMeters <= 1000 * r;
    }

    public void setMessageTabId(String messageTabId) {
        mMessageTabId = messageTabId;
    }

    /**
     * Empty or null payloads are ignored; anything else goes through the ";;;" control parsing in
     * checkAndSendNotification.
     */
    public void onReceive(String message) {
        if (StringUtils.isNotEmpty(message)) {
            checkAndSendNotification(mContext, message);
        }
    }

    /**
     * In the foreground the campaign check is broadcast now. Otherwise AppCore is flagged so the
     * check happens the next time the app resumes.
     */
    private void checkCampaignNow() {
        if (isAppForground()) {
            final Intent intent = new Intent(MESSAGE_ACTION_CHECK_CAMPAGIN);
            mContext.sendBroadcast(intent);
        } else {
            checkCampaignOnResumeLater();
        }
    }

    private void checkCampaignOnResumeLater() {
        AppCore.getInstance().setCheckCampaignOnResume(true);
    }

    /**
     * Looks only at the first entry of the running-process list. It reports foreground when that
     * entry has foreground importance and belongs to this package. A null or empty list counts as
     * background.
     */
    private boolean isAppForground() {
        boolean result = false;
        ActivityManager mng = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appsList = mng.getRunningAppProcesses();
        if (appsList != null && appsList.size() != 0) {
            ActivityManager.RunningAppProcessInfo topMostTask = appsList.get(0);
            // the app is in foreground if its process is the top-most foreground one
            if (topMostTask.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && topMostTask.processName.equals(mContext.getPackageName())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Default entry point: the notification opens the message, and the entry is saved and
     * broadcast.
     */
    final void sendNotification(Context context, String message, BZMessageEntity richPushProperty) {
        sendNotification(context, message, richPushProperty, true);
    }

    private void sendNotification(Context context, String message, BZMessageEntity richPushProperty, boolean shouldOpenMessage) {
        sendNotification(context, message, richPushProperty, shouldOpenMessage, true);
    }

    /**
     * A system notification is posted only when the app is not in the foreground; a foreground app
     * learns of the message through the update broadcast alone. When shouldSave is false, nothing
     * is stored or broadcast, so a call in the foreground with shouldSave false has no visible
     * effect.
     */
    private void sendNotification(Context context, String message, BZMessageEntity messageEntity, boolean shouldOpenMessage, boolean shouldSave) {
        boolean appIsRunning = isAppForground();
        if (!appIsRunning) {
            // use unique id based on seconds as a notification id
            int id = (int) (System.currentTimeMillis() / 1000L);
            if (messageEntity != null && messageEntity.getId() != null) {
                try {
                    // A numeric message id such as "42" becomes notification id 42, so a repeat of
                    // the same message replaces the earlier notification instead of stacking. A
                    // non-numeric id leaves the seconds-based value in place.
                    id = Integer.parseInt(messageEntity.getId());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            String contentTitle = context.getString(R.string.app_name);
            Notification notification = buildNotification(context, contentTitle, message, messageEntity, shouldOpenMessage);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(id, notification);

            // Analytics records the same id used for the notification, so the two can be matched.
            AnalyticEntity analyticsEntity = new AnalyticEntity();
            analyticsEntity.dataType = "String";
            analyticsEntity.data = String.valueOf(id);
            AppAnalytics.sendAction(context, "receivedNotification", analyticsEntity);
        }
        // The appeared flag is set before saving, so the stored copy carries it. The once-only
        // check in checkAndSendForGeofence reads this flag.
        if (messageEntity != null && messageEntity.isGeofenceEnabled()) {
            messageEntity.setGeofenceMessageAppeared(true);
        }

        if (messageEntity == null) {
            // With no entity, a minimal one is made from the text: the id is the current time in
            // milliseconds and the timestamp is in seconds.
            messageEntity = new BZMessageEntity();
            messageEntity.setTitle(message);
            messageEntity.setId(String.valueOf(System.currentTimeMillis()));
            messageEntity.setTimeStamp(new Date().getTime() / 1000);
        }

        if (shouldSave) {
            // put new message to message list
            try {
                // Deleting before adding replaces any stored copy of the same message. The entry
                // is then marked new and undeleted even if the user had removed it before.
                BZMessageDatabase.getInstance().deleteMessage(messageEntity);
                messageEntity.setDeleted(false);
                messageEntity.setIsNew(true);
                BZMessageDatabase.getInstance().addMessage(messageEntity);
            } catch (StorageException e) {
                e.printStackTrace();
            }

            final Intent intent = new Intent(MESSAGE_ACTION_UPDATE_MESSAGE_LIST);
            // The list-update broadcast carries the same extras as the notification's tap intent,
            // so receivers can open the same page.
            buildNotificationIntent(intent, messageEntity, shouldOpenMessage);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Fills the given intent in place and returns it. Callers use it both for the list broadcast
     * and for the intent that launches MainActivity.
     */
    private Intent buildNotificationIntent(Intent intent, BZMessageEntity messageEntity, boolean shouldOpenMessage) {
        intent.putExtra(OPEN_PAGE_FROM_NOTIFICATION, true);
        intent.putExtra(NOTIFICATION_MESSAGE, messageEntity);

        intent.putExtra("OPEN_MESSAGE_TAB_PROPERTY", shouldOpenMessage);

        // The rich-push extra is added only when the message names a tab or a URL to open; plain
        // text messages carry just the message extra.
        if (messageEntity != null
                && (StringUtils.isNotEmpty(messageEntity.getTabId())
                || StringUtils.isNotEmpty(messageEntity.getUrl()))) {
            intent.putExtra("RICH_PUSH_PROPERTY", messageEntity);
        }

        return intent;
    }

    private Notification buildNotification(Context context, String contentTitle, String message,
                                           BZMessageEntity messageEntity, boolean shouldOpenMessage) {
        final Notification.Builder notificationBuilder = new Notification.Builder(context);
        Intent toNotifyIntent = new Intent(context, MainActivity.class);
        buildNotificationIntent(toNotifyIntent, messageEntity, shouldOpenMessage);

        // The mask keeps the low 28 bits of the clock, so the request code is a non-negative int.
        // Different request codes stop FLAG_UPDATE_CURRENT from overwriting the extras of an
        // earlier pending notification.
        int currentTime = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent contentIntent = PendingIntent.getActivity(context, currentTime, toNotifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(message);

        // Both branches set the same small icon; only the non-material setting also adds the
        // full-colour large icon.
        if (AppCore.getInstance().getAppSettings().useMaterialNotificationIcon()) {
            notificationBuilder.setSmallIcon(getAppNotificationIcon());
        } else {
            notificationBuilder.setSmallIcon(getAppNotificationIcon());
            final Bitmap largeIcon = BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon_icon);
            notificationBuilder.setLargeIcon(largeIcon);
        }

        Notification.BigTextStyle textDiv = new Notification.BigTextStyle();
        textDiv.bigText(message);
        notificationBuilder.setStyle(textDiv);

        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        // An empty vibration pattern is passed, and the default notification sound is set.
        notificationBuilder.setVibrate(new long[0]);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.build();

        return notificationBuilder.build();
    }

    /**
     * From Android 5.0 (Lollipop) on, the white icon is used.
     */
    private int getAppNotificationIcon() {
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.icon_white_icon : R.drawable.icon_icon;
    }

    /**
     * Expects message to contain ";;;" and its tail to contain "cmp"; both callers only get here
     * under those conditions. Flag 1 defers the campaign check until resume, flag 2 checks now,
     * and any other digit only stores the entry. The final call passes a null entity with
     * shouldSave false, so it posts the text only as a background notification and does not store
     * or broadcast anything.
     */
    final void processCampaginNotificationMessage(Context context, String message, BZMessageEntity messageEntity) {
        final int START_SYMBOL_NUM = 3;
        int index = message.indexOf(";;;");
        String value = message.substring(index + START_SYMBOL_NUM); // ;;;
        try {
            int startIndex = value.indexOf("cmp");
            startIndex += "cmp".length() + 1;
            // Trace: "Hello;;;cmp=2" gives index 5 and value "cmp=2". startIndex is 0 + 3 + 1 = 4,
            // so cmpFlag is "2" and flag is 2. A missing or non-digit flag throws; the exception
            // is caught and the entry is still stored.
            String cmpFlag = value.substring(startIndex, startIndex + 1);
            int flag = Integer.valueOf(cmpFlag);

            if (flag == CAMPAIGN_FLAG_HAS_PENDING_REVIEWS) {
                // has review - check later
                checkCampaignOnResumeLater();
            } else if (flag == CAMPAIGN_FLAG_LOAD_REVIEW_NOW) {
                // load it now
                checkCampaignNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // put new message to message list
        if (messageEntity != null) {
            // Unlike sendNotification, the campaign entry is stored with isNew false, so it is not
            // flagged as new in the list.
            try {
                BZMessageDatabase.getInstance().deleteMessage(messageEntity);
                messageEntity.setDeleted(false);
                messageEntity.setIsNew(false);
                BZMessageDatabase.getInstance().addMessage(messageEntity);
            } catch (StorageException e) {
                e.printStackTrace();
            }
        }

        // show push message and skip browse page logic
        sendNotification(context, message.substring(0, index), null, false, false);
    }

    /**
     * Payload format is display text, ";;;", then control text. Without ";;;" the whole payload is
     * shown as a plain message. The "id" test runs first, so a payload with an id goes through the
     * database lookup even if it also has "cmp" or "la".
     */
    private void checkAndSendNotification(final Context context, final String message) {
        final int START_SYMBOL_NUM = 3;
        final int index = message.indexOf(";;;");
        if (index != -1) {
            final String value = message.substring(index + START_SYMBOL_NUM); // ;;;
            int i = value.indexOf("id");

            if (i != -1) {
                // The first "id" in the control text is taken, and the three characters "id" plus
                // one separator are skipped. For example, "Hi;;;id=42" gives index 2, value
                // "id=42" and id "42", which runs to the end of the string.
                final String id = value.substring(i + START_SYMBOL_NUM);
                // The database lookup runs in doInBackground. The dispatch in onPostExecute runs
                // on the main thread, where notifications and broadcasts are sent.
                AsyncTask<Void, Void, BZMessageEntity> task = new AsyncTask<Void, Void, BZMessageEntity>() {
                    @Override
                    protected void onPostExecute(BZMessageEntity messageEntity) {
                        String formattedMessage = message.substring(0, index);
                        // If the id is not found in the database, the message is shown as a plain
                        // notification with no entity.
                        if (messageEntity == null) {
                            sendNotification(context, formattedMessage, null);
                        } else if (value.contains("cmp")) {
                            processCampaginNotificationMessage(context, message, messageEntity);
                        } else if (messageEntity.isGeofenceEnabled()) {
                            checkAndSendForGeofence(context, formattedMessage, messageEntity, true);
                        } else if (value.contains("la")) {
                            // The "la" branch passes the whole control text as the title and
                            // checks the stored message's coordinates against the current
                            // location.
                            checkAndSendForPoint(context, value, formattedMessage, messageEntity);
                        } else {
                            sendNotification(context, formattedMessage, messageEntity);
                        }
                    }

                    @Override
                    protected BZMessageEntity doInBackground(Void... params) {
                        BZMessageEntity entity = null;
                        try {
                            entity = BZMessageDatabase.getInstance().getMessageById(id);
                        } catch (StorageException e) {
                            e.printStackTrace();
                        }

                        if (entity != null) {
                            // The looked-up entity is given the id from the payload, so the
                            // notification id and the saved entry use the same value.
                            entity.setId(id);
                        }

                        return entity;
                    }

                };

                AsyncTaskInstrumentation.execute(task);
            } else if (value.contains("cmp")) {
                // A campaign payload without an id has no stored entity to refresh; only its flag
                // and its text are handled.
                processCampaginNotificationMessage(context, message, null);
            } else if (value.contains("skipMessagesNavigation")) {
                String formattedMessage = message.substring(0, index);
                // The skip-navigation flag sends shouldOpenMessage false, so tapping the
                // notification does not open the message tab.
                sendNotification(context, formattedMessage, null, false);
            } else {
                // A control part matching none of the earlier tests is shown only if it contains
                // "la"; otherwise nothing is shown.
                int longPoint = value.indexOf("la");
                if (longPoint != -1) {
                    sendNotification(context, message.substring(0, index), null);
                }
            }
        } else {
            sendNotification(context, message, null);
        }
    }

    /**
     * The notification is sent only when all three coordinates are present, a current location is
     * known, and it lies within the radius (km). In every other case the message is silently
     * dropped.
     */
    final void checkAndSendForPoint(Context context, String title, String message, BZMessageEntity pushProperty) {
        String longitude = pushProperty.getLongitude();
        String latitude = pushProperty.getLatitude();
        String radius = pushProperty.getRadius();

        if (!StringUtils.checkTextFieldsOnEmpty(longitude, latitude, radius)) {
            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            double r = Double.parseDouble(radius);

            Location currentLocation = AppCore.getInstance().getLocationFinder().getCurrentLocation();

            if (currentLocation != null) {
                double userLat = currentLocation.getLatitude();
                double userLng = currentLocation.getLongitude();

                // perform send operation
                if (isInArea(lon, lat, userLng, userLat, r)) {
                    sendNotification(context, message, pushProperty);
                }
            }
        }
    }

    /**
     * Preference key per message id, holding either the time the user last left the area or
     * Long.MAX_VALUE while inside.
     */
    private String getPrefKeyForGeofenceMessage(BZMessageEntity pushProperty) {
        return "geofence_msg_" + pushProperty.getId();
    }

    /**
     * Inside the area, the message is shown at most once per visit and not again until 30 minutes
     * after the user last left. Outside, the exit time is recorded once when the user moves out.
     * shouldSaveLocation also saves the message and starts location searching. Any exception,
     * including a coordinate parse failure, is caught and ends the check.
     */
    final void checkAndSendForGeofence(Context context, String message, BZMessageEntity pushProperty, boolean shouldSaveLocation) {
        try {
            String longitude = pushProperty.getLongitude();
            String latitude = pushProperty.getLatitude();
            String radius = pushProperty.getRadius();

            if (!StringUtils.checkTextFieldsOnEmpty(longitude, latitude, radius)) {
                double lat = Double.parseDouble(latitude);
                double lon = Double.parseDouble(longitude);
                double r = Double.parseDouble(radius);

                if (shouldSaveLocation) {
                    saveMessage(pushProperty);
                }

                Location currentLocation = AppCore.getInstance().getLocationFinder().getCurrentLocation();

                if (currentLocation != null) {
                    double userLat = currentLocation.getLatitude();
                    double userLng = currentLocation.getLongitude();

                    // perform send operation
                    long lastTimeCheckedInMillis = AppCore.getInstance().getCachingManager()
                            .getFromSharedPreferences(context, getPrefKeyForGeofenceMessage(pushProperty), 0L);

                    // don't show the same geofence message again within 30 mins
                    if (isInArea(lon, lat, userLng, userLat, r)) {
                        // Trace: with no key stored, the default 0 makes the elapsed time equal to
                        // the current time, which is far above 1,800,000 ms, so the message shows.
                        // While the stored value is Long.MAX_VALUE, the difference is negative, so
                        // it is suppressed.
                        long spentTimeInMills = System.currentTimeMillis() - lastTimeCheckedInMillis;
                        if (spentTimeInMills >= IGNORE_SPAM_MESSAGE_IN_TIME) {
                            // With the once option, a message that has already appeared is logged
                            // and skipped, but the inside marker below is still written.
                            if (pushProperty.isGeofencePushNoteOnce()
                                    && pushProperty.isGeofenceMessageAppeared()) {
                                Log.d(TAG, "Entered to geofence area, but its already appeared with once option: " + pushProperty.getId());
                            } else {
                                Log.d(TAG, "Entered to geofence area: " + pushProperty.getId());
                                sendNotification(context, message, pushProperty);
                            }

                            // Long.MAX_VALUE marks the user as inside with the message handled,
                            // which suppresses repeats until an exit is recorded.
                            AppCore.getInstance().getCachingManager()
                                    .saveInSharedPreferences(context, Long.MAX_VALUE, getPrefKeyForGeofenceMessage(pushProperty));
                        } else {
                            Log.d(TAG, "User is in same geofence, but there is time limit to be shown again. id = " + pushProperty.getId() + ", spent time = " + spentTimeInMills);
                        }
                    } else if (pushProperty.getActiveTill() == 0) {
                        // Outside the area with no expiry time (activeTill 0), the geofence flag
                        // is cleared on the in-memory entity.
                        pushProperty.setGeofenceEnabled(false);
                    } else {
                        if (shouldSaveLocation) {
                            AppCore.getInstance().getLocationFinder().startSearching();
                        }

                        // Only the first check after leaving replaces the inside marker with the
                        // current time. That time is the start of the 30-minute gap before the
                        // message may show again.
                        if (lastTimeCheckedInMillis == Long.MAX_VALUE) {
                            Log.d(TAG, "User moved from 'in' to 'outside' of geofence: " + pushProperty.getId());
                            AppCore.getInstance().getCachingManager()
                                    .saveInSharedPreferences(context, System.currentTimeMillis(), getPrefKeyForGeofenceMessage(pushProperty));
                        } else {
                            Log.d(TAG, "User is in outside of geofence: " + pushProperty.getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the instance, as the location listener is, so geofence passes from the
     * listener, the constructor and the post methods do not overlap. activeTill is compared with
     * System.currentTimeMillis, so it is in milliseconds, and 0 means no expiry.
     */
    public synchronized void checkGeofenceMessages(boolean shouldSaveLocation) {
        List<BZMessageEntity> messages = BZMessageDatabase.getInstance().getMessages(true, false);
        for (BZMessageEntity messageEntity : messages) {
            if (messageEntity.isGeofenceEnabled()) {
                if (messageEntity.getActiveTill() > 0) {
                    if (messageEntity.getActiveTill() > System.currentTimeMillis()) {
                        if (mContext != null) {
                            checkAndSendForGeofence(mContext, messageEntity.getTitle(), messageEntity, shouldSaveLocation);
                        }
                    } else {
                        // An expired message has its geofence flag cleared here, so the second
                        // loop no longer counts it.
                        messageEntity.setGeofenceEnabled(false);
                    }
                } else if (mContext != null) {
                    checkAndSendForGeofence(mContext, messageEntity.getTitle(), messageEntity, shouldSaveLocation);
                }
            }
        }

        // The second loop runs after the first, so it sees flags cleared during this pass.
        // Location searching starts only if at least one geofence message is still enabled.
        boolean needToUse = false;
        for (BZMessageEntity message : messages) {
            if (message.isGeofenceEnabled()) {
                needToUse = true;
                break;
            }
        }

        // keep tracking the user location while there are active geofence messages
        if (needToUse) {
            AppCore.getInstance().getLocationFinder().startSearching();
        }
    }

    /**
     * Synchronized on the same lock as the geofence pass; it adds the entity without first
     * deleting an earlier copy.
     */
    private synchronized void saveMessage(BZMessageEntity messageEntity) {
        try {
            BZMessageDatabase.getInstance().addMessage(messageEntity);
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the device location and identity only for a live app code. It expects a JSON array
     * reply and returns its first object. That object is also parsed for geofence messages, which
     * are stored before a fresh geofence pass runs. It returns null when the code is not live, no
     * URL is set, the reply is null, or the JSON is malformed.
     */
    public JSONObject postLocation(final String appCode, Location location) {
        JSONObject result = null;
        if (appCode != null && AppCore.getInstance().isAppCodeLive(appCode)) {
            final Map<String, String> params = new LinkedHashMap<String, String>();

            params.put("app_code", appCode);
            // A null location is sent as "0" for both coordinates. LinkedHashMap keeps the
            // parameters in insertion order.
            params.put("latitude", location == null ? "0" : String.valueOf(location.getLatitude()));
            params.put("longitude", location == null ? "0" : String.valueOf(location.getLongitude()));
            // This is the only parameter that differs in value from postDeviceToken, which sends
            // "0".
            params.put("ignore_loylaty_check", "1");
            params.put("device", "android");
            params.put("mobile_device", "android");
            params.put("devToken", AppCore.getInstance().getAppSettings().getDeviceToken(mContext));

            // User name and type are sent only while a membership is active.
            if (MembershipManager.getInstance().isActive()) {
                params.put("user", MembershipManager.getInstance().getUsername());
                params.put("type", "" + MembershipManager.getInstance().getType());
            }

            boolean isFirstLaunched = AppCore.getInstance().isFirstLaunched();
            params.put("firstRun", isFirstLaunched ? "1" : "0");
            if (!isFirstLaunched) {
                params.put("notFirstLaunch", "1");
            }

            try {
                AppSettings settings = AppCore.getInstance().getAppSettings();
                // Falls back to the push-token URL when no location-update URL is configured. With
                // neither set, no request is made.
                String url = settings.getLocationUpdateURL();
                if (StringUtils.isEmpty(url)) {
                    url = settings.getPushTokenUrl();
                }

                if (StringUtils.isNotEmpty(url)) {
                    String response = AppHttpUtils.executePostRequestSync(url, params, false, null);
                    Log.d(TAG, "push response: " + response);
                    if (response != null) {
                        JSONArray arr = JSONArrayInstrumentation.init(response);
                        // An empty array makes getJSONObject throw JSONException, which is caught,
                        // leaving result null.
                        result = arr.getJSONObject(0);

                        List<BZMessageEntity> messageEntites = PushMessageJsonParser.getInstance().parseGeofenceNotifications(result, true);
                        BZMessageDatabase.getInstance().updateMessages(messageEntites, true, false);

                        // Goes through getInstance with the application context, which also
                        // replaces the shared instance's stored context.
                        BZMessageHandler bzMessageHandler = BZMessageHandler.getInstance(AppCore.getInstance().getAppContext());
                        bzMessageHandler.checkGeofenceMessages(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same request and reply handling as postLocation, but sent to the token-registration URL (or
     * the push-token URL as a fallback), with the loyalty flag set to "0".
     */
    public JSONObject postDeviceToken(final String appCode, Location location) {
        JSONObject result = null;

        if (appCode != null && AppCore.getInstance().isAppCodeLive(appCode)) {
            final Map<String, String> params = new LinkedHashMap<String, String>();

            params.put("app_code", appCode);
            params.put("latitude", location == null ? "0" : String.valueOf(location.getLatitude()));
            params.put("longitude", location == null ? "0" : String.valueOf(location.getLongitude()));
            params.put("ignore_loylaty_check", "0");
            params.put("device", "android");
            params.put("mobile_device", "android");
            params.put("devToken", AppCore.getInstance().getAppSettings().getDeviceToken(mContext));

            if (MembershipManager.getInstance().isActive()) {
                params.put("user", MembershipManager.getInstance().getUsername());
                params.put("type", "" + MembershipManager.getInstance().getType());
            }

            boolean isFirstLaunched = AppCore.getInstance().isFirstLaunched();
            params.put("firstRun", isFirstLaunched ? "1" : "0");
            if (!isFirstLaunched) {
                params.put("notFirstLaunch", "1");
            }

            try {
                AppSettings settings = AppCore.getInstance().getAppSettings();
                String url = settings.getTokenRegistrationURL();
                if (StringUtils.isEmpty(url)) {
                    url = settings.getPushTokenUrl();
                }

                if (StringUtils.isNotEmpty(url)) {
                    String response = AppHttpUtils.executePostRequestSync(url, params, false, null);
                    Log.d(TAG, "push response: " + response);
                    if (response != null) {
                        JSONArray arr = JSONArrayInstrumentation.init(response);
                        result = arr.getJSONObject(0);

                        List<BZMessageEntity> messageEntites = PushMessageJsonParser.getInstance().parseGeofenceNotifications(result, true);
                        BZMessageDatabase.getInstance().updateMessages(messageEntites, true, false);

                        BZMessageHandler bzMessageHandler = BZMessageHandler.getInstance(AppCore.getInstance().getAppContext());
                        bzMessageHandler.checkGeofenceMessages(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Runs a geofence pass on the first fix and then only after moves of more than 100 m, so small
     * GPS jitter does not trigger repeated database reads. The provider callbacks are left empty.
     */
    private LocationListener getLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (BZMessageHandler.this) {
                    if (mLastSavedLocation == null) {
                        mLastSavedLocation = location;
                        // check in new geo-fence area
                        checkGeofenceMessages(false);
                    }
                    else if (mLastSavedLocation.distanceTo(location) > GEO_FENCING_MIN_DISTANCE) {
                        // The saved location advances only when a pass runs, so distance adds up
                        // from the last checked point rather than from the previous fix.
                        mLastSavedLocation = location;
                        // check in new geo-fence area
                        checkGeofenceMessages(false);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }
}
