/*
 * Each instance owns a ResidentDbHelper, and open() stores its writable database for the reads and
 * writes. A call made before open() fails inside the try, so a read gives null and a write gives
 * false. A read turns the row for one key into a UserPreference. A write replaces the whole row
 * for that key. The schema comes from onCreate, which the helper runs when it creates the
 * database.
 */
package com.evremex.systems.rentcafe.resident.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.Calendar;

/**
 * SQLite table of UserPreference rows, one per key (the screens use the resident's
 * pmUserExResXRefId). Call open() before and close() after use; a failed read returns null and a
 * failed write is logged.
 */
public class UserPreferenceTable {
    private static final String TABLE_NAME = "userPreference";

    /**
     * The primary key is what makes a second write under the same id replace the row.
     */
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PREFERRED_PAYMENT_ACCOUNT_HMY = "preferredPaymentAccountHmy";
    private static final String COLUMN_PREFERRED_PAYMENT_ACCOUNT_DESCRIPTION = "preferredPaymentAccountDescription";
    private static final String COLUMN_WO_RATING_LAST_SHOWN_DATE = "woRatingLastShownDate";

    private SQLiteDatabase mDatabase;
    private final ResidentDbHelper mDatabaseHelper;

    /**
     * "if not exists" makes this a no-op when the table is already there.
     */
    static void onCreate(SQLiteDatabase database) {
        // The date is kept in milliseconds; null means never shown.
        database.execSQL("create table if not exists " + TABLE_NAME + " ("
                + COLUMN_ID + " text primary key, "
                + COLUMN_PREFERRED_PAYMENT_ACCOUNT_HMY + " integer default 0, "
                + COLUMN_PREFERRED_PAYMENT_ACCOUNT_DESCRIPTION + " text, "
                + COLUMN_WO_RATING_LAST_SHOWN_DATE + " integer)");
    }

    public UserPreferenceTable(Context c) {
        mDatabaseHelper = new ResidentDbHelper(c);
    }

    public void open() throws SQLException {
        // getWritableDatabase creates the database on first use and can throw SQLException.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database; mDatabase still points at the closed one until
        // open() is called again.
        mDatabaseHelper.close();
    }

    /**
     * @return the preferences stored under the key, or null when there are none
     */
    public UserPreference getUserPreference(String id) {
        Cursor cursor = null;
        try {
            // A null id is queried as an empty string, the same key updateUserPreference stores
            // for null.
            cursor = mDatabase.query(TABLE_NAME, null, COLUMN_ID + " = ?", new String[]{id == null ? "" : id},
                    null, null, null, "1");
            if (cursor.moveToFirst()) {
                UserPreference preference = new UserPreference();
                // An account id never set reads back as the column default, 0.
                preference.setPreferredPaymentAccountHmy(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PREFERRED_PAYMENT_ACCOUNT_HMY)));
                String description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PREFERRED_PAYMENT_ACCOUNT_DESCRIPTION));
                // A NULL description becomes an empty string, so callers never get null here.
                preference.setPreferredPaymentAccountDescription(description == null ? "" : description);
                int dateIndex = cursor.getColumnIndexOrThrow(COLUMN_WO_RATING_LAST_SHOWN_DATE);
                // With a NULL date the setter is not called, and the preference keeps whatever
                // date it starts with.
                if (!cursor.isNull(dateIndex)) {
                    Calendar date = Calendar.getInstance();
                    // The stored milliseconds are turned back into a Calendar in the default time
                    // zone.
                    date.setTimeInMillis(cursor.getLong(dateIndex));
                    preference.setWoRatingLastShownDate(date);
                }
                return preference;
            }
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Reached both when no row matches and when the query throws.
        return null;
    }

    /**
     * Stores the preferences under the key, replacing any earlier row.
     */
    public boolean updateUserPreference(String id, UserPreference preference) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id == null ? "" : id);
            // A null preference throws here; the exception is caught, logged and reported as
            // false.
            values.put(COLUMN_PREFERRED_PAYMENT_ACCOUNT_HMY, preference.getPreferredPaymentAccountHmy());
            values.put(COLUMN_PREFERRED_PAYMENT_ACCOUNT_DESCRIPTION, preference.getPreferredPaymentAccountDescription());
            // A missing date is written as an explicit NULL, which getUserPreference reads back as
            // no date.
            if (preference.getWoRatingLastShownDate() != null)
                values.put(COLUMN_WO_RATING_LAST_SHOWN_DATE, preference.getWoRatingLastShownDate().getTimeInMillis());
            else
                values.putNull(COLUMN_WO_RATING_LAST_SHOWN_DATE);
            // CONFLICT_REPLACE removes any row with the same id before inserting; the insert
            // returns -1 on failure, which becomes false.
            return mDatabase.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Common.logException(e);
            return false;
        }
    }
}
