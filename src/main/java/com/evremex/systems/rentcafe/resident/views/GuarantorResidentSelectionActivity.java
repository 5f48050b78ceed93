package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;

import java.util.ArrayList;

/**
 * Lets a student guarantor (bundle_key_selected_profile) pick the resident to act for; the one
 * tapped is returned with RESULT_OK in bundle_key_selected_resident. So far it lists the resident
 * already chosen (bundle_key_selected_resident), if any.
 */
public class GuarantorResidentSelectionActivity extends AppCompatActivity {
    private final ArrayList<GuarantorResident> mResidents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("bundle_key_selected_resident") != null)
            mResidents.add((GuarantorResident) getIntent().getExtras().getSerializable("bundle_key_selected_resident"));

        ArrayList<String> rows = new ArrayList<>();
        for (GuarantorResident resident : mResidents)
            rows.add(resident.getFullName());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("bundle_key_selected_resident", mResidents.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(list);
    }
}
