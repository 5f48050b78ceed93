/*
 * Opens the named SQLite database at schema version 9 and passes the create, upgrade and downgrade
 * callbacks to three table classes' static handlers, always in the same order. These run when
 * getWritableDatabase finds the file missing or at another version.
 */
package com.norravia.sdk.homeiqrc.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class HomeIQSDKDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade on existing files, where the table handlers compare old and new
     * versions against their own thresholds.
     */
    private static final int DATABASE_VERSION = 9;

    HomeIQSDKDbHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SmartHomeDataTable.onCreate(db);
        SmartHomeUserDataTable.onCreate(db);
        BLEFavoritesTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SmartHomeDataTable.onUpgrade(db, oldVersion, newVersion);
        SmartHomeUserDataTable.onUpgrade(db, oldVersion, newVersion);
        BLEFavoritesTable.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SmartHomeDataTable.onDowngrade(db, oldVersion, newVersion);
        SmartHomeUserDataTable.onDowngrade(db, oldVersion, newVersion);
        BLEFavoritesTable.onDowngrade(db, oldVersion, newVersion);
    }
}
