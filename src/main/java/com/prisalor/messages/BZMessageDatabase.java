/*
 * Keeps received messages in one SQLite table and turns its rows back into BZMessageEntity
 * objects. One process-wide instance holds the helper and lock object it passes to CommonDatabase,
 * and each read or write method runs inside that lock. Reads load every row and filter in Java.
 * Rows flagged deleted or with a zero timestamp are dropped, and the rest are split into a
 * geofence list and an ordinary list. Changes are made by deleting a row and inserting it again.
 * updateMessages syncs the table with a received batch: it inserts unknown ids, refreshes the
 * dates of known ones and deletes stored rows that are missing from the batch.
 */
package com.prisalor.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.prisalor.common.database.CommonDatabase;
import com.prisalor.storage.StorageAccessor;
import com.prisalor.storage.StorageException;
import com.prisalor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

public class BZMessageDatabase extends CommonDatabase {

    /**
     * Column names shared by the schema, the queries and the ContentValues keys; the id column is
     * written as the literal "id" wherever it is used.
     */
    private static final String MESSAGE_TABLE = "message_table";
    private static final String COLUMN_MESSAGE_TYPE = "type";
    private static final String COLUMN_MESSAGE_URL = "url";
    private static final String COLUMN_MESSAGE_TAB_ID = "tabId";
    private static final String COLUMN_MESSAGE_CATEGORY_ID = "categoryId";
    private static final String COLUMN_MESSAGE_DETAIL_ID = "detailId";
    private static final String COLUMN_MESSAGE_DATE = "date";
    private static final String COLUMN_MESSAGE_TEXT = "message_text";
    private static final String COLUMN_MESSAGE_HEADING = "message_heading";
    private static final String COLUMN_MESSAGE_IS_DELETED = "isDeleted";
    private static final String COLUMN_MESSAGE_ACTIVE_TILL = "activeTill";
    private static final String COLUMN_MESSAGE_LATITUDE = "latitude";
    private static final String COLUMN_MESSAGE_LONGITUDE = "longitude";
    private static final String COLUMN_MESSAGE_RADIUS = "radius";
    private static final String COLUMN_MESSAGE_GF_ENABLED = "gfEnabled";
    private static final String COLUMN_MESSAGE_GF_APPEARED = "gfAppeared";
    private static final String COLUMN_MESSAGE_PUSH_NOTE_ONCE = "pushNoteOne";
    private static final String COLUMN_MESSAGE_IS_NEW = "is_new";

    /**
     * Schema for a new install. Flags are INTEGER columns holding 1 or 0, and date and activeTill
     * hold millisecond longs. The id column has no key or unique constraint, so the schema does
     * not stop two rows from sharing an id; only the id check in updateMessages guards against
     * that.
     */
    private static final String REQUEST_CREATE_MESSAGE_TABLE = "CREATE TABLE \"" + MESSAGE_TABLE + "\" (" +
            "\"id\" INTEGER," +
            "\"type\" INTEGER," +
            "\"url\" TEXT," +
            "\"tabId\" TEXT," +
            "\"categoryId\" TEXT," +
            "\"detailId\" TEXT," +
            "\"date\" INTEGER," +
            "\"latitude\" REAL," +
            "\"longitude\" REAL," +
            "\"radius\" REAL," +
            "\"message_text\" TEXT, " +
            "\"message_heading\" TEXT, " +
            "\"gfEnabled\" INTEGER," +
            "\"gfAppeared\" INTEGER," +
            "\"pushNoteOne\" INTEGER," +
            "\"isDeleted\" INTEGER," +
            "\"activeTill\" INTEGER," +
            "\"is_new\" INTEGER)";

    private static final String REQUEST_DROP_MESSAGES_TABLE = "DROP TABLE IF EXISTS '" + MESSAGE_TABLE + "'";

    private static final String REQUEST_GET_ALL_MESSAGES = "SELECT * FROM " + MESSAGE_TABLE;
    private static final String REQUEST_GET_ALL_MESSAGES_IDS = "SELECT id FROM " + MESSAGE_TABLE;

    public static final String REQUEST_DELETE_MESSAGE(String messageId) {
        return "DELETE FROM " + MESSAGE_TABLE + " WHERE id = " + messageId;
    }

    public static final String REQUEST_DELETE_MESSAGE_ALL() {
        return "DELETE FROM " + MESSAGE_TABLE;
    }

    /**
     * Removes only rows whose gfEnabled is exactly 1, which matches the 1/0 values addMessage
     * writes for that flag.
     */
    public static final String REQUEST_DELETE_GEOFENCE_MESSAGE_ALL() {
        return "DELETE FROM " + MESSAGE_TABLE + " WHERE " + COLUMN_MESSAGE_GF_ENABLED + " = 1";
    }

    /**
     * The single shared instance, created on the first getInstance call that passes both
     * arguments.
     */
    private static BZMessageDatabase sDatabase;

    /**
     * Once the instance exists, later arguments are ignored and the same object is returned.
     * Before that, a null helper or locker yields null and nothing is created.
     */
    public static BZMessageDatabase getInstance(StorageAccessor.DbHelper helper, Object locker) {
        if (sDatabase == null) {
            if (helper != null && locker != null) {
                sDatabase = new BZMessageDatabase(helper, locker);
            } else {
                return null;
            }
        }
        return sDatabase;
    }

    /**
     * Returns null until the two-argument overload has created the instance.
     */
    public static BZMessageDatabase getInstance() {
        return sDatabase;
    }

    protected BZMessageDatabase(StorageAccessor.DbHelper helper, Object locker) {
        super(helper, locker);
    }

    @Override
    public void createDatabase(SQLiteDatabase db) {
        db.execSQL(REQUEST_CREATE_MESSAGE_TABLE);
    }

    @Override
    public void dropDatabase(SQLiteDatabase db) {
        db.execSQL(REQUEST_DROP_MESSAGES_TABLE);
    }

    /**
     * Runs only the step for the exact oldVersion given, because each case ends in break. For
     * example, oldVersion 16 adds latitude, longitude and radius and nothing else. Versions
     * without a case change nothing and still return true.
     */
    @Override
    public boolean upgradeDatabase(SQLiteDatabase db, int oldVersion) {
        switch (oldVersion) {
            case 15: {
                String query = String.format(
                        Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER", MESSAGE_TABLE, COLUMN_MESSAGE_IS_NEW);
                db.execSQL(query);
                break;
            }
            case 16: {
                String query = String.format(
                        Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s REAL", MESSAGE_TABLE, COLUMN_MESSAGE_LATITUDE);
                db.execSQL(query);

                query = String.format(
                        Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s REAL", MESSAGE_TABLE, COLUMN_MESSAGE_LONGITUDE);
                db.execSQL(query);

                query = String.format(
                        Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s REAL", MESSAGE_TABLE, COLUMN_MESSAGE_RADIUS);
                db.execSQL(query);
                break;
            }
            case 17: {
                String query = String.format(
                        Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER", MESSAGE_TABLE, COLUMN_MESSAGE_GF_APPEARED);
                db.execSQL(query);
                break;
            }
            case 18: {
                String query = String.format(
                        Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER", MESSAGE_TABLE, COLUMN_MESSAGE_PUSH_NOTE_ONCE);
                db.execSQL(query);
                break;
            }
            case 21: {
                String query = String.format(
                        Locale.getDefault(), "ALTER TABLE %s ADD COLUMN %s INTEGER", MESSAGE_TABLE, COLUMN_MESSAGE_HEADING);
                db.execSQL(query);
                break;
            }
        }
        return true;
    }

    /**
     * Returns every stored id as a string, including soft-deleted rows, since no filter is
     * applied. The result is null if the cursor is null and an empty list if the table has no
     * rows.
     */
    public List<String> getMessagesIds() {
        List<String> result = new ArrayList<String>();
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(REQUEST_GET_ALL_MESSAGES_IDS, null);
            if (cursor == null) {
                Log.d(StorageAccessor.DbHelper.class.getSimpleName(), String.format("cursor = null"));
                return null;
            }

            // moveToFirst returns false on an empty cursor, so the loop is skipped and an empty
            // list is returned.
            boolean working = cursor.moveToFirst();
            int count = cursor.getCount();
            if (working && count > 0) {
                while (working) {
                    result.add(cursor.getString(0));
                    working = cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Searches the ordinary list and the geofence list one by one, using an exact, case-sensitive
     * match. Rows that getMessages filters out cannot be found here, so a soft-deleted, expired or
     * already-shown push-once message gives null.
     */
    public BZMessageEntity getMessageById(String id) throws StorageException {
        List<BZMessageEntity> messages = getMessages(false, false);
        messages.addAll(getMessages(true, false));
        for (BZMessageEntity message : messages) {
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Passes a null database so the overload below opens the helper's readable database itself.
     */
    public List<BZMessageEntity> getMessages(boolean isGeofence, boolean onlyUnread) {
        return getMessages(null, isGeofence, onlyUnread);
    }

    /**
     * A caller that already holds an open database can pass it in. A null db makes the method use
     * the helper's readable one. The method returns null only when the cursor is null; an empty
     * table gives an empty list.
     */
    public List<BZMessageEntity> getMessages(SQLiteDatabase db, boolean isGeofence, boolean onlyUnread) {
        List<BZMessageEntity> datas = new ArrayList<BZMessageEntity>();
        synchronized (mLocker) {
            if (db == null) {
                db = mHelper.getReadableDatabase();
            }
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(REQUEST_GET_ALL_MESSAGES, null);
                if (cursor == null) {
                    Log.d(StorageAccessor.DbHelper.class.getSimpleName(), String.format("cursor = null"));
                    return null;
                }

                boolean working = cursor.moveToFirst();
                int count = cursor.getCount();

                if (working && count > 0) {
                    while (working) {
                        BZMessageEntity message = new BZMessageEntity();

                        message.setId(cursor.getString(cursor.getColumnIndex("id")));
                        message.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_TYPE)));
                        message.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_URL)));
                        message.setTabId(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_TAB_ID)));
                        message.setCategoryId(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_CATEGORY_ID)));
                        message.setDetailId(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_DETAIL_ID)));
                        message.setTimeStamp(cursor.getLong(cursor.getColumnIndex(COLUMN_MESSAGE_DATE)));
                        message.setLatitude(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_LATITUDE)));
                        message.setLongitude(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_LONGITUDE)));
                        message.setRadius(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_RADIUS)));
                        message.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_TEXT)));
                        message.setHeading(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE_HEADING)));
                        message.setGeofenceEnabled(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_GF_ENABLED)) == 1);
                        message.setGeofenceMessageAppeared(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_GF_APPEARED)) == 1);
                        message.setGeofencePushNoteOnce(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_PUSH_NOTE_ONCE)) == 1);
                        message.setDeleted(cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_IS_DELETED)) == 1);
                        message.setActiveTill(cursor.getLong(cursor.getColumnIndex(COLUMN_MESSAGE_ACTIVE_TILL)));
                        message.setIsNew(getBoolean(cursor, COLUMN_MESSAGE_IS_NEW));

                        // Soft-deleted rows and rows with a zero timestamp stay in the table but
                        // are never returned to any caller.
                        if (!message.isDeleted() && message.getTimeStamp() != 0) {

                            // With onlyUnread, a message whose isNew is false is skipped before
                            // either list rule is applied.
                            if (onlyUnread && !message.isNew()) {
                                // only unread messages are wanted, but this one is already read
                                working = cursor.moveToNext();
                                continue;
                            }

                            // For the geofence list, a message must have geofencing enabled and an
                            // activeTill later than now, in epoch milliseconds. For example, if
                            // activeTill is one second in the past, the row is skipped. An active
                            // push-once message that has already appeared is also left out.
                            if (isGeofence) {
                                if (message.isGeofenceEnabled() && message.getActiveTill() > System.currentTimeMillis()) {
                                    if ((message.isGeofencePushNoteOnce() && message.isGeofenceMessageAppeared())) {
                                        working = cursor.moveToNext();
                                        continue;
                                    }

                                    datas.add(message);
                                }
                            } else {

                                // For the ordinary list, non-geofence messages are kept, and so
                                // are geofence messages that have already appeared. So an active
                                // geofence message that has appeared and is not push-once shows up
                                // in both lists.
                                if (!message.isGeofenceEnabled() || message.isGeofenceMessageAppeared()) {
                                    datas.add(message);
                                }
                            }
                        }
                        working = cursor.moveToNext();
                    }
                }
            } finally {
                // Runs on every exit, including the early return on a null cursor, so the cursor
                // is always closed.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return datas;
    }

    /**
     * Always inserts a new row and never replaces one. Callers that change an existing message
     * must delete it first, as updateMessage and removeMessage do. Any exception is replaced by a
     * StorageException that does not carry the cause.
     */
    public void addMessage(BZMessageEntity message) throws StorageException {
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                ContentValues messageValues = new ContentValues();
                messageValues.put("id", message.getId());
                messageValues.put(COLUMN_MESSAGE_TYPE, message.getType());
                messageValues.put(COLUMN_MESSAGE_URL, message.getUrl());
                messageValues.put(COLUMN_MESSAGE_TAB_ID, message.getTabId());
                messageValues.put(COLUMN_MESSAGE_CATEGORY_ID, message.getCategoryId());
                messageValues.put(COLUMN_MESSAGE_DETAIL_ID, message.getDetailId());
                messageValues.put(COLUMN_MESSAGE_DATE, message.getTimeStamp());
                messageValues.put(COLUMN_MESSAGE_LATITUDE, message.getLatitude());
                messageValues.put(COLUMN_MESSAGE_LONGITUDE, message.getLongitude());
                messageValues.put(COLUMN_MESSAGE_RADIUS, message.getRadius());
                messageValues.put(COLUMN_MESSAGE_TEXT, message.getTitle());
                messageValues.put(COLUMN_MESSAGE_HEADING, message.getHeading());
                messageValues.put(COLUMN_MESSAGE_GF_ENABLED, message.isGeofenceEnabled() ? 1 : 0);
                messageValues.put(COLUMN_MESSAGE_GF_APPEARED, message.isGeofenceMessageAppeared() ? 1 : 0);
                messageValues.put(COLUMN_MESSAGE_PUSH_NOTE_ONCE, message.isGeofencePushNoteOnce() ? 1 : 0);
                messageValues.put(COLUMN_MESSAGE_IS_DELETED, message.isDeleted() ? 1 : 0);
                messageValues.put(COLUMN_MESSAGE_ACTIVE_TILL, message.getActiveTill());
                // Unlike the other flags, is_new is put as a Java boolean rather than as an
                // explicit 1 or 0.
                messageValues.put(COLUMN_MESSAGE_IS_NEW, message.isNew());
                db.insert(MESSAGE_TABLE, null, messageValues);
                messageValues.clear();
            } catch (Exception e) {
                throw new StorageException("error with adding Note's data to the storage");
            }
        }
    }

    /**
     * Swaps the row for a fresh copy. Clearing the deleted flag makes the new copy visible to
     * getMessages again. The nested calls take the same lock again, which synchronized allows, so
     * no other locked call runs between the delete and the insert.
     */
    public void updateMessage(BZMessageEntity message) throws StorageException {
        synchronized (mLocker) {
            deleteMessage(message);
            message.setDeleted(false);
            addMessage(message);
        }
    }

    /**
     * Changes only the date column of rows matching the bound id. If no row matches, nothing
     * changes and no error is raised.
     */
    public void updateMessageTimestamp(BZMessageEntity message) throws StorageException {
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                ContentValues messageValues = new ContentValues();
                messageValues.put(COLUMN_MESSAGE_DATE, message.getTimeStamp());
                db.update(MESSAGE_TABLE, messageValues, "id=?", new String[]{String.valueOf(message.getId())});
                messageValues.clear();
            } catch (Exception e) {
                throw new StorageException("error with updating a message to the storage");
            }
        }
    }

    /**
     * Removes the row for real, not as a soft delete, but sets the in-memory flag to deleted.
     * Callers such as updateMessage and removeMessage then decide that flag before inserting
     * again. Failures are printed and not thrown.
     */
    public void deleteMessage(BZMessageEntity item) {
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                item.setDeleted(true);
                db.execSQL("DELETE FROM " + MESSAGE_TABLE + " WHERE id = ?", new Object[]{item.getId()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteMessageAll() {
        deleteMessageAll(false);
    }

    /**
     * With geofence true, only rows with gfEnabled equal to 1 go. Otherwise every row goes,
     * including geofence and soft-deleted rows.
     */
    public void deleteMessageAll(boolean geofence) {
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                if (!geofence) {
                    db.execSQL(REQUEST_DELETE_MESSAGE_ALL());
                } else {
                    db.execSQL(REQUEST_DELETE_GEOFENCE_MESSAGE_ALL());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the row with a copy whose flags hide the message. An ordinary message, or a
     * geofence one not yet shown, is stored flagged deleted, so getMessages drops it. A geofence
     * message that has already appeared is stored undeleted with its appeared flag cleared. That
     * takes it out of the ordinary list and lets it show again in the geofence list while it is
     * still active.
     */
    public void removeMessage(BZMessageEntity item) throws StorageException {
        synchronized (mLocker) {
            deleteMessage(item);
            if (!item.isGeofenceEnabled() || !item.isGeofenceMessageAppeared()) {
                item.setDeleted(true);
            } else {
                item.setDeleted(false);
                item.setGeofenceMessageAppeared(false);
            }
            addMessage(item);
        }
    }

    /**
     * Sets is_new to 0 on every row, soft-deleted ones included. It returns true only if at least
     * one row was updated, so an empty table gives false.
     */
    public boolean markAllAsRead()
            throws StorageException {
        synchronized (mLocker) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            long effectedNo;
            try {
                ContentValues messageValues = new ContentValues();
                messageValues.put(COLUMN_MESSAGE_IS_NEW, 0);
                effectedNo = db.update(MESSAGE_TABLE, messageValues, null, null);
                messageValues.clear();
            } catch (Exception e) {
                throw new StorageException("error to update the score to the database");
            }

            return effectedNo > 0;
        }
    }

    /**
     * Syncs the stored messages with a received batch. The Assert call throws if geofence and
     * newMessage are both true. A null batch means nothing was received, so the chosen scope is
     * deleted and null is returned. Otherwise the method returns the list re-read for the chosen
     * scope after inserts and deletions.
     */
    public List<BZMessageEntity> updateMessages(List<BZMessageEntity> messages, boolean geofence, boolean newMessage) {
        synchronized (mLocker) {
            Assert.assertFalse(geofence && newMessage);

            if (messages != null) {
                // The id snapshot is taken once, before any inserts. If the batch holds two
                // entries with the same unseen id, both are inserted.
                List<String> messageIds = BZMessageDatabase.getInstance().getMessagesIds();
                for (BZMessageEntity message : messages) {
                    try {
                        // An entry with an empty id is never inserted; like a known id, it only
                        // gets a date refresh. A timestamp of -1 means the entry has no date, so
                        // the stored date is kept.
                        if (!StringUtils.isNotEmpty(message.getId()) || messageIds.contains(message.getId())) {
                            // tune a date
                            if (message.getTimeStamp() != -1) {
                                updateMessageTimestamp(message);
                            }
                        } else {
                            // New rows get isNew from the caller and the deleted flag cleared. An
                            // undated entry is given the current date, so the zero-timestamp
                            // filter in getMessages does not hide it.
                            message.setIsNew(newMessage);
                            message.setDeleted(false);
                            if (message.getTimeStamp() == -1) {
                                message.setDate(new Date());
                            }
                            BZMessageDatabase.getInstance().addMessage(message);
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                        // Stops at the first storage failure and returns null. Entries already
                        // written stay in the table.
                        return null;
                    }
                }
                // Re-reads the same scope the caller asked for, with no unread filter, so that
                // every stored message in that scope is checked against the batch.
                List<BZMessageEntity> currentMessages = BZMessageDatabase.getInstance().getMessages(geofence, false);

                for (BZMessageEntity currentDBMessage : currentMessages) {
                    // Geofence messages that have already appeared are kept even if the batch no
                    // longer lists them.
                    if (currentDBMessage.isGeofenceEnabled() && currentDBMessage.isGeofenceMessageAppeared()) {
                        continue;
                    }

                    boolean needRemove = true;
                    for (BZMessageEntity receivedMessage : messages) {
                        // Ids are compared here without regard to case, unlike the exact match in
                        // getMessageById.
                        if (currentDBMessage.getId().equalsIgnoreCase(receivedMessage.getId())) {
                            needRemove = false;
                            break;
                        }
                    }
                    if (needRemove) {
                        BZMessageDatabase.getInstance().deleteMessage(currentDBMessage);
                    }
                }
                currentMessages = BZMessageDatabase.getInstance().getMessages(geofence, false);
                return currentMessages;
            } else {
                if (geofence) {
                    // The non-geofence branch calls deleteMessageAll(), which clears the whole
                    // table, geofence rows included.
                    BZMessageDatabase.getInstance().deleteMessageAll(true);
                } else {
                    BZMessageDatabase.getInstance().deleteMessageAll();
                }
                return null;
            }
        }
    }
}
