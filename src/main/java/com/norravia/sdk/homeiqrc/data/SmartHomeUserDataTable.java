/*
 * Stores SmartHomeUserData records in a SQLite table whose rows point at smartHomeData rows,
 * through a HomeIQSDKDbHelper owned by each instance. The package-level static onCreate and
 * onUpgrade hooks build the schema. Callers construct the table, call open() to get the writable
 * database, use the insert, query and delete methods, then call close(). Lookups by UUID, by smart
 * home and for the latest row skip rows flagged isDeleted = 1, while lookup by id and the hard
 * deletes ignore that flag. Each public data method logs any exception through Common and returns
 * null, a list, or false instead of throwing.
 */
package com.norravia.sdk.homeiqrc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.norravia.sdk.homeiqrc.classes.SmartHomeUserData;
import com.norravia.sdk.homeiqrc.utils.Common;
import com.norravia.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SmartHomeUserDataTable {
	private static final String TABLE_NAME = "smartHomeUserData";
	private static final String TAG = "SmartHomeUserDataTable";

	private static final String COLUMN_ID = "id";
	private static final String COLUMN_SMART_HOME_DATA_ID = "smartHomeDataId";
	private static final String COLUMN_SUBDOMAIN = "subdomain";
	private static final String COLUMN_UUID = "uuid";
	private static final String COLUMN_DELETED = "deleted";
	private static final String COLUMN_IS_DELETED = "isDeleted";
	private static final String COLUMN_DATA = "data";
	private static final String COLUMN_ENCRYPTED_USER_PRIVATE_KEY = "encryptedUserPrivateKey";
	private static final String COLUMN_CREATED_DATE = "createdDate";
	private static final String COLUMN_UPDATED_DATE = "updatedDate";

	/**
	 * Stays null until open() runs. Until then each data method hits a NullPointerException,
	 * catches it and returns null, an empty list or false.
	 */
	private SQLiteDatabase mDatabase;
	private final HomeIQSDKDbHelper mDatabaseHelper;

	static void onCreate(SQLiteDatabase database) {
		try {
			// "if not exists" makes this idempotent, so onUpgrade can call it again safely. The
			// two indexes below serve the smartHomeDataId and uuid filters used by the queries.
			database.execSQL("create table if not exists " + TABLE_NAME + " ("
					+ COLUMN_ID + " integer primary key, "
					+ COLUMN_SMART_HOME_DATA_ID + " integer, "
					+ COLUMN_SUBDOMAIN + " text, "
					+ COLUMN_UUID + " text, "
					+ COLUMN_DELETED + " text, "
					+ COLUMN_IS_DELETED + " integer default 0, "
					+ COLUMN_DATA + " text, "
					+ COLUMN_ENCRYPTED_USER_PRIVATE_KEY + " text, "
					+ COLUMN_CREATED_DATE + " text, "
					+ COLUMN_UPDATED_DATE + " text, "
					+ "FOREIGN KEY(" + COLUMN_SMART_HOME_DATA_ID + ") REFERENCES smartHomeData(id)"
					+ ")");

			database.execSQL("CREATE INDEX IF NOT EXISTS idx_smart_home_user_data_smart_home_id ON " + TABLE_NAME + "(" + COLUMN_SMART_HOME_DATA_ID + ")");
			database.execSQL("CREATE INDEX IF NOT EXISTS idx_smart_home_user_data_uuid ON " + TABLE_NAME + "(" + COLUMN_UUID + ")");
		} catch (Exception e) {
			Common.logException(e);
			// Unlike the data methods, schema creation rethrows after logging, so a failed create
			// reaches the caller.
			throw e;
		}
	}

	static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Creates the table only when an upgrade crosses version 4. For example, 3 to 5 creates
		// it, while 4 to 5 or 2 to 3 leaves the schema unchanged.
		if (oldVersion < 4 && newVersion >= 4) {
			onCreate(database);
		}
	}

	static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public SmartHomeUserDataTable(Context context, String databaseName) {
		mDatabaseHelper = new HomeIQSDKDbHelper(context, databaseName);
	}

	public void open() throws SQLException {
		// Must be called before any data method, because it assigns mDatabase.
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
	}

	/**
	 * The id of the passed object is ignored. The existing row is found by UUID among non-deleted
	 * rows only, newest updatedDate first.
	 */
	public boolean insertOrUpdateSmartHomeUserData(SmartHomeUserData smartHomeUserData, int smartHomeDataId) {
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_SMART_HOME_DATA_ID, smartHomeDataId);
			values.put(COLUMN_SUBDOMAIN, smartHomeUserData.getSubdomain());
			values.put(COLUMN_UUID, smartHomeUserData.getUUID());
			values.put(COLUMN_DELETED, smartHomeUserData.getDeleted());
			values.put(COLUMN_IS_DELETED, smartHomeUserData.isDeleted() ? 1 : 0);
			values.put(COLUMN_DATA, smartHomeUserData.getData());
			values.put(COLUMN_ENCRYPTED_USER_PRIVATE_KEY, smartHomeUserData.getEncryptedUserPrivateKey());
			// Epoch milliseconds written into a text column. The newest-first queries order by
			// this value.
			values.put(COLUMN_UPDATED_DATE, System.currentTimeMillis());

			// A UUID whose rows are all soft-deleted counts as absent, so a new row is inserted
			// beside the flagged ones.
			SmartHomeUserData existingUserData = getSmartHomeUserDataByUUID(smartHomeUserData.getUUID());
			long result;

			if (existingUserData != null) {
				Logger.d(TAG, "Found existing user data for UUID: " + smartHomeUserData.getUUID() + " with ID: " + existingUserData.getId());

				// The update also matches smartHomeDataId. If the UUID was found under a different
				// smart home id, no row changes, result is 0, and the method returns false.
				String whereClause = COLUMN_UUID + " = ? AND " + COLUMN_SMART_HOME_DATA_ID + " = ?";
				String[] whereArgs = {smartHomeUserData.getUUID(), String.valueOf(smartHomeDataId)};

				// Leaves createdDate untouched, because it is set only on the insert path. Every
				// row with this UUID and smart home id, flagged or not, receives the same values.
				result = mDatabase.update(TABLE_NAME, values, whereClause, whereArgs);

				if (result > 0) {
					smartHomeUserData.setId(existingUserData.getId());
					Logger.d(TAG, "Updated user data, keeping existing ID: " + smartHomeUserData.getId());
				} else {
					Logger.e(TAG, "Failed to update user data for UUID: " + smartHomeUserData.getUUID());
				}
				return result > 0;
			} else {
				Logger.d(TAG, "Creating new user data for UUID: " + smartHomeUserData.getUUID());

				// Set only here, so the first insert time is kept across later updates.
				values.put(COLUMN_CREATED_DATE, System.currentTimeMillis());
				// insert returns the new rowid, or -1 on failure, which the result > 0 check
				// treats as failure. The rowid is narrowed to int before being stored on the
				// object.
				result = mDatabase.insert(TABLE_NAME, null, values);

				if (result > 0) {
					smartHomeUserData.setId((int) result);
					Logger.d(TAG, "Inserted new user data with generated ID: " + smartHomeUserData.getId());
				} else {
					Logger.e(TAG, "Failed to insert user data for UUID: " + smartHomeUserData.getUUID());
				}
				return result > 0;
			}

		} catch (Exception e) {
			Common.logException(e);
			return false;
		}
	}

	/**
	 * Does not filter on isDeleted, so a soft-deleted row is still returned by its id.
	 */
	public SmartHomeUserData getSmartHomeUserDataById(int id) {
		Cursor cursor = null;
		SmartHomeUserData userData = null;
		try {
			String selection = COLUMN_ID + " = ?";
			String[] selectionArgs = {String.valueOf(id)};

			cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

			if (cursor == null) {
				throw new SQLiteAbortException();
			}

			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				userData = createUserDataFromCursor(cursor);
			}
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userData;
	}

	/**
	 * Returns non-deleted rows for one smart home, newest first. Rows that fail mapping are
	 * skipped. If the query fails partway, the rows collected so far are returned.
	 */
	public List<SmartHomeUserData> getSmartHomeUserDataBySmartHomeId(int smartHomeDataId) {
		List<SmartHomeUserData> userDataList = new ArrayList<>();
		Cursor cursor = null;
		try {
			String selection = COLUMN_SMART_HOME_DATA_ID + " = ? AND " + COLUMN_IS_DELETED + " = 0";
			String[] selectionArgs = {String.valueOf(smartHomeDataId)};

			cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null,
					COLUMN_UPDATED_DATE + " DESC");

			if (cursor == null) {
				throw new SQLiteAbortException();
			}

			while (cursor.moveToNext()) {
				SmartHomeUserData userData = createUserDataFromCursor(cursor);
				if (userData != null) {
					userDataList.add(userData);
				}
			}
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userDataList;
	}

	public SmartHomeUserData getSmartHomeUserDataByUUID(String uuid) {
		Cursor cursor = null;
		SmartHomeUserData userData = null;
		try {
			String selection = COLUMN_UUID + " = ? AND " + COLUMN_IS_DELETED + " = 0";
			String[] selectionArgs = {uuid};

			// The limit of "1" keeps only the most recently updated non-deleted row among
			// duplicates of the same UUID.
			cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null,
					COLUMN_UPDATED_DATE + " DESC", "1");

			if (cursor == null) {
				throw new SQLiteAbortException();
			}

			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				userData = createUserDataFromCursor(cursor);
			}
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userData;
	}

	/**
	 * Looks across every smart home, returning the single non-deleted row with the largest
	 * updatedDate, or null if there is none.
	 */
	public SmartHomeUserData getLatestSmartHomeUserData() {
		Cursor cursor = null;
		SmartHomeUserData userData = null;
		try {
			String selection = COLUMN_IS_DELETED + " = 0";
			String[] selectionArgs = null;

			cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null,
					COLUMN_UPDATED_DATE + " DESC", "1");

			if (cursor == null) {
				throw new SQLiteAbortException();
			}

			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				userData = createUserDataFromCursor(cursor);
			}
		} catch (Exception e) {
			Common.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userData;
	}

	// Soft delete: the row is only flagged as deleted.
	public boolean deleteSmartHomeUserDataById(int id) {
		try {
			ContentValues values = new ContentValues();
			// Bumping updatedDate records when the flag was set. The row stays readable through
			// getSmartHomeUserDataById.
			values.put(COLUMN_IS_DELETED, 1);
			values.put(COLUMN_UPDATED_DATE, System.currentTimeMillis());

			String whereClause = COLUMN_ID + " = ?";
			String[] whereArgs = {String.valueOf(id)};

			int rowsAffected = mDatabase.update(TABLE_NAME, values, whereClause, whereArgs);
			return rowsAffected > 0;
		} catch (Exception e) {
			Common.logException(e);
			return false;
		}
	}

	// Soft delete: the rows are only flagged as deleted.
	public boolean deleteSmartHomeUserDataByUUID(String uuid) {
		// Flags every row with this UUID, whatever its smartHomeDataId, unlike the update path in
		// insertOrUpdateSmartHomeUserData.
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_IS_DELETED, 1);
			values.put(COLUMN_UPDATED_DATE, System.currentTimeMillis());

			String whereClause = COLUMN_UUID + " = ?";
			String[] whereArgs = {uuid};

			int rowsAffected = mDatabase.update(TABLE_NAME, values, whereClause, whereArgs);
			return rowsAffected > 0;
		} catch (Exception e) {
			Common.logException(e);
			return false;
		}
	}

	/**
	 * Physically removes the row, whether or not it was soft-deleted. It returns false when no row
	 * has this id.
	 */
	public boolean permanentlyDeleteSmartHomeUserDataById(int id) {
		try {
			String whereClause = COLUMN_ID + " = ?";
			String[] whereArgs = {String.valueOf(id)};

			int rowsAffected = mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
			return rowsAffected > 0;
		} catch (Exception e) {
			Common.logException(e);
			return false;
		}
	}

	/**
	 * Hard-deletes every row of the smart home, including soft-deleted ones.
	 */
	public boolean clearSmartHomeUserDataBySmartHomeId(int smartHomeDataId) {
		try {
			String whereClause = COLUMN_SMART_HOME_DATA_ID + " = ?";
			String[] whereArgs = {String.valueOf(smartHomeDataId)};

			int rowsAffected = mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
			// Clearing nothing still counts as success.
			return rowsAffected >= 0;
		} catch (Exception e) {
			Common.logException(e);
			return false;
		}
	}

	/**
	 * Reads neither smartHomeDataId, createdDate nor updatedDate back into the object. A missing
	 * column makes getColumnIndexOrThrow throw, and the method then returns null.
	 */
	private SmartHomeUserData createUserDataFromCursor(Cursor cursor) {
		try {
			SmartHomeUserData userData = new SmartHomeUserData();
			userData.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
			userData.setSubdomain(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SUBDOMAIN)));
			userData.setUUID(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UUID)));
			// The text column and the integer flag are passed to two setDeleted calls, one after
			// the other. The integer column is mapped to true only when it equals exactly 1.
			userData.setDeleted(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DELETED)));
			userData.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_DELETED)) == 1);
			userData.setData(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA)));
			userData.setEncryptedUserPrivateKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ENCRYPTED_USER_PRIVATE_KEY)));

			return userData;
		} catch (Exception e) {
			Common.logException(e);
			return null;
		}
	}
}
