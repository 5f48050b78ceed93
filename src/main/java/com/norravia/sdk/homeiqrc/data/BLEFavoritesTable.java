package com.norravia.sdk.homeiqrc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norravia.sdk.homeiqrc.utils.Common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
  * SQLite local database utility for storing BLE favorite device IDs
  * 
 */
public class BLEFavoritesTable
{
    private static final String TABLE_NAME = "bleFavorites";
    
    // Column names
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DEVICE_ID = "deviceId";
    private static final String COLUMN_PM_USER_EX_RES_XREF_ID = "pmuserexresxrefid";
    private static final String COLUMN_CREATED_DATE = "createdDate";
    
    // Default pmuserexresxrefid value when not specified
    private static final String DEFAULT_PM_USER_EX_RES_XREF_ID = "no_pmuserexresxrefid_found";

    private SQLiteDatabase mDatabase;
    private final HomeIQSDKDbHelper mDatabaseHelper;

    /*
     * Handle database creation
     */
    static void onCreate(SQLiteDatabase database) {
        try
        {
            // The unique pair of deviceId and pmuserexresxrefid lets a device be a favorite once
            // per unit. addFavorite relies on it to turn a repeated add into a no-op.
            String createFavoritesTable = "create table if not exists " + TABLE_NAME + " ("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_DEVICE_ID + " text not null, "
                    + COLUMN_PM_USER_EX_RES_XREF_ID + " text not null default '" + DEFAULT_PM_USER_EX_RES_XREF_ID + "', "
                    + COLUMN_CREATED_DATE + " integer, "
                    + "unique(" + COLUMN_DEVICE_ID + ", " + COLUMN_PM_USER_EX_RES_XREF_ID + ")"
                    + ")";
            database.execSQL(createFavoritesTable);
        } catch (Exception e)
        {
            Common.logException(e);
            // Rethrown so that a failed create also fails the helper's create or upgrade, rather
            // than carrying on without the table.
            throw e;
        }
    }

    /**
     * Does nothing, so a downgrade leaves this table and its columns as they are.
     */
    static void onDowngrade(SQLiteDatabase database, int oldV, int newV) {
    }

    /*
     * Handle database updates
     */
    static void onUpgrade(SQLiteDatabase database, int oldV, int newV) {
        // Version 5: Create bleFavorites table
        if (oldV < 5 && newV >= 5) {
            // onCreate already includes pmuserexresxrefid. On a jump from below 5 to 8 or later,
            // the version-8 ALTER fails on a duplicate column, and that failure is only logged.
            onCreate(database);
        }
        
        // Version 8: Add pmuserexresxrefid column
        if (oldV < 8 && newV >= 8) {
            try {
                // SQLite adds a NOT NULL column only when it has a non-null default. Existing rows
                // receive the default value.
                String addColumnQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PM_USER_EX_RES_XREF_ID + " text not null default '" + DEFAULT_PM_USER_EX_RES_XREF_ID + "'";
                database.execSQL(addColumnQuery);
            }
            catch (Exception e) {
                Common.logException(e);
                // Column might already exist, continue
            }
        }
    }

    /**
     * Constructor
     *
     * @param context
     */
    public BLEFavoritesTable(Context context, String dbName) {
        mDatabaseHelper = new HomeIQSDKDbHelper(context, dbName);
    }

    /**
     * To open the database
     */
    public void open() throws SQLException {
        // Every query method uses this handle. Before open() it is null, and each method catches
        // the resulting exception, logs it and returns false or an empty set.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * To close database
     */
    public void close() {
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }
    
    /**
     * Helper method to get pmuserexresxrefid for the current effective unit
     * Returns the provided pmuserexresxrefid or default if not provided
     */
    private String getPmuserexresxrefidForEffectiveUnit(String pmuserexresxrefid) {
        // Null and empty both map to the same default. Favorites saved without an id are shared by
        // every caller that passes none.
        if (pmuserexresxrefid == null || pmuserexresxrefid.isEmpty()) {
            return DEFAULT_PM_USER_EX_RES_XREF_ID;
        }
        return pmuserexresxrefid;
    }

    /**
     * Adds a device to favorites
     * @param pmUserExResXrefId The pmuserexresxrefid to use
     */
    public boolean addFavorite(String deviceId, String pmUserExResXrefId) {
        if (null == deviceId || deviceId.isEmpty()) {
            return false;
        }

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DEVICE_ID, deviceId);
            contentValues.put(COLUMN_PM_USER_EX_RES_XREF_ID, getPmuserexresxrefidForEffectiveUnit(pmUserExResXrefId));
            // Milliseconds since the epoch. getAllFavoriteIds orders on this value, newest first.
            contentValues.put(COLUMN_CREATED_DATE, System.currentTimeMillis());

            // Use IGNORE conflict resolution to handle duplicates
            long result = mDatabase.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            // With CONFLICT_IGNORE a duplicate pair makes insert return -1. Adding a favorite that
            // already exists therefore reports false, the same as a failed insert.
            return result != -1;

        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }

    /**
     * Removes a device from favorites
     * @param pmUserExResXrefId The pmuserexresxrefid to use
     */
    public boolean removeFavorite(String deviceId, String pmUserExResXrefId) {
        if (null == deviceId || deviceId.isEmpty()) {
            return false;
        }

        try {
            String whereClause = COLUMN_DEVICE_ID + " = ? AND " + COLUMN_PM_USER_EX_RES_XREF_ID + " = ?";
            String[] whereArgs = {deviceId, getPmuserexresxrefidForEffectiveUnit(pmUserExResXrefId)};
            int rowsDeleted = mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
            return rowsDeleted > 0;

        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }

    /**
     * Checks if a device is in favorites
     * @param pmUserExResXrefId The pmuserexresxrefid to use
     */
    public boolean isFavorite(String deviceId, String pmUserExResXrefId) {
        if (null == deviceId || deviceId.isEmpty()) {
            return false;
        }

        Cursor cursor = null;
        try {
            String pmuserexresxrefid = getPmuserexresxrefidForEffectiveUnit(pmUserExResXrefId);

            String selection = COLUMN_DEVICE_ID + " = ? AND " + COLUMN_PM_USER_EX_RES_XREF_ID + " = ?";
            String[] selectionArgs = {deviceId, pmuserexresxrefid};

            cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs,
                    null, null, null);

            // Any matching row counts, and the unique pair allows at most one.
            return cursor != null && cursor.getCount() > 0;

        } catch (Exception e) {
            Common.logException(e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gets all favorite device IDs for the current effective unit
     * @param pmUserExResXrefId The pmuserexresxrefid to use
     * @return Set of favorite device IDs sorted by createdDate in descending order (most recently added first)
     */
    public Set<String> getAllFavoriteIds(String pmUserExResXrefId) {
        // LinkedHashSet keeps the query's newest-first order.
        Set<String> favoriteIds = new LinkedHashSet<>();
        Cursor cursor = null;

        try {
            String pmuserexresxrefid = getPmuserexresxrefidForEffectiveUnit(pmUserExResXrefId);

            String selection = COLUMN_PM_USER_EX_RES_XREF_ID + " = ?";
            String[] selectionArgs = {pmuserexresxrefid};

            // Sort by createdDate in descending order (most recently added first)
            String orderBy = COLUMN_CREATED_DATE + " DESC";

            cursor = mDatabase.query(TABLE_NAME, new String[]{COLUMN_DEVICE_ID},
                    selection, selectionArgs, null, null, orderBy);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String deviceId = cursor.getString(
                            cursor.getColumnIndexOrThrow(COLUMN_DEVICE_ID));
                    if (deviceId != null && !deviceId.isEmpty()) {
                        favoriteIds.add(deviceId);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return favoriteIds;
    }

    /**
     * Clears all favorites for the current effective unit
     * @param pmUserExResXrefId The pmuserexresxrefid to use
     */
    public boolean clearAllFavorites(String pmUserExResXrefId) {
        try {
            String pmuserexresxrefid = getPmuserexresxrefidForEffectiveUnit(pmUserExResXrefId);
            String whereClause = COLUMN_PM_USER_EX_RES_XREF_ID + " = ?";
            String[] whereArgs = {pmuserexresxrefid};
            int rowsDeleted = mDatabase.delete(TABLE_NAME, whereClause, whereArgs);
            // delete never returns a negative count, so this is true whenever no exception occurs,
            // even when nothing matched.
            return rowsDeleted >= 0;

        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }
}
