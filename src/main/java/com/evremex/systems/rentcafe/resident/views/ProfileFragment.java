/*
 * Loads the selected profile from the server in a background task and lays it out as text rows and
 * buttons below the title that PlainScreenFragment builds. addContent keeps the column and starts
 * the first load. Each later load, after an edit or a certificate retry, cancels any running one
 * first. Only a successful result replaces mResident and mResidentProfiles, after which
 * showProfile rebuilds everything below the title. A profile picked in ProfileSelectionActivity is
 * passed on to the activity's caller, and the activity finishes.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.Resident;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.webservices.ProfileGetWs;

import java.util.ArrayList;

/**
 * The resident's profile (opened in BlankActivity for result 7): the details the server holds
 * for the selected profile, with buttons to edit them (ProfileEditFragment), to switch to another
 * profile of the account (returned as bundle_key_selected_profile) and to sign out (returned as
 * bundle_key_log_out).
 */
public class ProfileFragment extends PlainScreenFragment implements ProfileEditFragment.ProfileEditCallback {
    /**
     * onActivityResult acts only on results that carry this request code.
     */
    private static final int REQUEST_CODE_PROFILE_SELECTION = 4;

    /**
     * Null until addContent runs; kept so that showProfile can rebuild the rows after each load.
     */
    private LinearLayout mContent;
    /**
     * The latest load, kept so that a new load or onStop can cancel it.
     */
    private ProfileGetTask mProfileGetTask;
    private Resident mResident;
    /**
     * Holds the account's profiles from the last successful load; the switch button appears only
     * when there is more than one.
     */
    private final ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<>();

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_profile;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // Stored before the load starts, because the task's onPostExecute fills this column.
        mContent = content;
        loadProfile();
    }

    @Override
    public void onStop() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the progress dialog
        // is still hidden.
        if (mProfileGetTask != null)
            mProfileGetTask.cancel(true);
        super.onStop();
    }

    @Override
    public void onProfileEditCompleted(boolean updatedEmail) {
        // The email notice appears only when the edit changed the email, but the profile is
        // reloaded either way so the rows show the saved values.
        if (updatedEmail && getActivity() != null)
            Common.createInformationDialog(getActivity(), "", getString(R.string.profile_email_changed_message));
        loadProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a profile that was actually picked passes; a back press returns RESULT_CANCELED and
        // the screen stays open.
        if (requestCode == REQUEST_CODE_PROFILE_SELECTION && resultCode == Activity.RESULT_OK && data != null
                && data.getSerializableExtra("bundle_key_selected_profile") != null && getActivity() != null) {
            // Passes the chosen profile on under the same key to whoever started this screen's
            // activity.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle_key_selected_profile", data.getSerializableExtra("bundle_key_selected_profile")));
            getActivity().finish();
        }
    }

    private void loadProfile() {
        // Cancelling first keeps two loads from both writing mResident and the rows.
        if (mProfileGetTask != null)
            mProfileGetTask.cancel(true);
        mProfileGetTask = new ProfileGetTask();
        mProfileGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Rebuilds the rows below the title from mResident. */
    private void showProfile() {
        if (mContent == null)
            return;
        // Index 0 is the title, which is always present because getDefaultTitle is never 0 here.
        // Removing at index 1 until one child remains drops the previous load's rows and buttons.
        while (mContent.getChildCount() > 1)
            mContent.removeViewAt(1);

        // trim drops the joining space when a name part is empty; for example "" and "Lee" give
        // "Lee".
        addText(mContent, (mResident.getFirstName() + " " + mResident.getLastName()).trim());
        addRow(getString(R.string.profile_nick_name), mResident.getNickName());
        addRow(getString(R.string.email), mResident.getEmail());
        // The phone labels come from the resident data; with no label, addRow shows just the
        // number.
        addRow(mResident.getPhoneLabel1(), mResident.getPhone1());
        addRow(mResident.getPhoneLabel2(), mResident.getPhone2());
        addRow(mResident.getPhoneLabel3(), mResident.getPhone3());
        addRow(getString(R.string.profile_phone_sms), mResident.getSMSPhoneNumber());
        if (Common.getResidentProfile(getActivity()).shouldShowPreferredMoC())
            addRow(getString(R.string.profile_moc), Formatter.fromMethodOfContactToString(getContext(), mResident.getPreferredMoC()));
        // A vehicle slot is shown unless its make, model and plate are all empty. For example
        // "Ford", "Focus" and "" give "Ford Focus " trimmed to "Ford Focus".
        for (Vehicle vehicle : new Vehicle[]{mResident.getVehicle1(), mResident.getVehicle2(), mResident.getVehicle3(), mResident.getVehicle4()}) {
            if (vehicle != null && !(vehicle.getMake() + vehicle.getModel() + vehicle.getLicensePlateNumber()).isEmpty())
                addRow(getString(R.string.profile_vehicles), (vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getLicensePlateNumber()).trim());
        }

        addButton(getString(R.string.edit), () -> {
            ProfileEditFragment fragment = ProfileEditFragment.newInstance(mResident, getString(R.string.menu_profile));
            // With this fragment as target, ProfileEditFragment can call onProfileEditCompleted,
            // and the back stack entry brings this screen back.
            fragment.setTargetFragment(this, 0);
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.container_activity_blank_content, fragment)
                    .addToBackStack(ProfileEditFragment.FRAGMENT_NAME)
                    .commit();
        });
        if (mResidentProfiles.size() > 1) {
            addButton(getString(R.string.profile_switch), () -> {
                Intent intent = new Intent(getActivity(), ProfileSelectionActivity.class);
                // The list is passed as a Serializable extra under the key that
                // ProfileSelectionActivity reads.
                intent.putExtra("bundle_key_profiles", mResidentProfiles);
                // Started from the fragment so that the result arrives in this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_PROFILE_SELECTION);
            });
        }
        addButton(getString(R.string.sign_out), () -> {
            // Sign-out is not done here; the activity's caller gets the flag under HomeActivity's
            // key.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(HomeActivity.BUNDLE_KEY_LOG_OUT, true));
            getActivity().finish();
        });
    }

    private void addRow(String label, String value) {
        // A null or blank value adds no row, and a null or empty label leaves only the value. For
        // example "Mobile" and " 555 " give "Mobile: 555".
        if (value != null && !value.trim().isEmpty())
            addText(mContent, (label != null && !label.isEmpty() ? label + ": " : "") + value.trim());
    }

    private void addButton(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        mContent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The web service's error fields hold any failure from doInBackground, and onPostExecute reads
     * them on the main thread.
     */
    private class ProfileGetTask extends AsyncTask<Void, Void, Void> {
        private final ProfileGetWs mWebService = new ProfileGetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                mWebService.getProfile(getActivity());
            } catch (RentCafeResidentException ex) {
                // Resident errors keep their own message, certificate failures get an error code
                // for the retry dialog, and anything else is logged and shown as the general
                // message.
                mWebService.setErrorMessage(ex.getMessage());
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception ex) {
                Common.logException(ex);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have left its activity or lost its view while the request ran, so
            // nothing is touched in that case.
            if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                return;
            Common.hideProgressDialog(getActivity());
            // Checks run in order: timeout, certificate, then an error message or missing
            // resident. Only a result that passes all of them replaces the state.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                // The dialog's retry runs loadProfile again, which starts a fresh task.
                Common.getInvalidCertificateAlertDialog(getActivity(), ProfileFragment.this::loadProfile).show();
            } else if (!mWebService.getErrorMessage().isEmpty() || mWebService.getResident() == null) {
                Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage().isEmpty() ? getString(R.string.err_msg_general) : mWebService.getErrorMessage());
            } else {
                mResident = mWebService.getResident();
                // Cleared before refilling so that a reload does not duplicate profiles.
                mResidentProfiles.clear();
                mResidentProfiles.addAll(mWebService.getResidentProfiles());
                showProfile();
            }
        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null)
                Common.hideProgressDialog(getActivity());
        }
    }
}
