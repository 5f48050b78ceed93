/*
 * Lets a guarantor choose the resident to act for. onCreate builds a ListView backed by mRows and
 * starts ResidentsTask, which fetches the list with GuarantorResidentsGetWs off the main thread.
 * On return, a timeout logs the user out and an error message is shown as is. Otherwise mResidents
 * and mRows are refilled together and the adapter is told to redraw. A tap returns the resident at
 * the tapped position.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.GuarantorResidentsGetWs;

import java.util.ArrayList;

/**
 * Lets a student guarantor (bundle_key_selected_profile) pick the resident to act for, from the
 * server's list; the one tapped is returned with RESULT_OK in bundle_key_selected_resident.
 */
public class GuarantorResidentSelectionActivity extends AppCompatActivity {
    /**
     * Kept in the same order and length as mRows, so a row position is also an index here.
     */
    private final ArrayList<GuarantorResident> mResidents = new ArrayList<>();
    private final ArrayList<String> mRows = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mRows);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // Position maps straight to mResidents because both lists are filled in one loop:
            // tapping the third row, position 2, returns mResidents.get(2).
            data.putExtra("bundle_key_selected_resident", mResidents.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(list);

        // Started on every onCreate, including after recreation, because the lists are not saved.
        new ResidentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ResidentsTask extends AsyncTask<Void, Void, GuarantorResidentsGetWs> {
        @Override
        protected GuarantorResidentsGetWs doInBackground(Void... params) {
            GuarantorResidentsGetWs webService = new GuarantorResidentsGetWs();
            try {
                webService.getResidents(GuarantorResidentSelectionActivity.this);
            } catch (Exception e) {
                Common.logException(e);
                // Any failure is logged and reported with the generic error text.
                webService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return webService;
        }

        @Override
        protected void onPostExecute(GuarantorResidentsGetWs webService) {
            // A finishing activity gets no UI update.
            if (isFinishing())
                return;
            // The timeout is checked first and logs out, whatever the message says.
            if (webService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(GuarantorResidentSelectionActivity.this);
            } else if (!webService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(GuarantorResidentSelectionActivity.this, webService.getErrorMessage());
            } else {
                // Both lists are cleared before refilling, so they stay the same length and
                // nothing is added twice.
                mResidents.clear();
                mResidents.addAll(webService.getResidents());
                mRows.clear();
                for (GuarantorResident resident : mResidents)
                    mRows.add(resident.getFullName());
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
