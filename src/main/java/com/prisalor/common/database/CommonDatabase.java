package com.prisalor.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisalor.storage.StorageAccessor;

/**
 * A set of tables kept in the app's database; StorageAccessor creates and upgrades them.
 */
public abstract class CommonDatabase {
    protected final StorageAccessor.DbHelper mHelper;
    protected final Object mLocker;

    protected CommonDatabase(StorageAccessor.DbHelper helper, Object locker) {
        mHelper = helper;
        mLocker = locker;
    }

    public abstract void createDatabase(SQLiteDatabase db);

    public abstract void dropDatabase(SQLiteDatabase db);

    /**
     * Brings the tables from oldVersion to the next version; false when they must be made anew.
     */
    public abstract boolean upgradeDatabase(SQLiteDatabase db, int oldVersion);

    protected boolean getBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) && cursor.getInt(index) == 1;
    }
}
