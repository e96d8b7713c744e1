/*
 * Holds one process-wide SQLite helper for the STAT table of stored events, kept in the app's
 * cache directory. create must run before getInstance, which returns null until then; StatsStore
 * depends on that instance. Upgrading from any schema version below 4 drops and rebuilds the
 * table, discarding its rows.
 */
package co.mellevel.lib.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

class StatsDatabase extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "STAT";
    private static StatsDatabase instance;
    private static boolean enabled;

    static synchronized StatsDatabase create(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an Activity.
            instance = new StatsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static StatsDatabase getInstance() {
        return instance;
    }

    private StatsDatabase(Context context) {
        // The path is built under getCacheDir, so the database file sits in the app's cache
        // directory.
        super(context, context.getCacheDir() + File.separator + "QYMini20170624-db.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE '" + TABLE_NAME + "'"
                + " ('_id' INTEGER PRIMARY KEY "
                + ",'event_id' TEXT "
                + ",'event_value' TEXT "
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
