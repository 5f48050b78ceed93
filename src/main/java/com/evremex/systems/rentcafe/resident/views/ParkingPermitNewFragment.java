/*
 * Builds the new-permit form and sends it. addContent reads the zones from the arguments and gives
 * mPermit default dates the first time. It then adds a zone spinner, five vehicle fields and two
 * date buttons, each opening a DatePickerDialog that edits the permit's Calendar in place and
 * refreshes both labels. save copies the spinner choice and the trimmed fields into mPermit and
 * starts SavePermitTask. On success the task shows a toast, tells every ParkingPermitListFragment
 * in the same manager to reload and pops the form off the back stack.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.classes.ParkingZone;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.ParkingPermitCreateWs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The parking permit form opened from ParkingPermitListFragment: a zone of the property
 * (BUNDLE_KEY_ZONES), the vehicle, and the start and end dates (the time of day of now, a day
 * apart unless changed). Saved by ParkingPermitCreateWs; the permit tabs then read their lists
 * again.
 */
public class ParkingPermitNewFragment extends PlainScreenFragment {
    public static final String BUNDLE_KEY_ZONES = "bundle_key_parking_zones";
    /**
     * Day only; the time of day is kept in the permit but not shown.
     */
    private static final String DATE_PATTERN = "MM/dd/yyyy";

    /**
     * Refilled from the arguments on every addContent; spinner positions match this list by index.
     */
    private final ArrayList<ParkingZone> mZones = new ArrayList<>();
    /**
     * Lives as long as the fragment, so picked dates survive a rebuilt view; save overwrites only
     * the zone and vehicle fields.
     */
    private final ParkingPermit mPermit = new ParkingPermit();
    private Spinner mZone;
    private EditText mMake;
    private EditText mModel;
    private EditText mColor;
    private EditText mPlateState;
    private EditText mPlateNumber;

    @Override
    protected int getDefaultTitle() {
        return R.string.parking_permit_new;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void addContent(LinearLayout content) {
        // Cleared first so a rebuilt view does not list each zone twice.
        mZones.clear();
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_ZONES) != null)
            mZones.addAll((ArrayList<ParkingZone>) getArguments().getSerializable(BUNDLE_KEY_ZONES));
        // Defaults are set only once: start is now and end is the same moment a day later, e.g.
        // 10:30 today to 10:30 tomorrow.
        if (mPermit.getStartDate() == null) {
            mPermit.setStartDate(Calendar.getInstance());
            Calendar end = Calendar.getInstance();
            end.add(Calendar.DAY_OF_MONTH, 1);
            mPermit.setEndDate(end);
        }

        addText(content, getString(R.string.parking_zone));
        ArrayList<String> zoneNames = new ArrayList<>();
        for (ParkingZone zone : mZones)
            zoneNames.add(zone.getParkingZoneName());
        mZone = new Spinner(getContext());
        // Entries follow the order of mZones, which save relies on to map the selected position
        // back to a zone id.
        mZone.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, zoneNames));
        content.addView(mZone);
        mMake = addField(content, R.string.parking_vehicle_make);
        mModel = addField(content, R.string.parking_vehicle_model);
        mColor = addField(content, R.string.parking_vehicle_color);
        mPlateState = addField(content, R.string.parking_plate_state);
        mPlateNumber = addField(content, R.string.parking_plate_number);
        // Both labels are filled by showDates just below.
        Button start = addButton(content, "");
        Button end = addButton(content, "");
        showDates(start, end);
        // The Calendar itself is passed, so the picker changes the permit's date directly, and
        // both labels are redrawn afterwards.
        start.setOnClickListener(v -> pickDate(mPermit.getStartDate(), () -> showDates(start, end)));
        end.setOnClickListener(v -> pickDate(mPermit.getEndDate(), () -> showDates(start, end)));
        addButton(content, getString(R.string.parking_save)).setOnClickListener(v -> save());
    }

    private EditText addField(LinearLayout content, int hint) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setSingleLine(true);
        content.addView(field);
        return field;
    }

    private Button addButton(LinearLayout content, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        content.addView(button);
        return button;
    }

    private void showDates(Button start, Button end) {
        start.setText(getString(R.string.parking_start_date, Formatter.fromCalendarToString(mPermit.getStartDate(), DATE_PATTERN)));
        end.setText(getString(R.string.parking_end_date, Formatter.fromCalendarToString(mPermit.getEndDate(), DATE_PATTERN)));
    }

    /** Changes the day of the date, keeping its time of day. */
    private void pickDate(Calendar date, Runnable onPicked) {
        new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            // Calendar.set with year, month and day keeps the hour and minute; the picker's month
            // is zero-based, like Calendar's.
            date.set(year, month, day);
            onPicked.run();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void save() {
        // A position outside the list, e.g. -1 when there are no zones, gives zone id 0.
        int zone = mZone.getSelectedItemPosition();
        mPermit.setZoneId(zone >= 0 && zone < mZones.size() ? mZones.get(zone).getParkingZoneId() : 0);
        mPermit.getVehicle().setMake(mMake.getText().toString().trim());
        mPermit.getVehicle().setModel(mModel.getText().toString().trim());
        mPermit.getVehicle().setColor(mColor.getText().toString().trim());
        mPermit.getVehicle().setLicensePlateState(mPlateState.getText().toString().trim());
        mPermit.getVehicle().setLicensePlateNumber(mPlateNumber.getText().toString().trim());
        // Sends the fields as they are, trimmed and possibly empty; the outcome is read from the
        // web service in onPostExecute.
        new SavePermitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SavePermitTask extends AsyncTask<Void, Void, Void> {
        private final ParkingPermitCreateWs mWebService = new ParkingPermitCreateWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.savePermit(getActivity(), mPermit);
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null)
                return;
            Common.hideProgressDialog(getActivity());
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                Toast.makeText(getActivity(), R.string.parking_permit_saved, Toast.LENGTH_SHORT).show();
                // Every list tab in this manager reloads, whether it shows active or all permits.
                for (Fragment fragment : getParentFragmentManager().getFragments()) {
                    if (fragment instanceof ParkingPermitListFragment)
                        ((ParkingPermitListFragment) fragment).loadPermits();
                }
                // Pops the form so the list it replaced comes back.
                getParentFragmentManager().popBackStack();
            }
        }
    }
}
