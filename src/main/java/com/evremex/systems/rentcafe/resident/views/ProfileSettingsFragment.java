/*
 * Reads the resident when the screen is built and, once the read succeeds, hands it to addSettings
 * for the subclass's switches. Each switch flip writes the new value into mResident through its
 * setter, then starts a save that sends the whole resident with its four vehicles. Reads and saves
 * share one task class, and its onPostExecute chooses the outcome: a timeout logs out, an error is
 * shown, and a successful read builds the switches.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.AsyncTask;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Resident;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.ProfileGetWs;
import com.evremex.systems.rentcafe.resident.webservices.ProfileSetWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

import java.util.function.Consumer;

/**
 * Base of the settings screens that show some of the resident's profile settings as switches:
 * the resident is read with ProfileGetWs, and each change is saved at once with ProfileSetWs.
 */
public abstract class ProfileSettingsFragment extends PlainScreenFragment {
    /**
     * Kept so that onPostExecute can pass it to addSettings after the read.
     */
    private LinearLayout mContent;
    /**
     * Setters from addSwitch change this object in place before each save sends it.
     */
    protected Resident mResident;

    /** Adds the screen's switches for the resident read. */
    protected abstract void addSettings(LinearLayout content, Resident resident);

    @Override
    protected void addContent(LinearLayout content) {
        mContent = content;
        // false makes this a read.
        new ProfileTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A switch that sets the resident's value and saves the profile when flipped. */
    protected SwitchCompat addSwitch(LinearLayout content, String label, boolean checked, Consumer<Boolean> setter) {
        SwitchCompat swt = new SwitchCompat(getContext());
        swt.setText(label);
        swt.setChecked(checked);
        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        // The listener is attached after setChecked, so setting the initial state does not start a
        // save.
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setter.accept(isChecked);
            // Each flip starts its own save task.
            new ProfileTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        content.addView(swt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return swt;
    }

    /** Reads the resident, or saves it when save is set. */
    private class ProfileTask extends AsyncTask<Void, Void, Void> {
        private final boolean mSave;
        /**
         * Holds whichever service ran, so that onPostExecute can check its error code.
         */
        private WebServiceUtil mWebService;
        /**
         * Empty means success; onPostExecute shows any other value.
         */
        private String mError = "";

        ProfileTask(boolean save) {
            mSave = save;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                if (mSave) {
                    ProfileSetWs webService = new ProfileSetWs();
                    mWebService = webService;
                    webService.setResident(mResident);
                    webService.setVehicle1(mResident.getVehicle1());
                    webService.setVehicle2(mResident.getVehicle2());
                    webService.setVehicle3(mResident.getVehicle3());
                    webService.setVehicle4(mResident.getVehicle4());
                    webService.profileSet(getActivity());
                } else {
                    ProfileGetWs webService = new ProfileGetWs();
                    mWebService = webService;
                    webService.getProfile(getActivity());
                    // Only a returned resident replaces mResident.
                    if (webService.getResident() != null)
                        mResident = webService.getResident();
                }
                // Picks up the errors the service records instead of throwing.
                mError = mWebService.getErrorMessage();
            } catch (Exception ex) {
                Common.logException(ex);
                // Uses the exception's message when it has one, else the general message.
                mError = ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : getString(R.string.err_msg_general);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                return;
            Common.hideProgressDialog(getActivity());
            // A successful save adds nothing, since the switch already shows the new value.
            if (mWebService != null && mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                Common.timeoutLogout(getActivity());
            else if (!mError.isEmpty())
                Common.createInformationDialog(getActivity(), "", mError);
            else if (!mSave && mResident != null)
                addSettings(mContent, mResident);
        }
    }
}
