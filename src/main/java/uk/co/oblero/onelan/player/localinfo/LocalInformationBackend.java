package uk.co.oblero.onelan.player.localinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import uk.co.oblero.onelan.player.model.CaseInsensitiveList;
import uk.co.oblero.onelan.player.model.CodedResult;
import uk.co.oblero.onelan.player.model.ErrorMessages;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class LocalInformationBackend
{
	//LOGGING TAG.
	private static final String TAG = "PlayerLocalInformationBackend";

	private final PlayerLogger logger;

	private SQLiteDatabase database;
	

	private final ErrorMessages errors = ErrorMessages.createDefault();


	/**
	 * LocalInformationDatabase.initialize() must have run first. Otherwise getInstance() returns
	 * null and this throws.
	 */
	public LocalInformationBackend()
	{
		logger = PlayerLogger.getInstance();
		LocalInformationDatabase h = LocalInformationDatabase.getInstance();
		database = h.getWritableDatabase();
	}

	
	//SECTION: INTERFACE METHODS.
	
	/**
	 * Gets (retrieves) from the database all the entries.
	 * @return a non-null Multimap with the entries found.
	 */
	public Multimap<String, String> getAllEntries()
	{
		Multimap<String, String> map = HashMultimap.create();
		Cursor cursor = null;
		
		try
		{
			cursor = database.query("player_local_information", null, null, null, null, null, null);
			cursor.moveToFirst();
	
			while (!cursor.isAfterLast())
			{
				// With all columns selected, putRow relies on the table order: key first, then
				// value.
				this.putRow(cursor, map);
				cursor.moveToNext();
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * Gets (retrieves) from the database all the values for a given key of an entry
	 * NOTE: key lookup is done WITHOUT case sensitivity.
	 * @param key
	 * @return a result holding the list of values found, or an error result.
	 */
	public CodedResult<CaseInsensitiveList> getValues(String key)
	{
		CodedResult<CaseInsensitiveList> result = null;

		// Null or blank keys give error 4, and an unknown key gives error 1. Matching uses SQLite
		// upper(), which by default folds ASCII letters only.
		if (Strings.isNullOrEmpty(key))
		{
			result = errors.get(4);
		}
		else if (Strings.isNullOrEmpty(key.trim()))
		{
			result = errors.get(4);
		}
		else if (!this.hasKey(key))
		{
			result = errors.get(1);
		}
		else
		{
			CaseInsensitiveList list = new CaseInsensitiveList();
			Cursor cursor = null;


			try {
				cursor = database.query("player_local_information", new String[]{"value"}, "upper(key) = ?", new String[]{key.toUpperCase()}, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					list.add(cursor.getString(0));
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			result = CodedResult.of(list);
		}

		return result;
	}

	/**
	 * Verify if there is a key in the database, NOTE: key lookup is done WITHOUT case sensitivity.
	 */
	private boolean hasKey(String key)
	{
		// Null or blank keys return false without querying.
		boolean result = false;
		
		if(!Strings.isNullOrEmpty(key))
		{
			if (!Strings.isNullOrEmpty(key.trim()))
			{
				Cursor cursor = null;
	
				try
				{
					cursor = database.query("player_local_information", null, "upper(key) = ?", new String[] { key.toUpperCase() }, null, null, null);
					cursor.moveToFirst();
	
					result = !cursor.isAfterLast();
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Verify if there is a key-value pair in the database, NOTE: key-value lookup is done WITHOUT case sensitivity.
	 */
	private boolean hasKeyValue(String key, String value)
	{
		boolean result = false;
		
		if(!Strings.isNullOrEmpty(key) && !Strings.isNullOrEmpty(value))
		{
			if (!Strings.isNullOrEmpty(key.trim()) && !Strings.isNullOrEmpty(value.trim()))
			{
				Cursor cursor = null;
	
				try
				{
					cursor = database.query("player_local_information", null, "upper(key) = ? AND upper(value) = ?", new String[] { key.toUpperCase(), value.toUpperCase() }, null, null, null);
					cursor.moveToFirst();
					result = !cursor.isAfterLast();
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
				}
			}
		}

		return result;
	}
	

	/**
	 * All values are written in one transaction. On the first failing value, that error is
	 * returned. endTransaction then runs without setTransactionSuccessful, which rolls back values
	 * already inserted. No values at all gives success with nothing written.
	 */
	public Result<Void> addValues(String key, String... values)
	{
		Result<Void> result = null;
		
		if (Strings.isNullOrEmpty(key))
		{
			result = errors.get(4);
		}
		else if (Strings.isNullOrEmpty(key.trim()))
		{
			result = errors.get(4);
		}
		else
		{
			//TRANSACTION.
			database.beginTransaction();

			try
			{
				for (String value: values)
				{
					result = this.addValue(key, value);
					
					if(!result.isSuccess())
					{
						return result;
					}
				}

				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}

			result = new CodedResult<Void>();
		}

		return result;
	}
	
	/**
	 * Add a new entry in the local database for the given key, if the key does not exist it will be added, if the value does not exist
	 * it will be added, if the key and value context exist an error result will be returned. Adding is done with no case sensitivity.
	 * NOTE: for adding multiple values use addValues.
	 * @param key
	 * @param value
	 * @return a result
	 */
	public Result<Void> addValue(String key, String value)
	{
		Result<Void> result = null;
		

		if (Strings.isNullOrEmpty(key) || Strings.isNullOrEmpty(value))
		{
			result = errors.get(4);
		}
		else if (Strings.isNullOrEmpty(key.trim()) || Strings.isNullOrEmpty(value.trim()))
		{
			result = errors.get(4);
		}
		else if (this.hasKeyValue(key, value))
		{
			result = errors.get(2);
		}
		else
		{
			Cursor cursor = null;
			
			try
			{
				//ensure the same key case is used...
				cursor = database.query("player_local_information", new String[] { "key" }, "upper(key) = ?", new String[] { key.toUpperCase() }, null, null, null);
				cursor.moveToFirst();

				if(!cursor.isAfterLast())
				{
					key = cursor.getString(0);
				}
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
	
			ContentValues content = new ContentValues();
			content.put("key", key);
			content.put("value", value);
	
			long id = database.insert("player_local_information", null, content);
			logger.logDebug(TAG, "addNewKeyValue - new row ID value: " + id);
	
			// SQLiteDatabase.insert returns -1 on failure, which maps to error -1.
			if (id >= 0)
			{
				result = new CodedResult<Void>();
			}
			else
			{
				result = errors.get(-1);
			}
		}

		return result;
	}
	
	/**
	 * Fails with error 2 if newValue is already stored under the key ignoring case. This includes
	 * newValue equal to oldValue apart from case.
	 */
	public Result<Void> updateValue(String key, String oldValue, String newValue)
	{
		Result<Void> result = null;

		if (Strings.isNullOrEmpty(key) || Strings.isNullOrEmpty(oldValue) || Strings.isNullOrEmpty(newValue))
		{
			result = errors.get(4);
		}
		else if (Strings.isNullOrEmpty(key.trim()) || Strings.isNullOrEmpty(oldValue.trim()) || Strings.isNullOrEmpty(newValue.trim()))
		{
			result = errors.get(4);
		}
		else if (this.hasKeyValue(key, newValue))
		{
			result = errors.get(2);
		}
		else
		{
			ContentValues content = new ContentValues();
			// The key is written as given, so the stored spelling of this row can change to the
			// caller's.
			content.put("key", key);
			content.put("value", newValue);

			int updatedRows = database.update("player_local_information", content, "upper(key) = ? AND upper(value) = ?", new String [] { key.toUpperCase(), oldValue.toUpperCase() });
			logger.logDebug(TAG, "modifyValue - # of rows updated: " + updatedRows);

			// Zero matched rows, meaning oldValue is absent, give error -1.
			if(updatedRows == 1)
			{
				result = new CodedResult<Void>();
			}
			else
			{
				result = errors.get(-1);
			}
		}

		return result;
	}

	/**
	 * Deletes a single entry given the key-value context.
	 */
	public Result<Void> removeKeyValue(String key, String value)
	{
		Result<Void> result = null;

		if (Strings.isNullOrEmpty(key) || Strings.isNullOrEmpty(value))
		{
			result = errors.get(4);
		}
		else if (Strings.isNullOrEmpty(key.trim()) || Strings.isNullOrEmpty(value.trim()))
		{
			result = errors.get(4);
		}
		else if(!this.hasKeyValue(key, value))
		{
			result = errors.get(3);
		}
		else
		{
			int rowsAffected = database.delete("player_local_information", "upper(key) = ? AND upper(value) = ?", new String[] { key.toUpperCase(), value.toUpperCase() });

			logger.logDebug(TAG, "deleteKeyValuePair - # of rows affected: " + rowsAffected);

			if(rowsAffected == 1)
			{
				result = new CodedResult<Void>();
			}
			else
			{
				result = errors.get(-1);
			}
		}

		return result;
	}

	/**
	 * Null or blank keys give error 5 here, not error 4 as in the other methods. Every value of
	 * the key is deleted, whatever its stored case.
	 */
	public Result<Void> removeKey(String key)
	{
		Result<Void> result = null;

		if (Strings.isNullOrEmpty(key))
		{
			result = errors.get(5);
		}
		else if (Strings.isNullOrEmpty(key.trim()))
		{
			result = errors.get(5);
		}
		else if (!this.hasKey(key))
		{
			result = errors.get(1);
		}
		else
		{
			int rowsAffected = database.delete("player_local_information", "upper(key) = ? ", new String[] { key.toUpperCase() });
			logger.logDebug(TAG, "deleteKey - # of rows affected: " + rowsAffected);

			if (rowsAffected > 0)
			{
				result = new CodedResult<Void>();
			}
			else
			{
				result = errors.get(-1);
			}
		}

		return result;
	}
	
	
	//SECTION: HELPER METHODS.
	private void putRow(Cursor cursor, Multimap<String, String> map)
	{
		map.put(cursor.getString(0), cursor.getString(1));
	}
}
