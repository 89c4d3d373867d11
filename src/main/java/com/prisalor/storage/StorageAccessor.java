/*
 * Owns the one static DbHelper, which is handed to BZMessageDatabase on the first init together
 * with the shared lock. init must run before any database access. BZMessageDatabase creates the
 * schema, upgrades it step by step, or drops and rebuilds it through the SQLiteOpenHelper
 * callbacks.
 */
package com.prisalor.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prisalor.common.database.CommonDatabase;
import com.prisalor.messages.BZMessageDatabase;

/**
 * The app's SQLite database, holding the tables of BZMessageDatabase.
 */
public class StorageAccessor {
    private static final String DB_NAME = "prisalor.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version the next
     * time the database is opened.
     */
    private static final int DB_VERSION = 22;
    /**
     * The same lock object is given to BZMessageDatabase, and open holds it while swapping
     * helpers.
     */
    private static final Object sLocker = new Object();
    private static DbHelper sHelper;

    /**
     * Opens the database of the given app context. BZMessageDatabase keeps its first helper for good,
     * so the one helper is pointed at the database of the current context.
     */
    public static void init(Context context) {
        if (sHelper == null) {
            sHelper = new DbHelper();
            // Registers the helper and lock once; the instance created here is the one that
            // database() later returns.
            BZMessageDatabase.getInstance(sHelper, sLocker);
        }
        sHelper.open(context);
    }

    public static class DbHelper {
        private SQLiteOpenHelper mOpenHelper;

        void open(Context context) {
            synchronized (sLocker) {
                if (mOpenHelper != null) {
                    mOpenHelper.close();
                }
                // No file is opened here; the callbacks run on the first getReadableDatabase or
                // getWritableDatabase call.
                mOpenHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        database().createDatabase(db);
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        // Upgrades one version at a time: going from 20 to 22 calls
                        // upgradeDatabase with 20 and then 21.
                        for (int version = oldVersion; version < newVersion; version++) {
                            if (!database().upgradeDatabase(db, version)) {
                                // If any step reports failure, the schema is dropped and rebuilt
                                // from scratch, losing the stored rows.
                                onDowngrade(db, oldVersion, newVersion);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        // Dropping comes before creating, so the rebuilt tables start empty.
                        database().dropDatabase(db);
                        database().createDatabase(db);
                    }
                };
            }
        }

        public SQLiteDatabase getReadableDatabase() {
            // Requires open to have run first, because mOpenHelper is null until then.
            return mOpenHelper.getReadableDatabase();
        }

        public SQLiteDatabase getWritableDatabase() {
            return mOpenHelper.getWritableDatabase();
        }

        /**
         * Returns the BZMessageDatabase instance that init registered.
         */
        private static CommonDatabase database() {
            return BZMessageDatabase.getInstance();
        }
    }
}
