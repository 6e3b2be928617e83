/*
 * Records crashes with their time, stack trace and thread, and counts how many happened in the
 * last five minutes, using the crash database, which must be initialized before construction.
 */
package uk.co.oblero.onelan.player.model.crash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import org.joda.time.DateTime;


public class CrashRecords {

    private SQLiteDatabase database = CrashDatabase.getInstance().getWritableDatabase();

    public int countRecentCrashes() {
        return countCrashesSince(System.currentTimeMillis());
    }

    /**
     * Counts the rows whose time is at or after now minus five minutes. For now = 600000 ms the
     * cutoff is 300000, so a crash at 300000 counts and one at 299999 does not.
     */
    int countCrashesSince(long now) {

        Cursor c = null;
        try {
            long ago = new DateTime(now).minusMinutes(5).getMillis();

            c = database.query("crashinfo", new String[]{"time"}, "time >= ?", new String[]{String.valueOf(ago)}, null, null, null);
            c.moveToFirst();
            int count = c.getCount();
            return count;

        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    public boolean recordCrash(Thread thread, Throwable ex) {
        return recordCrashAt(System.currentTimeMillis(), thread, ex);
    }

    /**
     * Stores now in milliseconds. A null exception or a null thread leaves those columns null.
     */
    boolean recordCrashAt(long now, Thread thread, Throwable ex) {

        ContentValues values = new ContentValues();
        values.put("time", now);
        if (ex != null) {
            values.put("crash", Log.getStackTraceString(ex));
        }
        if (thread != null) {
            values.put("threadname", thread.getName());
            values.put("threadid", thread.getId());
        }

        // insert returns the new row id, or -1 on failure
        long row = database.insert("crashinfo", null, values);
        return (row != -1);
    }


}
