/*
 * Loads parking permits and zones in the background and lists them as text rows in an inner
 * column. addContent creates that column and calls loadPermits. The LoadPermitsTask asks
 * ParkingPermitsGetWs for active or all permits, as set by the show-all argument read in onCreate.
 * On success it replaces both lists and redraws through showPermits. The zone list also feeds the
 * new-permit form that the activity's action button opens, and that form calls loadPermits after
 * saving.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.classes.ParkingZone;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.ParkingPermitsGetWs;

import java.util.ArrayList;

/**
 * A tab of parking permits in CommonActivity: the active ones, or all with BUNDLE_KEY_SHOW_ALL.
 * Each row shows the zone, the vehicle and the dates; the action button opens the permit form.
 */
public class ParkingPermitListFragment extends PlainScreenFragment implements CommonActivity.ActionButtonListener {
    public static final String BUNDLE_KEY_SHOW_ALL = "bundle_key_show_all";
    /**
     * Month/day/year followed by a 12-hour time and an AM/PM marker.
     */
    private static final String DATE_PATTERN = "MM/dd/yyyy hh:mm aa";

    /**
     * Changed only by a successful response, and replaced whole each time, so rows never pile up.
     */
    private final ArrayList<ParkingPermit> mPermits = new ArrayList<>();
    private final ArrayList<ParkingZone> mZones = new ArrayList<>();
    private LinearLayout mContent;
    private boolean mShowAll = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; missing arguments mean active permits only.
        mShowAll = getArguments() != null && getArguments().getBoolean(BUNDLE_KEY_SHOW_ALL, false);
    }

    @Override
    protected int getDefaultTitle() {
        return 0;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // An inner column lets showPermits clear and redraw the rows without removing the other
        // views in content.
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        content.addView(mContent);
        loadPermits();
    }

    @Override
    public void onActionButtonPressed() {
        if (getActivity() == null)
            return;
        ParkingPermitNewFragment fragment = new ParkingPermitNewFragment();
        Bundle args = new Bundle();
        // The copy is a snapshot, so a reload while the form is open does not change the form's
        // zones; the form reads them under BUNDLE_KEY_ZONES.
        args.putSerializable(ParkingPermitNewFragment.BUNDLE_KEY_ZONES, new ArrayList<>(mZones));
        fragment.setArguments(args);
        // The form replaces the activity's content area, and Back returns to the list.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_activity_common_content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** Reads the permits again, e.g. after one was saved. */
    public void loadPermits() {
        // Skipped while detached, since the request needs the activity.
        if (getActivity() != null)
            new LoadPermitsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showPermits() {
        // Does nothing before addContent built the column or once the fragment is detached.
        if (mContent == null || getContext() == null)
            return;
        mContent.removeAllViews();
        // An empty list shows the notice, and the loop below adds nothing.
        if (mPermits.isEmpty())
            addText(mContent, getString(R.string.parking_no_permits));
        for (ParkingPermit permit : mPermits) {
            String zoneName = "";
            // Zones are matched by id; the last match wins, and a permit whose zone is not listed
            // shows an empty name.
            for (ParkingZone zone : mZones) {
                if (zone.getParkingZoneId() == permit.getZoneId())
                    zoneName = zone.getParkingZoneName();
            }
            // Arguments go in the order make, model, plate, zone, start, end to fill the
            // placeholders of parking_permit_details.
            addText(mContent, getString(R.string.parking_permit_details, permit.getVehicle().getMake(), permit.getVehicle().getModel(),
                    permit.getVehicle().getLicensePlateNumber(), zoneName,
                    Formatter.fromCalendarToString(permit.getStartDate(), DATE_PATTERN),
                    Formatter.fromCalendarToString(permit.getEndDate(), DATE_PATTERN)));
        }
    }

    private class LoadPermitsTask extends AsyncTask<Void, Void, Void> {
        private final ParkingPermitsGetWs mWebService = new ParkingPermitsGetWs();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getPermits(getActivity(), mShowAll);
            } catch (Exception e) {
                Common.logException(e);
                // Any exception becomes the general message, which onPostExecute shows through
                // showErrorMessage.
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null)
                return;
            // A timeout is checked first and signs the user out; on this and on an error the shown
            // rows stay as they were.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                mPermits.clear();
                mPermits.addAll(mWebService.getPermits());
                mZones.clear();
                mZones.addAll(mWebService.getZones());
                showPermits();
            }
        }
    }
}
