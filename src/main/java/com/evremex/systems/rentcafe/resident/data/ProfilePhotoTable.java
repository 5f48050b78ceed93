package com.evremex.systems.rentcafe.resident.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.utils.Common;

/**
 * SQLite table of profile photos, one Base64 image per username. Call open() before and close()
 * after use; a failed read returns null and a failed write is logged.
 */
public class ProfilePhotoTable {
    private static final String TABLE_NAME = "profilePhoto";

    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_PHOTO = "photo";

    private SQLiteDatabase mDatabase;
    private final ResidentDbHelper mDatabaseHelper;

    static void onCreate(SQLiteDatabase database) {
        database.execSQL("create table if not exists " + TABLE_NAME + " ("
                + COLUMN_USERNAME + " text primary key, "
                + COLUMN_PHOTO + " text)");
    }

    public ProfilePhotoTable(Context c) {
        mDatabaseHelper = new ResidentDbHelper(c);
    }

    public void open() throws SQLException {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * @return the Base64 photo stored for the username, or null when there is none
     */
    public String getProfilePhoto(String username) {
        Cursor cursor = null;
        try {
            cursor = mDatabase.query(TABLE_NAME, new String[]{COLUMN_PHOTO}, COLUMN_USERNAME + " = ?",
                    new String[]{username == null ? "" : username}, null, null, null, "1");
            if (cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Stores the photo for the username, replacing any earlier one.
     */
    public boolean updateProfilePhoto(String username, String photo) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USERNAME, username == null ? "" : username);
            values.put(COLUMN_PHOTO, photo);
            return mDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }
}
