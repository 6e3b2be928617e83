/*
 * Opens and creates the upgrade.db SQLite file that UpgradeDao reads and writes, through a shared
 * instance set by initialize.
 */
package uk.co.oblero.onelan.player.upgradedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpgradeDbHelper extends SQLiteOpenHelper {
	public static final int DB_VERSION = 1;
	private static final String DATABASE_NAME = "upgrade.db";
	public static final String UPGRADES_TABLE = "upgrade";

	private static UpgradeDbHelper instance;

	public UpgradeDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	/**
	 * Each call replaces the shared instance; getInstance returns null until this has run.
	 */
	public static void initialize(Context context) {
		instance = new UpgradeDbHelper(context);
	}

	public static UpgradeDbHelper getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String upgradedb = "create table " + UPGRADES_TABLE + " (version text not null, ts datetime not null)";
		String upgradeIndex = "CREATE UNIQUE INDEX pli_key ON "
				+ UPGRADES_TABLE + " (version, ts)";

		db.execSQL(upgradedb);
		db.execSQL(upgradeIndex);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
		/*
		 * Upgrades are not handled by the upgrade DB
		 */
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
	}

}
