/*
 * Records applied upgrade version strings in the table created by UpgradeDbHelper and reports
 * whether one is already recorded. UpgradeDbHelper.initialize must run before an instance is
 * built, because the constructor opens the database through the helper's shared instance.
 */
package uk.co.oblero.onelan.player.upgradedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.oblero.onelan.player.model.CodedResult;
import uk.co.oblero.onelan.player.model.ErrorMessages;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class UpgradeDao {

	private static final String TAG = "UpgradeDaoBackend";

	private final PlayerLogger logger = PlayerLogger.getInstance();
	private SQLiteDatabase database;
	private final ErrorMessages resultFactory;

	public UpgradeDao() {
		database = UpgradeDbHelper.getInstance().getWritableDatabase();
		resultFactory = ErrorMessages.createDefault();
	}

	/**
	 * Blank or whitespace-only input returns false without a query; otherwise zero matching rows
	 * leave the cursor after the last row, giving false.
	 */
	public boolean hasVersion(String versionString) {
		boolean result = false;
		Cursor cursor = null;
		if (!Strings.isNullOrEmpty(versionString) && !Strings.isNullOrEmpty(versionString.trim())) {
			try {
				final String selection = "version = ?";
				final String[] args = { versionString };
				cursor = this.database.query(UpgradeDbHelper.UPGRADES_TABLE, null, selection, args, null, null, null);
				cursor.moveToFirst();
				result = !cursor.isAfterLast();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	public Result<Void> addVersion(String upgradeVersion) {
		CodedResult<Void> result;
		if (Strings.isNullOrEmpty(upgradeVersion)) {
			result = this.resultFactory.get(4);
		} else if (Strings.isNullOrEmpty(upgradeVersion.trim())) {
			result = this.resultFactory.get(4);
		} else if (this.hasVersion(upgradeVersion)) {
			result = CodedResult.empty();
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			ContentValues values = new ContentValues();
			values.put("version", upgradeVersion);
			values.put("ts", format.format(date));

			long newId = database.insert(UpgradeDbHelper.UPGRADES_TABLE, null, values);
			this.logger.logDebug(UpgradeDao.TAG, "addVersion - new row ID value: " + newId);
			// insert returns -1 when the row is not written, which maps to the factory's code -1;
			// any row ID of 0 or more counts as success.
			result = (newId >= 0) ? CodedResult.empty() : this.resultFactory.get(-1);
		}
		return result;
	}

}
