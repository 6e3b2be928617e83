/*
 * Opens and maintains the player's SQLite database through SQLiteOpenHelper, using a process-wide
 * instance that initialize must create before getInstance returns anything but null. onCreate
 * builds the application_group and media_group tables with their unique indexes and seeds the id
 * sequence. onUpgrade replays schema steps from the stored version up to version 4. onConfigure
 * turns on foreign keys each time a connection opens, which the media_group cascade relies on.
 */
package uk.co.oblero.onelan.player.model.application;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "DB";

    /**
     * This seed is written to sqlite_sequence, so the first application group created after
     * seeding gets id 1001.
     */
    public static final int START_SEQUENCE = 1000;

    private PlayerLogger logger = PlayerLogger.getInstance();

    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "onelan_player.db", null, 4);
    }


    public static void initialize(Context context) {
        instance = new DatabaseHelper(context);
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.logDebug(TAG, "Trying to create table");
        // The column order here fixes the positions that ApplicationGroupBackend reads, from 0 for
        // id through 4 for description.
        db.execSQL("create table application_group (id integer primary key autoincrement, "
                + "group_name text not null, "
                + "company_name text not null,"
                + "version text, "
                + "description text );");
        db.execSQL("CREATE UNIQUE INDEX names ON application_group (group_name, company_name);");
        db.execSQL("create table media_group (app_id integer references application_group (id) on delete cascade, "
                + "key text not null, "
                + "value text not null, "
                + "password integer not null default 0);");
        db.execSQL("CREATE UNIQUE INDEX media_group_key ON media_group (app_id, key);");
        insertSequenceSeed(db);
    }

    /**
     * sqlite_sequence holds the last AUTOINCREMENT value for each table. If inserting the row
     * fails, the existing application_group entry is updated to the seed instead.
     */
    private void insertSequenceSeed(SQLiteDatabase db) {
        logger.logDebug(TAG, "Setting sqlite_sequence");
        ContentValues insert = new ContentValues();
        insert.put("name", "application_group");
        insert.put("seq", START_SEQUENCE);
        long row = db.insert("sqlite_sequence", null, insert);
        if (row < 0) {
            int rowCount = db.update("sqlite_sequence", insert, "name = ?", new String[]{"application_group"});
            logger.logDebug(TAG, "Updated rows: " + rowCount);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps up one version at a time. Case 1 has no break and falls into case 2, so both steps
        // drop and recreate application_group and lose its rows; the sequence is seeded only on
        // the step from 2. Upgrading from 1 to 4: step 1 recreates the table, step 2 recreates it
        // and seeds the sequence, step 3 adds the password column.
        int nextVersion = oldVersion;
        while (nextVersion < newVersion) {

            switch (nextVersion) {
                case 1:
                    // Drop primary key and reinsert with auto increment
                case 2:
                    logger.logDebug(TAG, "Recreating table.");
                    db.execSQL("drop table application_group");
                    db.execSQL("create table application_group (id integer primary key autoincrement, "
                            + "group_name text not null, "
                            + "company_name text not null,"
                            + "version text, "
                            + "description text );");
                    db.execSQL("CREATE UNIQUE INDEX names ON application_group (group_name, company_name);");
                    if (nextVersion == 2) {
                        insertSequenceSeed(db);
                    }
                    break;
                case 3:
                    logger.logDebug(TAG, "Adding extra password field.");
                    db.execSQL("alter table media_group add column password integer not null default 0");
                    break;
            }

            nextVersion++;
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        logger.logDebug(TAG, "Setting foreign key constraints to true");
        // Runs on every open, before onCreate or onUpgrade, so the ON DELETE CASCADE from
        // media_group takes effect.
        db.setForeignKeyConstraintsEnabled(true);

    }
}
