/*
 * Opens the SQLite file pli.db and creates its single key/value table on first use. initialize
 * creates the shared instance and getInstance returns it, giving null until initialize has run.
 * LocalInformationBackend's constructor reads it, so initialize must be called first.
 */
package uk.co.oblero.onelan.player.localinfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalInformationDatabase extends SQLiteOpenHelper
{
	//DATABASE INFO.
	private static final int database_version = 1;
	private static final String database_name = "pli.db";
	
	
	// Shared instance, set by initialize().
	private static LocalInformationDatabase instance;

	
	//CONSTRUCTOR.
	public LocalInformationDatabase(Context context)
	{
		super(context, database_name, null, database_version);
	}
	
	
	
	
	//SECTION: METHODS.
	public static void initialize(Context context)
	{
		instance = new LocalInformationDatabase(context);
	}
	
	
	public static LocalInformationDatabase getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table player_local_information (key text not null, value text not null);");
		// The unique index over the pair lets one key hold many values but rejects an exact
		// repeated pair at insert.
		db.execSQL("CREATE UNIQUE INDEX pli_key ON player_local_information (key, value);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	
	@Override
    public void onConfigure (SQLiteDatabase db)
	{
		super.onConfigure(db);
	}
}
