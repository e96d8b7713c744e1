/*
 * Offers static insert, delete and load calls on the STAT table through the StatsDatabase
 * singleton. Each method is synchronized on the StatsStore class, so these calls never interleave
 * with each other. StatsDatabase.create must have run first; otherwise getInstance returns null
 * and each call throws a NullPointerException.
 */
package co.mellevel.lib.stats;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class StatsStore {
    private static final String TABLE_NAME = "STAT";

    private static ContentValues buildValues(String eventId, String eventValue) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("event_value", eventValue);
        return values;
    }

    static synchronized long insertEvent(String eventId, String eventValue) {
        SQLiteDatabase db = StatsDatabase.getInstance().getWritableDatabase();
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return db.insert(TABLE_NAME, null, buildValues(eventId, eventValue));
    }

    static synchronized void deleteEvent(PendingEvent event) {
        SQLiteDatabase db = StatsDatabase.getInstance().getWritableDatabase();
        // Matches only the row whose _id was read by loadEvents, so rows inserted later are kept.
        db.delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(event.id)});
    }

    static synchronized void deleteAll() {
        SQLiteDatabase db = StatsDatabase.getInstance().getWritableDatabase();
        // A null where clause removes every row.
        db.delete(TABLE_NAME, null, null);
    }

    static synchronized List<PendingEvent> loadEvents() {
        SQLiteDatabase db = StatsDatabase.getInstance().getReadableDatabase();
        List<PendingEvent> events = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, null
                , null, null, null, null
                , "_id ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        PendingEvent event = new PendingEvent();
                        // Column indexes are looked up again for each row.
                        event.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        event.eventId = cursor.getString(cursor.getColumnIndex("event_id"));
                        event.eventValue =  cursor.getString(cursor.getColumnIndex("event_value"));
                        events.add(event);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return events;
    }
}
