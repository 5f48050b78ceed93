package com.evremex.systems.rentcafe.resident.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the resident app's local database and creates its tables (profile photos and user
 * preferences). Each table object owns one helper and closes it in its close().
 */
class ResidentDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "resident.db";
    private static final int DATABASE_VERSION = 1;

    ResidentDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ProfilePhotoTable.onCreate(db);
        UserPreferenceTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
