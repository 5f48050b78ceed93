package com.norravia.sdk.homeiqrc.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.norravia.sdk.homeiqrc.classes.SmartHomeData;
import com.norravia.sdk.homeiqrc.utils.Common;

/**
  * SQLite local database utility for storing Smart Home data
  * 
 */
public class SmartHomeDataTable
{
    private static final String TABLE_NAME = "smartHomeData";
    
    // Column names
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_APN_TOKEN = "apnToken";
    private static final String COLUMN_OS_TYPE = "osType";
    private static final String COLUMN_NOTIFICATION_JSON = "notificationJSON";
    private static final String COLUMN_DEVICE_KEY = "deviceKey";
    private static final String COLUMN_CURRENT_ENVIRONMENT = "currentEnvironment";
    private static final String COLUMN_IS_BIOMETRIC_ENABLED = "isBiometricEnabled";
    private static final String COLUMN_BIOMETRIC_KEY = "biometricKey";
    private static final String COLUMN_IS_LOCATION_PERMISSION_ACCEPTED = "isLocationPermissionAccepted";
    private static final String COLUMN_LAST_SYNC_TIMESTAMP = "lastSyncTimestamp";
    private static final String COLUMN_LAST_REGISTER_TIMESTAMP = "lastRegisterTimestamp";
    private static final String COLUMN_RSA_PRIVATE_KEY_DEV_QA = "rsaPrivateKeyDevQa";
    private static final String COLUMN_RSA_PRIVATE_KEY_PROD = "rsaPrivateKeyProd";
    private static final String COLUMN_PM_USER_EX_RES_XREF_ID = "pmuserexresxrefid";
    private static final String COLUMN_CREATED_DATE = "createdDate";
    private static final String COLUMN_UPDATED_DATE = "updatedDate";
    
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
            // There is no unique constraint on pmuserexresxrefid; only the check in
            // insertOrUpdateSmartHomeData keeps one row per id. The date columns are declared
            // text, so the millisecond values written to them are stored as text.
            String createSmartHomeDataTable = "create table if not exists " + TABLE_NAME + " ("
                    + COLUMN_ID + " integer primary key, "
                    + COLUMN_APN_TOKEN + " text, "
                    + COLUMN_OS_TYPE + " text, "
                    + COLUMN_NOTIFICATION_JSON + " text, "
                    + COLUMN_DEVICE_KEY + " text, "
                    + COLUMN_CURRENT_ENVIRONMENT + " text, "
                    + COLUMN_IS_BIOMETRIC_ENABLED + " integer default 0, "
                    + COLUMN_BIOMETRIC_KEY + " text, "
                    + COLUMN_IS_LOCATION_PERMISSION_ACCEPTED + " integer default 0, "
                    + COLUMN_LAST_SYNC_TIMESTAMP + " integer default 0, "
                    + COLUMN_LAST_REGISTER_TIMESTAMP + " integer default 0, "
                    + COLUMN_RSA_PRIVATE_KEY_DEV_QA + " text, "
                    + COLUMN_RSA_PRIVATE_KEY_PROD + " text, "
                    + COLUMN_PM_USER_EX_RES_XREF_ID + " text default '" + DEFAULT_PM_USER_EX_RES_XREF_ID + "', "
                    + COLUMN_CREATED_DATE + " text, "
                    + COLUMN_UPDATED_DATE + " text"
                    + ")";
            database.execSQL(createSmartHomeDataTable);
        } catch (Exception e)
        {
            Common.logException(e);
            throw e;
        }
    }

    static void onDowngrade(SQLiteDatabase database, int oldV, int newV) {
    }

    /*
     * Handle database updates
     */
    static void onUpgrade(SQLiteDatabase database, int oldV, int newV) {
        // Version 4: Create smartHomeData table
        if (oldV < 4 && newV >= 4) {
            // onCreate already has every column up to version 9. From below 4, each later ALTER
            // therefore fails on a duplicate column and is only logged.
            onCreate(database);
        }
        
        // Version 6: Add lastSyncTimestamp column
        if (oldV < 6 && newV >= 6) {
            try {
                String addLastSyncTimestampQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LAST_SYNC_TIMESTAMP + " integer default 0";
                database.execSQL(addLastSyncTimestampQuery);
            }
            catch (Exception e) {
                Common.logException(e);
                // Column might already exist, continue
            }
        }
        
        // Version 7: Add RSA private key columns
        if (oldV < 7 && newV >= 7) {
            try {
                // Each ALTER has its own try, so one column that already exists does not stop the
                // other from being added.
                String addRsaPrivateKeyDevQaColumnQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RSA_PRIVATE_KEY_DEV_QA + " text";
                database.execSQL(addRsaPrivateKeyDevQaColumnQuery);
            }
            catch (Exception e) {
                // Column might already exist, continue
                Common.logException(e);
            }
            
            try {
                String addRsaPrivateKeyProdColumnQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RSA_PRIVATE_KEY_PROD + " text";
                database.execSQL(addRsaPrivateKeyProdColumnQuery);
            }
            catch (Exception e) {
                // Column might already exist, continue
                Common.logException(e);
            }
        }
        
        // Version 8: Add pmuserexresxrefid column
        if (oldV < 8 && newV >= 8) {
            try {
                String addPmUserExResXrefIdColumnQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PM_USER_EX_RES_XREF_ID + " text default '" + DEFAULT_PM_USER_EX_RES_XREF_ID + "'";
                database.execSQL(addPmUserExResXrefIdColumnQuery);
            }
            catch (Exception e) {
                Common.logException(e);
                // Column might already exist, continue
            }
        }
        
        // Version 9: Add lastRegisterTimestamp column
        if (oldV < 9 && newV >= 9) {
            try {
                String addLastRegisterTimestampQuery = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LAST_REGISTER_TIMESTAMP + " integer default 0";
                database.execSQL(addLastRegisterTimestampQuery);
            }
            catch (Exception e) {
                Common.logException(e);
                // Column might already exist, continue
            }
        }
    }
    
    /**
     * Helper method to get pmuserexresxrefid for the current effective unit
     * Returns the provided pmuserexresxrefid or default if not provided
     */
    private String getPmuserexresxrefidForEffectiveUnit(String pmuserexresxrefid) {
        if (pmuserexresxrefid == null || pmuserexresxrefid.isEmpty()) {
            return DEFAULT_PM_USER_EX_RES_XREF_ID;
        }
        return pmuserexresxrefid;
    }

    /**
     * Constructor
     *
     * @param c
     */
    public SmartHomeDataTable(Context c, String dbName) {
        // Each table instance creates its own helper for dbName, and close() closes only that
        // helper.
        mDatabaseHelper = new HomeIQSDKDbHelper(c, dbName);
    }

    /**
     * To open the database
     */
    public void open() throws SQLException {
        // Before open() mDatabase is null. The methods catch the resulting exception, log it and
        // return false or null.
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
     * Inserts or updates Smart Home data
     * 
     * @param data The SmartHomeData object to insert or update
     * @param pmUserExResXrefId The pmuserexresxrefid of the record
     * @return true if operation successful, false otherwise
     */
    public boolean insertOrUpdateSmartHomeData(SmartHomeData data, String pmUserExResXrefId) {
        try {
            // Ensure we have a valid pmuserexresxrefid for the effective unit
            String pmuserexresxrefid = getPmuserexresxrefidForEffectiveUnit(pmUserExResXrefId);
            
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_APN_TOKEN, data.getAPNToken());
            contentValues.put(COLUMN_OS_TYPE, data.getOSType());
            contentValues.put(COLUMN_NOTIFICATION_JSON, data.getNotificationJSON());
            contentValues.put(COLUMN_DEVICE_KEY, data.getDeviceKey());
            contentValues.put(COLUMN_CURRENT_ENVIRONMENT, data.getCurrentEnvironment());
            // Stored as 1 or 0. When reading, only a stored 1 becomes true.
            contentValues.put(COLUMN_IS_BIOMETRIC_ENABLED, data.isBiometricEnabled() ? 1 : 0);
            contentValues.put(COLUMN_BIOMETRIC_KEY, data.getBiometricKey());
            contentValues.put(COLUMN_IS_LOCATION_PERMISSION_ACCEPTED, data.isLocationPermissionAccepted() ? 1 : 0);
            contentValues.put(COLUMN_LAST_SYNC_TIMESTAMP, data.getLastSyncTimestamp());
            contentValues.put(COLUMN_LAST_REGISTER_TIMESTAMP, data.getLastRegisterTimestamp());
            contentValues.put(COLUMN_RSA_PRIVATE_KEY_DEV_QA, data.getRsaPrivateKeyDevQa());
            contentValues.put(COLUMN_RSA_PRIVATE_KEY_PROD, data.getRsaPrivateKeyProd());
            contentValues.put(COLUMN_PM_USER_EX_RES_XREF_ID, pmuserexresxrefid);
            // Set on both insert and update; getLatestSmartHomeData orders by this column.
            contentValues.put(COLUMN_UPDATED_DATE, System.currentTimeMillis());

            // Check if data already exists based on pmuserexresxrefid
            SmartHomeData existingData = getSmartHomeDataByPmuserexresxrefid(pmUserExResXrefId);
            if (existingData != null) {
                // Update existing record
                String whereClause = COLUMN_PM_USER_EX_RES_XREF_ID + " = ?";
                String[] whereArgs = {pmuserexresxrefid};
                // This updates every row with this id. createdDate is not in contentValues here,
                // so the original creation time is kept.
                int rowsUpdated = mDatabase.update(TABLE_NAME, contentValues, whereClause, whereArgs);
                if (rowsUpdated > 0) {
                    data.setId(existingData.getId());
                    data.setPmUserExResXrefId(pmuserexresxrefid);
                }
                return rowsUpdated > 0;
            } else {
                // Insert new record
                contentValues.put(COLUMN_CREATED_DATE, System.currentTimeMillis());
                long result = mDatabase.insert(TABLE_NAME, null, contentValues);
                // insert returns -1 on failure, so only a real row id is copied back. The int cast
                // keeps only the low 32 bits of ids above Integer.MAX_VALUE.
                if (result > 0) {
                    data.setId((int) result);
                    data.setPmUserExResXrefId(pmuserexresxrefid);
                }
                return result > 0;
            }

        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }
    
    /**
     * Inserts or updates Smart Home data (backward compatible - uses default pmuserexresxrefid)
     * 
     * @param data The SmartHomeData object to insert or update
     * @return true if operation successful, false otherwise
     * @deprecated Use insertOrUpdateSmartHomeData(SmartHomeData, String) instead
     */
    @Deprecated
    public boolean insertOrUpdateSmartHomeData(SmartHomeData data) {
        // A null id maps to the default pmuserexresxrefid, so this reads and writes the row kept
        // under that default.
        return insertOrUpdateSmartHomeData(data, null);
    }

    /**
     * Helper method to parse SmartHomeData from Cursor
     *
     * @param cursor The Cursor containing the data
     * @return SmartHomeData object
     */
    private SmartHomeData parseSmartHomeDataFromCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws if a column is absent, and this method does not catch it,
        // so the caller's catch handles it. Only lastRegisterTimestamp and pmuserexresxrefid
        // tolerate being absent.
        SmartHomeData data = new SmartHomeData();
        
        data.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        data.setAPNToken(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APN_TOKEN)));
        data.setOSType(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_OS_TYPE)));
        data.setNotificationJSON(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NOTIFICATION_JSON)));
        data.setDeviceKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_KEY)));
        data.setCurrentEnvironment(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CURRENT_ENVIRONMENT)));
        data.setBiometricEnabled(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_BIOMETRIC_ENABLED)) == 1);
        data.setBiometricKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BIOMETRIC_KEY)));
        data.setLocationPermissionAccepted(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_LOCATION_PERMISSION_ACCEPTED)) == 1);
        data.setLastSyncTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_SYNC_TIMESTAMP)));
        
        // Handle lastRegisterTimestamp column - might not exist in older database versions
        try {
            // getColumnIndex returns -1 for an absent column instead of throwing, so the field
            // keeps its default value.
            int lastRegisterTimestampIndex = cursor.getColumnIndex(COLUMN_LAST_REGISTER_TIMESTAMP);
            if (lastRegisterTimestampIndex >= 0) {
                data.setLastRegisterTimestamp(cursor.getLong(lastRegisterTimestampIndex));
            }
        } catch (Exception e) {
        }
        
        data.setRsaPrivateKeyDevQa(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RSA_PRIVATE_KEY_DEV_QA)));
        data.setRsaPrivateKeyProd(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_RSA_PRIVATE_KEY_PROD)));
        
        // Handle pmuserexresxrefid column - might not exist in older database versions
        try {
            int pmUserExResXrefIdIndex = cursor.getColumnIndex(COLUMN_PM_USER_EX_RES_XREF_ID);
            if (pmUserExResXrefIdIndex >= 0) {
                data.setPmUserExResXrefId(cursor.getString(pmUserExResXrefIdIndex));
            }
        } catch (Exception e) {
        }
        
        return data;
    }

    /**
     * Retrieves Smart Home data by pmuserexresxrefid (the effective unit identifier)
     *
     * @param pmUserExResXrefId The pmuserexresxrefid to retrieve
     * @return SmartHomeData object or null if not found
     */
    public SmartHomeData getSmartHomeDataByPmuserexresxrefid(String pmUserExResXrefId) {
        SmartHomeData data = null;
        Cursor cursor = null;
        
        try {
            String pmuserexresxrefid = getPmuserexresxrefidForEffectiveUnit(pmUserExResXrefId);
            String selection = COLUMN_PM_USER_EX_RES_XREF_ID + " = ?";
            String[] selectionArgs = {pmuserexresxrefid};
            // The limit is 1 with no ordering. If several rows share the id, which one is returned
            // is not fixed.
            cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, "1");
            
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                data = parseSmartHomeDataFromCursor(cursor);
            }
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Retrieves Smart Home data by ID
     *
     * @param id The ID of the Smart Home data record
     * @return SmartHomeData object or null if not found
     */
    public SmartHomeData getSmartHomeDataById(int id) {
        SmartHomeData data = null;
        Cursor cursor = null;
        
        try {
            String selection = COLUMN_ID + " = ?";
            String[] selectionArgs = {String.valueOf(id)};
            cursor = mDatabase.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
            
            if (cursor == null) {
                // Thrown only to reach the catch, so a null cursor gives a logged error and a null
                // result.
                throw new SQLiteAbortException();
            }
            
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                data = parseSmartHomeDataFromCursor(cursor);
            }
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Retrieves the most recently updated Smart Home data record
     *
     * @return SmartHomeData object or null if no data exists
     */
    @Deprecated
    public SmartHomeData getLatestSmartHomeData() {
        SmartHomeData data = null;
        Cursor cursor = null;
        
        try {
            // Get the most recently updated record
            cursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, COLUMN_UPDATED_DATE + " DESC", "1");
            
            if (cursor == null) {
                throw new SQLiteAbortException();
            }
            
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                data = parseSmartHomeDataFromCursor(cursor);
            }
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Deletes Smart Home data by ID
     * 
     * @param id The ID of the Smart Home data record to delete
     * @return true if deletion successful, false otherwise
     */
    public boolean deleteSmartHomeDataById(int id) {
        try {
            String whereClause = COLUMN_ID + " = ?";
            String[] whereArgs = {String.valueOf(id)};
            return mDatabase.delete(TABLE_NAME, whereClause, whereArgs) > 0;
        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }

    /**
     * Clears all Smart Home data
     * 
     * @return true if deletion successful, false otherwise
     */
    public boolean clearAllSmartHomeData() {
        try {
            // delete returns zero or more, so this is true whenever no exception occurs. It
            // removes rows for every pmuserexresxrefid, not just one unit.
            return mDatabase.delete(TABLE_NAME, null, null) >= 0;
        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }
}
