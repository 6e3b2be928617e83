/*
 * Persists application groups and their key/value media groups in the shared SQLite database from
 * DatabaseHelper, and reports each outcome as a CodedResult with a numeric code and message
 * instead of throwing. Most per-group operations first call findApplicationGroupCursor to confirm
 * that exactly one group row exists, close that cursor, and then read or write the row or its
 * media_group rows. Rows become ApplicationGroup and MediaGroup objects through fixed column
 * positions that match the tables DatabaseHelper creates. Codes used: 1 not found, 2 several
 * matches, 3 and 7 insert failed, 4 and 9 duplicate, 5 and 6 media rows matched none or several, 8
 * missing media key.
 */
package uk.co.oblero.onelan.player.model.application;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import uk.co.oblero.onelan.player.model.CodedResult;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/** Stores application groups and their media groups using SQLite. */
public class ApplicationGroupBackend {

    private static final String TAG = "ApplicationAPIBackend";

    public static final String FOUND_MULTIPLE_APPLICATION = "Found too many Application Groups";
    public static final String CANNOT_FIND_APPLICATION = "Could not find Application Group";

    private final PlayerLogger logger = PlayerLogger.getInstance();

    /**
     * This is obtained when the object is constructed, so DatabaseHelper.initialize must have run
     * first; otherwise getInstance returns null and construction throws a NullPointerException.
     */
    private SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

    /**
     * Looks the name pair up first and returns code 4 if it already exists. On a successful insert
     * it re-reads the row by name, so the returned group carries the id that SQLite assigned.
     */
    public CodedResult<ApplicationGroup> createApplicationGroup(String companyName, String groupName) {
        // Duplicated key check
        CodedResult<ApplicationGroup> result = findApplicationGroupByName(companyName, groupName);
        if (result.isSuccess()) {
            String message = "Could not create an application record as one already exists with the group name '" + groupName + "' and company name '" + companyName + "'";
            return new CodedResult<ApplicationGroup>(4, message);
        }

        ContentValues insert = new ContentValues();
        insert.put("group_name", groupName);
        insert.put("company_name", companyName);


        // insert returns -1 on error, for example a violation of the unique names index, and that
        // case maps to code 3.
        long row = database.insert("application_group", null, insert);
        logger.logDebug(TAG, "Created application group row id: " + row);
        if (row >= 0) {
            return findApplicationGroupByName(companyName, groupName);
        } else {
            String message = "Could not create an application record. See logs for further information";
            return new CodedResult<ApplicationGroup>(3, message);
        }
    }

    /**
     * Column 3 is version in the application_group layout (id, group_name, company_name, version,
     * description). The cursor from findApplicationGroupCursor is already on its only row, and it
     * must be closed here.
     */
    public CodedResult<String> getVersion(int identity) {
        CodedResult<Cursor> result = findApplicationGroupCursor(identity);
        if (result.isSuccess()) {
            Cursor cursor = result.getObject();
            cursor.moveToFirst();
            String version = cursor.getString(3);
            cursor.close();
            return new CodedResult<String>(true, 0, "", version);
        } else {
            return new CodedResult<String>(result.getErrorCode(), result.getMessage());
        }

    }

    /**
     * The lookup only proves that the id exists, so its cursor is closed straight away before the
     * update. Lookup failures pass their code and message through unchanged.
     */
    public CodedResult<Void> setVersion(int identity, String version) {
        CodedResult<Cursor> result = findApplicationGroupCursor(identity);
        if (result.isSuccess()) {
            result.getObject().close();
            ContentValues insert = new ContentValues();
            insert.put("version", version);
            // update returns the number of rows changed. id is the primary key, yet a count above
            // one is still mapped to code 2.
            int row = database.update("application_group", insert, "id = ?", new String[]{String.valueOf(identity)});
            if (row == 1) {
                return new CodedResult<Void>();
            } else if (row < 1) {
                String message = "Failure to set version as application group via identity " + identity + " does not exist";
                return new CodedResult<Void>(1, message);
            } else {
                String message = "Failure to set version, as multiple entries of application group were set.";
                return new CodedResult<Void>(2, message);
            }
        } else {
            return new CodedResult<Void>(result.getErrorCode(), result.getMessage());
        }
    }

    /**
     * Reads column 4, description. Unlike getVersion, any lookup failure becomes code 1 with a
     * message of its own.
     */
    public CodedResult<String> getDescription(int identity) {
        Result result = findApplicationGroupCursor(identity);
        if (result.isSuccess()) {
            Cursor cursor = (Cursor) result.getObject();
            cursor.moveToFirst();
            String description = cursor.getString(4);
            cursor.close();
            return new CodedResult<String>(true, 0, "", description);
        } else {
            String message = "Could not get version as application group via identity '" + identity + "' does not exist";
            return new CodedResult<String>(1, message);
        }
    }

    public CodedResult<Void> setDescription(int identity, String description) {
        CodedResult<Cursor> result = findApplicationGroupCursor(identity);
        if (result.isSuccess()) {
            result.getObject().close();
            ContentValues insert = new ContentValues();
            insert.put("description", description);
            int row = database.update("application_group", insert, "id = ?", new String[]{String.valueOf(identity)});
            logger.logDebug(TAG, "Updated descriptions for application group (" + identity + "): " + row);
            if (row == 1) {
                return new CodedResult<Void>();
            } else if (row < 1) {
                String message = "Failure to set version as application group via identity " + identity + " does not exist";
                return new CodedResult<Void>(1, message);
            } else {
                String message = "Failure to set version, as multiple entries of application group were set.";
                return new CodedResult<Void>(2, message);
            }
        } else {
            return new CodedResult<Void>(result.getErrorCode(), result.getMessage());
        }
    }

    /**
     * Deletes inside a transaction. media_group rows that reference the id are removed by their ON
     * DELETE CASCADE foreign key, which takes effect because DatabaseHelper.onConfigure enables
     * foreign keys. Zero rows gives code 1 and more than one gives code 2.
     */
    public CodedResult<Void> deleteApplicationGroup(int identity) {
        int row;
        database.beginTransaction();
        try {
            row = database.delete("application_group", "id = ?", new String[]{String.valueOf(identity)});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        logger.logDebug(TAG, "Deleted application group records for application group (" + identity + "): " + row);
        if (row == 1) {
            return new CodedResult<Void>();
        } else if (row < 1) {
            String message = "Failure to delete application group as application group via identity " + identity + " does not exist";
            return new CodedResult<Void>(1, message);
        } else {
            String message = "Failure to delete application group, as multiple entries of application group were deleted. This should not happen.";
            return new CodedResult<Void>(2, message);
        }
    }

    /**
     * The arguments follow the order of the where clause, group name first and then company name.
     * The row is converted only when exactly one matches, so the cursor is on a valid row. The
     * cursor is closed before returning in every case.
     */
    public CodedResult<ApplicationGroup> findApplicationGroupByName(String companyName, String groupName) {

        Cursor cursor = queryApplicationGroups("group_name = ? AND company_name = ?", new String[]{groupName, companyName});

        cursor.moveToFirst();

        int count = cursor.getCount();
        ApplicationGroup group = count == 1 ? toApplicationGroup(cursor) : null;
        cursor.close();
        if (count == 1) {
            return new CodedResult<ApplicationGroup>(true, 0, "", group);
        } else if (count < 1) {
            return new CodedResult<ApplicationGroup>(1, CANNOT_FIND_APPLICATION);
        } else {
            return new CodedResult<ApplicationGroup>(2, FOUND_MULTIPLE_APPLICATION);
        }
    }

    /**
     * Same pattern as the name lookup, keyed on the primary key id.
     */
    public CodedResult<ApplicationGroup> findApplicationGroupById(int identity) {

        Cursor cursor = queryApplicationGroups("id = ? ", new String[]{String.valueOf(identity)});

        cursor.moveToFirst();

        int count = cursor.getCount();
        ApplicationGroup group = count == 1 ? toApplicationGroup(cursor) : null;
        cursor.close();
        if (count == 1) {
            return new CodedResult<ApplicationGroup>(true, 0, "", group);
        } else if (count < 1) {
            return new CodedResult<ApplicationGroup>(1, CANNOT_FIND_APPLICATION);
        } else {
            return new CodedResult<ApplicationGroup>(2, FOUND_MULTIPLE_APPLICATION);
        }

    }

    /**
     * On success the returned cursor is left open and already positioned on its single row, so the
     * caller owns it and must close it. On zero or several rows the cursor is closed here and code
     * 1 or 2 is returned.
     */
    private CodedResult<Cursor> findApplicationGroupCursor(int identity) {

        Cursor cursor = queryApplicationGroups("id = ?", new String[]{String.valueOf(identity)});

        int count = cursor.getCount();
        if (count == 1) {
            return new CodedResult<Cursor>(true, 0, "", cursor);
        } else if (count < 1) {
            cursor.close();
            return new CodedResult<Cursor>(1, CANNOT_FIND_APPLICATION);
        } else {
            cursor.close();
            return new CodedResult<Cursor>(2, FOUND_MULTIPLE_APPLICATION);
        }
    }

    /**
     * A null where clause with null args selects every row. The cursor is moved to its first row
     * before it is returned; on an empty result isAfterLast reports true.
     */
    private Cursor queryApplicationGroups(String where, String[] args) {
        Cursor cursor = database.query("application_group", null, where, args, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Walks from the first row until isAfterLast, so an empty table gives an empty list rather
     * than an error.
     */
    public List<ApplicationGroup> listApplicationGroups() {

        Cursor cursor = queryApplicationGroups(null, null);

        List<ApplicationGroup> list = new ArrayList<ApplicationGroup>();
        while (!cursor.isAfterLast()) {
            ApplicationGroup group = toApplicationGroup(cursor);
            list.add(group);
            cursor.moveToNext();
        }

        cursor.close();
        return list;

    }

    /**
     * The duplicate check goes through getMediaGroup, so a key that is already taken gives code 9.
     * Any other failure from that call, including an unknown application id, falls through to the
     * insert. With foreign keys enabled, an app_id that has no matching group makes insert return
     * -1, which gives code 7.
     */
    public CodedResult<Void> createMediaGroup(int identity, String key, String value, boolean sensitiveData) {
        ContentValues insert = new ContentValues();
        insert.put("app_id", identity);
        insert.put("key", key);
        insert.put("value", value);
        insert.put("password", sensitiveData ? 1 : 0);

        CodedResult<MediaGroup> result = getMediaGroup(identity, key);
        if (result.isSuccess()) {
            String message = "Could not create a media record as media group key already exists.";
            return new CodedResult<Void>(9, message);
        } else {
            long row = database.insert("media_group", null, insert);
            logger.logDebug(TAG, "Created media group records: " + row);
            if (row >= 0) {
                return new CodedResult<Void>();
            } else {
                String message = "Could not create a media record. See logs for further information.";
                return new CodedResult<Void>(7, message);
            }
        }
    }

    /**
     * Updates by (app_id, key) without checking the application first. A missing group and a
     * missing key both change zero rows and give code 5; several rows give code 6.
     */
    public CodedResult<Void> updateMediaGroupValue(int identity, String key, String newValue) {
        ContentValues update = new ContentValues();
        update.put("value", newValue);

        int row = database.update("media_group", update, "app_id = ? AND key = ?", new String[]{String.valueOf(identity), key});
        logger.logDebug(TAG, "Updated media group records: " + row);
        if (row == 1) {
            return new CodedResult<Void>();
        } else if (row > 1) {
            String message = "Modified multiple application groups. This should never happen.";
            return new CodedResult<Void>(6, message);
        } else {
            String message = "Could not modify the media record as the media group does not exist.";
            return new CodedResult<Void>(5, message);
        }

    }

    /**
     * Uses the same row selection and result codes as updateMediaGroupValue but changes only the
     * password flag, stored as 1 for true and 0 for false.
     */
    public CodedResult<Void> updateMediaGroupPassword(int identity, String key, boolean newSensitiveData) {
        ContentValues update = new ContentValues();
        update.put("password", newSensitiveData ? 1 : 0);
        int row = database.update("media_group", update, "app_id = ? AND key = ?", new String[]{String.valueOf(identity), key});
        logger.logDebug(TAG, "Updated media group records: " + row);
        if (row == 1) {
            return new CodedResult<Void>();
        } else if (row > 1) {
            String message = "Modified multiple application groups. This should never happen.";
            return new CodedResult<Void>(6, message);
        } else {
            String message = "Could not modify the media record as the media group does not exist.";
            return new CodedResult<Void>(5, message);
        }

    }

    /**
     * Deletes one (app_id, key) row inside a transaction. One row is success, several give code 6,
     * and none gives code 5.
     */
    public CodedResult<Void> deleteMediaGroup(int identity, String key) {

        int row;
        database.beginTransaction();
        try {
            row = database.delete("media_group", "app_id = ? AND key = ?", new String[]{String.valueOf(identity), key});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        logger.logDebug(TAG, "Deleted media group records for application group (" + identity + ") and key [" + key + "]: " + row);
        if (row == 1) {
            return new CodedResult<Void>();
        } else if (row > 1) {
            String message = "Deleted multiple application groups. This should never happen.";
            return new CodedResult<Void>(6, message);
        } else {
            String message = "Could not delete a media record as it doesn't seem to exist.";
            return new CodedResult<Void>(5, message);
        }
    }

    /**
     * Confirms that the application exists first and passes its code 1 or 2 through; a missing key
     * then yields code 8. Only the first matching row is read, and the unique index on (app_id,
     * key) allows no other.
     */
    public CodedResult<MediaGroup> getMediaGroup(int identity, String key) {
        CodedResult<Cursor> result = findApplicationGroupCursor(identity);
        if (result.isSuccess()) {
            logger.logDebug(TAG, "Got media Application ID: " + identity);
            result.getObject().close();

            Cursor cursor = database.query("media_group", null, "app_id = ? AND key = ?", new String[]{String.valueOf(identity), key}, null, null, null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                String message = "Specified Application does not have any groups";
                return new CodedResult<MediaGroup>(8, message);
            }

            MediaGroup mediaGroup = toMediaGroup(cursor);
            cursor.close();
            logger.logDebug(TAG, "Returning media group for key: " + key);
            return new CodedResult<MediaGroup>(true, 0, "", mediaGroup);
        } else {
            logger.logDebug(TAG, "Can't find Application ID: " + identity);
            return new CodedResult<MediaGroup>(result.getErrorCode(), result.getMessage());
        }
    }

    /**
     * Requires the application to exist, then returns all of its media groups in query order. The
     * list may be empty.
     */
    public CodedResult<List<MediaGroup>> listMediaGroups(int identity) {
        CodedResult<Cursor> result = findApplicationGroupCursor(identity);
        if (result.isSuccess()) {
            result.getObject().close();
            Cursor cursor = database.query("media_group", null, "app_id = ?", new String[]{String.valueOf(identity)}, null, null, null);
            cursor.moveToFirst();

            List<MediaGroup> list = new ArrayList<MediaGroup>();
            while (!cursor.isAfterLast()) {
                MediaGroup group = toMediaGroup(cursor);
                list.add(group);
                cursor.moveToNext();
            }

            cursor.close();
            return new CodedResult<List<MediaGroup>>(true, 0, "", list);
        } else {
            return new CodedResult<List<MediaGroup>>(result.getErrorCode(), result.getMessage());
        }
    }

    /**
     * Positions 0 to 2 are id, group_name and company_name. version and description are not read
     * here; getVersion and getDescription read them separately.
     */
    private ApplicationGroup toApplicationGroup(Cursor cursor) {
        return new ApplicationGroup(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    }

    /**
     * Skips column 0, app_id. Reads key, value and the password integer, and treats any value
     * above 0 as sensitive.
     */
    private MediaGroup toMediaGroup(Cursor cursor) {
        return new MediaGroup(cursor.getString(1), cursor.getString(2), cursor.getInt(3) > 0);
    }

}
