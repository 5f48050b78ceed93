/*
 * Supplies search suggestions from saved recent queries. Once the typed text is longer than three
 * characters, it also adds property names from RegistrationPropertyNameSearchWs ahead of them. The
 * constructor registers the authority and mode with SearchRecentSuggestionsProvider. query takes
 * the base provider's rows, builds extra rows in the same columns and merges them in front. If
 * fetching fails, only the saved rows are returned.
 */
package com.evremex.systems.rentcafe.resident.utils;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.webservices.RegistrationPropertyNameSearchWs;

import java.util.ArrayList;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Must match the provider authority declared for this class and the one used when recent
     * queries are saved.
     */
    public final static String AUTHORITY = "com.evremex.systems.rentcafe.resident.utils.SearchSuggestionProvider";
    /**
     * Query mode stores one line of text per saved query.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    /**
     * The check below is strict, so "Par" (3 characters) shows only saved queries, while "Park"
     * (4) also fetches property names.
     */
    private final static int SWITCH_PROVIDER_QUERY_LENGTH = 3;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        String newQuery = "";
        // The typed text arrives as the first selection argument; with none, newQuery stays empty
        // and no fetch happens.
        if (selectionArgs.length > 0) {
            newQuery = selectionArgs[0];
        }

        if (newQuery.length() > SWITCH_PROVIDER_QUERY_LENGTH) {
            try {
                // Scans the saved rows for the largest _ID; with no saved rows it stays 0.
                int latestId = 0;
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                        if (latestId < id) {
                            latestId = id;
                        }
                    } while (cursor.moveToNext());
                }

                RegistrationPropertyNameSearchWs propertyNameSearchWS = new RegistrationPropertyNameSearchWs();
                propertyNameSearchWS.setSearchText(newQuery);
                // The search text must be set before this call; the names are then read back
                // through the getter.
                propertyNameSearchWS.getPropertyNames(getContext(), Common.getCountry(getContext()));
                ArrayList<String> propertyNames = propertyNameSearchWS.getPropertyNames();

                // Uses the base cursor's column names so the merged rows line up; columns not
                // filled in stay null.
                MatrixCursor suggestionCursor = new MatrixCursor(cursor.getColumnNames());
                MergeCursor mergeCursor;

                for (String suggestion : propertyNames) {
                    Object[] entry = new Object[cursor.getColumnCount()];
                    // Every fetched row gets the same id, one above the highest saved id.
                    entry[cursor.getColumnIndexOrThrow(BaseColumns._ID)] = latestId + 1;
                    entry[cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)] = suggestion;
                    // Setting the query column makes choosing a suggestion submit that property
                    // name as the search text.
                    entry[cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)] = suggestion;

                    suggestionCursor.addRow(entry);
                }

                // Fetched names come first, then the saved queries.
                mergeCursor = new MergeCursor(new Cursor[]{suggestionCursor, cursor});
                return mergeCursor;

            }catch (RentCafeResidentException ex){
                return cursor;
            }catch (Exception ex) {
                Common.logException(ex);
                return cursor;
            }
        }

        return cursor;
    }
}
