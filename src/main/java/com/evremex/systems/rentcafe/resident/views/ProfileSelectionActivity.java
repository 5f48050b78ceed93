/*
 * Shows each profile passed in as a two-line row in a plain ListView and returns the tapped one,
 * then finishes. If the extra is missing, the list stays empty.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;

import java.util.ArrayList;

/**
 * Lists the resident profiles given in bundle_key_profiles; the one tapped is returned with
 * RESULT_OK in bundle_key_selected_profile.
 */
public class ProfileSelectionActivity extends AppCompatActivity {
    /**
     * Filled in intent order, so a list position picks the same profile that its row shows.
     */
    private final ArrayList<ResidentProfile> mProfiles = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra the list is empty, and leaving with back returns RESULT_CANCELED.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("bundle_key_profiles") != null)
            mProfiles.addAll((ArrayList<ResidentProfile>) getIntent().getExtras().getSerializable("bundle_key_profiles"));

        ArrayList<String> rows = new ArrayList<>();
        for (ResidentProfile profile : mProfiles)
            rows.add(profile.getFullName() + "\n" + profile.getPropertyName() + " " + profile.getUnitCode());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // The position indexes mProfiles directly because the rows were built from it in the
            // same order.
            data.putExtra("bundle_key_selected_profile", mProfiles.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(list);
    }
}
