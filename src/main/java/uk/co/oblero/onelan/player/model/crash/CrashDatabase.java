/*
 * Holds a process-wide helper for the crash.db SQLite file, which initialize must create before
 * getInstance is used. It has a single crashinfo table for crash time, stack trace and thread
 * details. At schema version 1 there is nothing to upgrade.
 */
package uk.co.oblero.onelan.player.model.crash;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CrashDatabase extends SQLiteOpenHelper {

    private static CrashDatabase instance;

    public CrashDatabase(Context context) {
        super(context, "crash.db", null, 1);
    }

    public static void initialize(Context context) {
        instance = new CrashDatabase(context);
    }

    public static CrashDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table crashinfo (time int non null, crash text, threadname text, threadid int);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
