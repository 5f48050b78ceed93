/*
 * Lets a resident edit profile fields, contact and SMS preferences, up to four vehicles and
 * server-defined custom tables, then saves them through web services. onCreate keeps an unchanged
 * resident and an editable copy. updateView fills every control from the copy and attaches
 * listeners that write each edit straight back into it, so the copy is the state that the save and
 * back paths read. Custom tables arrive through CustomTableGetTask and are drawn by
 * updateCustomTableView, which also builds the FormValidator used at save time. Saving validates
 * the form, then runs CustomTableSetTask followed by ProfileSetTask when custom tables exist, or
 * ProfileSetTask alone otherwise; back navigation compares the two residents and asks before
 * discarding changes.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CustomTable;
import com.evremex.systems.rentcafe.resident.classes.CustomTableColumn;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.Resident;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.ProfileCustomTableGetWs;
import com.evremex.systems.rentcafe.resident.webservices.ProfileCustomTableSetWs;
import com.evremex.systems.rentcafe.resident.webservices.ProfileSetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for allowing resident to edit their profile
 */
public class ProfileEditFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "profile_edit_fragment";

    /**
     * The same key names the unedited resident in both the arguments bundle built by newInstance
     * and the saved-state bundle built by onSaveInstanceState, so onCreate can read it from either
     * place.
     */
    private static final String BUNDLE_KEY_ORIGINAL_RESIDENT = "original_resident";
    /**
     * Found only in saved state or in arguments that carry it. When present, onCreate restores the
     * edited copy from it instead of cloning a fresh one, so unsaved edits survive the fragment
     * being recreated.
     */
    private static final String BUNDLE_KEY_EDITED_RESIDENT = "edited_resident";

    /**
     * At most one task of each kind is tracked. Every start site cancels the previous instance
     * before replacing it, and onStop cancels all three, so a stale task does not deliver results
     * after a newer one has started.
     */
    private ProfileSetTask mProfileSetTask;
    private CustomTableGetTask mCustomTableGetTask;
    private CustomTableSetTask mCustomTableSetTask;
    
    /**
     * Stays empty when no title was passed; onResume then falls back to the menu_profile string,
     * and it also does so for a null value.
     */
    private String mTitle = "";
    
    /**
     * Stores our original, unedited, resident. Used to check if we should show the "Are you sure <br/>
     * you want to discard your changes?"-message if the user tries to leave this fragment.
     */
    private Resident mOriginalResident;
    
    /**
     * Stores the edited resident.
     */
    private Resident mEditedResident;

    /**
     * Stores the edited custom tables.
     */
    private final ArrayList<CustomTable> mEditedCustomTables = new ArrayList<>();

    /**
     * Validates the form before submitting.
     */
    private FormValidator mFormValidator= null;

    /**
     * Reset at the start of every profile save. It is set only after a successful save whose email
     * differs from the original, ignoring case, and it is then handed to the target fragment
     * through ProfileEditCallback.
     */
    private boolean mShouldShowEmailChangedMessage = false;

    /**
     * Packs the resident and the title into the arguments under the keys onCreate reads. The
     * edited-resident key is not set here, so a newly created instance starts from a clone of the
     * passed resident.
     */
    public static ProfileEditFragment newInstance(Resident resident, String title) {
        ProfileEditFragment fragment = new ProfileEditFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT, resident);
        // The title key is a literal rather than a constant; onCreate reads it back with the same
        // literal, so both must change together.
        bundle.putString("bundle_key_fragment_title", title);
        fragment.setArguments(bundle);

        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment; without it the save action never appears and nothing can be submitted.
        setHasOptionsMenu(true);
        
        if (getArguments() != null) {
            // Read by cast from the arguments. A bundle without this key leaves the field null,
            // which the null check further down replaces with an empty Resident.
            mOriginalResident = (Resident) getArguments().getSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT);
            
            // The edited copy is taken from the saved state or the arguments when they carry one;
            // otherwise it is cloned below.
            if(getArguments().containsKey(BUNDLE_KEY_EDITED_RESIDENT)) {
                mEditedResident = (Resident) getArguments().getSerializable(BUNDLE_KEY_EDITED_RESIDENT);
            }

            if (getArguments().containsKey("bundle_key_fragment_title")){
                mTitle = getArguments().getString("bundle_key_fragment_title");
            }
        }
        
        // Saved state wins over arguments: after recreation both residents come from what
        // onSaveInstanceState stored, replacing the values just read from the arguments. The check
        // is on the edited key because both keys are always written together.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_EDITED_RESIDENT)) {
            mOriginalResident = (Resident) savedInstanceState.getSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT);
            mEditedResident = (Resident) savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_RESIDENT);
        }

        // Make sure that the resident and its vehicles are not null.
        if(mOriginalResident == null) {
            mOriginalResident = new Resident();
        }

        // Done before the clone below, so the copy is made from a resident whose four vehicle
        // slots are filled. updateView and onOptionsItemSelected then read each vehicle and call
        // its setters without null checks.
        if (mOriginalResident.getVehicle1() == null) {
            mOriginalResident.setVehicle1(new Vehicle());
        }

        if (mOriginalResident.getVehicle2() == null) {
            mOriginalResident.setVehicle2(new Vehicle());
        }

        if (mOriginalResident.getVehicle3() == null) {
            mOriginalResident.setVehicle3(new Vehicle());
        }

        if (mOriginalResident.getVehicle4() == null) {
            mOriginalResident.setVehicle4(new Vehicle());
        }

        if(mEditedResident == null) {
            // Only the copy is mutated by the listeners. mOriginalResident stays as the reference
            // that onBackClicked compares against and that the save result uses to detect email
            // and SMS number changes.
            mEditedResident = mOriginalResident.clone();
        }
        
        // Custom tables are fetched only when the resident flags them. Otherwise
        // mEditedCustomTables stays empty, the custom-table section is never built, and saving
        // goes straight to ProfileSetTask.
        if (mEditedResident.showCustomTables()) {
            if (mCustomTableGetTask != null) {
                mCustomTableGetTask.cancel(true);
            }
            mCustomTableGetTask = new CustomTableGetTask();
            // THREAD_POOL_EXECUTOR runs this fetch in parallel with other AsyncTasks instead of
            // queuing it on the default serial executor.
            mCustomTableGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        // Pads the root view by the system gesture insets and returns CONSUMED, so child views
        // receive no further insets and the form stays clear of edge gesture areas.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemGestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
            // Apply the insets.
            v.setPadding(systemGestures.left, systemGestures.top,
                    systemGestures.right, systemGestures.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        
        // updateView binds every control to mEditedResident, so a recreated view shows the current
        // edits rather than the original values.
        return updateView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // check for user inactivity
        Common.checkUserInactivity(getActivity());
        
        // Hide the keyboard.
        Common.hideSoftKeyboard(getActivity());
        
        // A non-empty title from the arguments takes priority, otherwise the generic profile
        // string is used. The action bar's own title is cleared further down while this custom
        // title is applied here.
        Common.setCustomTitle(getActivity(), (mTitle!=null && !mTitle.isEmpty()) ? mTitle : getString(R.string.menu_profile));

        // The cast requires the host activity to be an AppCompatActivity; the styling below is
        // skipped when it has no support action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if(actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            // show our custom action bar close button instead of the back button
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Swaps the up arrow for a close icon while keeping the up affordance enabled, so
            // leaving reads as cancelling the edit.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        // Window styling runs whether or not an action bar exists, so the status bar matches the
        // action bar colour.
        Window window = getActivity().getWindow();
        // setStatusBarColor takes effect only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so
        // the flag is added before the colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // The view was bound to mEditedResident in onCreateView, so edits made before leaving are
        // kept. The push switch is read again here because the settings screen opened from this
        // page can change the permission while the fragment is paused.
        if (getView() != null) {
            boolean areNotificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            // This switch is display-only, disabled in updateView. Its state mirrors the system
            // notification setting and is never stored in mEditedResident.
            SwitchCompat notificationsSwitch = getView().findViewById(R.id.switch_fragment_profile_edit_push_notifications);
            notificationsSwitch.setChecked(areNotificationsEnabled);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both residents are written so onCreate can restore them as a pair. The original is
        // needed again to decide whether leaving should prompt about discarding changes and to
        // detect email and SMS changes after saving.
        outState.putSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT, mOriginalResident);
        outState.putSerializable(BUNDLE_KEY_EDITED_RESIDENT, mEditedResident);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStop() {
        // Cancelling stops onPostExecute from running for these tasks; AsyncTask calls each one's
        // onCancelled instead.
        try {
            if (mProfileSetTask != null) {
                mProfileSetTask.cancel(true);
            }
            if (mCustomTableGetTask != null) {
                mCustomTableGetTask.cancel(true);
            }
            if (mCustomTableSetTask != null) {
                mCustomTableSetTask.cancel(true);
            }
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
        
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the save menu; onPrepareOptionsMenu then decides which of the menu's items stay
        // visible.
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Override layout and only show our save button.
        for (int ix = 0; ix < menu.size(); ix++) {
            MenuItem menuItem = menu.getItem(ix);
            menuItem.setVisible(menuItem.getItemId() == R.id.action_save);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save is ignored without a view because validation reads the controls; the call then
        // falls through to super, as do all other items.
        if (item.getItemId() == R.id.action_save && getView() != null) {
            // Save changes.
            Common.hideSoftKeyboard(getActivity());

            // Data Validation
            boolean hasData = true;

            // Each year section reuses the same child ids, so the layout and its edit text are
            // looked up inside that section's view rather than from the root.
            View vehicle1YearLayout = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_1_year);
            TextInputLayout input = vehicle1YearLayout.findViewById(R.id.input_list_item_edit_text);
            TextInputEditText text = vehicle1YearLayout.findViewById(R.id.txt_list_item_edit_text);

            // A year is rejected only when it is set (above 0) and lies outside 1900 to 2100; 0
            // means blank and passes. For example 1850 and 2150 fail while 1900 and 2100 pass.
            // Each failing field requests focus, so with several bad years the focus ends on the
            // last one checked.
            if (mEditedResident.getVehicle1() != null && mEditedResident.getVehicle1().getYear() > 0 &&
                    (mEditedResident.getVehicle1().getYear() < 1900 || mEditedResident.getVehicle1().getYear() > 2100)) {
                input.setErrorEnabled(true);
                input.setError("Invalid Year");
                text.requestFocus();
                hasData = false;
            } else {
                // Clearing here removes an error left by an earlier failed save or by the year
                // watcher in updateView.
                input.setError("");
                input.setErrorEnabled(false);
            }

            // Same rule for vehicle 2, reusing the input and text locals for this section's
            // controls.
            View vehicle2YearLayout = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_2_year);
            input = vehicle2YearLayout.findViewById(R.id.input_list_item_edit_text);
            text = vehicle2YearLayout.findViewById(R.id.txt_list_item_edit_text);
            if (mEditedResident.getVehicle2() != null && mEditedResident.getVehicle2().getYear() > 0 &&
                    (mEditedResident.getVehicle2().getYear() < 1900 || mEditedResident.getVehicle2().getYear() > 2100)) {
                input.setErrorEnabled(true);
                input.setError("Invalid Year");
                text.requestFocus();
                hasData = false;
            } else {
                input.setError("");
                input.setErrorEnabled(false);
            }

            View vehicle3YearLayout = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_3_year);
            input = vehicle3YearLayout.findViewById(R.id.input_list_item_edit_text);
            text = vehicle3YearLayout.findViewById(R.id.txt_list_item_edit_text);
            if (mEditedResident.getVehicle3() != null && mEditedResident.getVehicle3().getYear() > 0 &&
                    (mEditedResident.getVehicle3().getYear() < 1900 || mEditedResident.getVehicle3().getYear() > 2100)) {
                input.setErrorEnabled(true);
                input.setError("Invalid Year");
                text.requestFocus();
                hasData = false;
            } else {
                input.setError("");
                input.setErrorEnabled(false);
            }

            // Vehicle 4 check; after this block the input and text locals point at vehicle 4's
            // controls.
            View vehicle4YearLayout = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_4_year);
            input = vehicle4YearLayout.findViewById(R.id.input_list_item_edit_text);
            text = vehicle4YearLayout.findViewById(R.id.txt_list_item_edit_text);
            if (mEditedResident.getVehicle4() != null && mEditedResident.getVehicle4().getYear() > 0 &&
                    (mEditedResident.getVehicle4().getYear() < 1900 || mEditedResident.getVehicle4().getYear() > 2100)) {
                input.setErrorEnabled(true);
                input.setError("Invalid Year");
                text.requestFocus();
                hasData = false;
            } else {
                input.setError("");
                input.setErrorEnabled(false);
            }

            // The preferred method of contact is required only when the resident profile shows
            // that section, and Undefine and None both count as no choice. A failure is signalled
            // by recolouring the spinner title rather than by an error message, and the title
            // turns black again on the next save once a choice is made.
            View mocLayout = getView().findViewById(R.id.section_fragment_profile_edit_preferred_moc);
            TextView lbl = mocLayout.findViewById(R.id.title_list_item_spinner);
            // The resident profile is fetched again here rather than kept from updateView.
            ResidentProfile rp = Common.getResidentProfile(getActivity());
            if (rp.shouldShowPreferredMoC() &&
                    (mEditedResident.getPreferredMoC() == Common.ProfilePreferredMethodOfContact.Undefine
                            || mEditedResident.getPreferredMoC() == Common.ProfilePreferredMethodOfContact.None)) {
                hasData = false;
                lbl.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
            } else {
                lbl.setTextColor(Color.BLACK);
            }

            // Validate Email Address
            hasData = hasData && Formatter.isValidEmail(((TextView)getView().findViewById(R.id.section_fragment_profile_edit_email)
                    .findViewById(R.id.txt_list_item_edit_text))
                    .getText().toString().trim());

            // Validate Custom Tables
            if (mEditedCustomTables != null && mEditedCustomTables.size() > 0) {
                // mFormValidator exists whenever mEditedCustomTables is non-empty, because
                // CustomTableGetTask fills the list and calls updateCustomTableView, which builds
                // the validator, in the same step. Because of the &&, validate runs only when
                // every other check passed, so custom-field errors appear once the rest of the
                // form is valid.
                hasData = hasData && mFormValidator.validate();
            }
            
            if(hasData) {
                // Save changes.
                Common.hideSoftKeyboard(getActivity());
                try {
                    // With custom tables, saving is a chain: CustomTableSetTask stores the tables
                    // and, only on success, starts ProfileSetTask. Without them ProfileSetTask
                    // runs alone. The profile is therefore not sent when the custom-table save
                    // fails.
                    if (mEditedCustomTables != null && mEditedCustomTables.size() > 0){
                        if (mCustomTableSetTask != null) {
                            mCustomTableSetTask.cancel(true);
                        }
                        mCustomTableSetTask = new CustomTableSetTask();
                        mCustomTableSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        if (mProfileSetTask != null) {
                            mProfileSetTask.cancel(true);
                        }
                        mProfileSetTask = new ProfileSetTask();
                        mProfileSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
            // Returns true for the save item whether or not validation passed, marking the click
            // as handled either way.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Binds every field to mEditedResident and installs listeners that write edits back into it.
     * This runs from onCreateView, so displayed values always come from mEditedResident.
     */
    private View updateView(View rootView) {
        // The resident profile supplies the feature flags that decide which sections are visible,
        // while mEditedResident supplies the values shown in them.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // isNAFormat is true when the profile's country code is null, empty, "us" or "ca",
        // compared ignoring case; for example "CA" gives true and "gb" false. It only decides
        // whether the plain phone fields are pre-formatted with PhoneNumberUtils when they are
        // filled.
        boolean isNAFormat = residentProfile.getCountryCode() == null || residentProfile.getCountryCode().length() == 0 ||
                        residentProfile.getCountryCode().equalsIgnoreCase("us") ||
                        residentProfile.getCountryCode().equalsIgnoreCase("ca");

        // NICK NAME
        //
        View section = rootView.findViewById(R.id.section_fragment_profile_edit_nick_name);
        TextInputLayout input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_nick_name));

        TextView txt = section.findViewById(R.id.txt_list_item_edit_text);
        txt.setInputType(InputType.TYPE_CLASS_TEXT);
        // setText runs before the watcher is attached, so filling the field does not write back
        // into mEditedResident. Fields throughout this method follow that order, which keeps an
        // untouched form equal to the original for onBackClicked.
        txt.setText(mEditedResident.getNickName());
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every change writes the whole text back, so mEditedResident matches the field at
                // all times and the save path reads values from it rather than from the views.
                mEditedResident.setNickName(s.toString());
            }
        });


        // EMAIL
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_email);
        // Final so the watcher below can set or clear this layout's error.
        final TextInputLayout emailLayout = section.findViewById(R.id.input_list_item_edit_text);
        emailLayout.setHint(getString(R.string.email));

        TextView emailTxt = section.findViewById(R.id.txt_list_item_edit_text);
        emailTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailTxt.setText(mEditedResident.getEmail());
        emailTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The email is stored even when invalid; validity decides only the error shown
                // here and the check made at save time.
                mEditedResident.setEmail(s.toString());

                // An empty field shows no error while typing, but at save time its empty text is
                // still passed to Formatter.isValidEmail.
                if (mEditedResident.getEmail() != null && mEditedResident.getEmail().length() > 0) {
                    if (Formatter.isValidEmail(mEditedResident.getEmail())) {
                        // Valid Entry.
                        emailLayout.setError(null);
                        emailLayout.setErrorEnabled(false);
                    } else {
                        // Invalid Entry.
                        emailLayout.setErrorEnabled(true);
                        emailLayout.setError(getString(R.string.invalid_email));
                    }
                } else {
                    // Field is empty -- clear the error.
                    emailLayout.setError(null);
                    emailLayout.setErrorEnabled(false);
                }
            }
        });


        // PHONE
        //
        boolean showPhoneCountryPicker = residentProfile.showPhoneCountryPicker();
        // showPhoneCountryPicker chooses one of two layouts for each phone: the plain one
        // formatted by PhoneNumberFormattingTextWatcher, or the "_new" one paired with a
        // CountryCodePicker. One of each pair is made visible here, and the matching branch below
        // binds only that one.
        rootView.findViewById(R.id.section_fragment_profile_edit_phone_1).setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.section_fragment_profile_edit_phone_1_new).setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.section_fragment_profile_edit_phone_2).setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.section_fragment_profile_edit_phone_2_new).setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.section_fragment_profile_edit_phone_3).setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.section_fragment_profile_edit_phone_3_new).setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.section_fragment_profile_edit_phone_sms).setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.section_fragment_profile_edit_phone_sms_new).setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        // The plain-layout disclosure shows only when marketing SMS is off, and the new-layout
        // disclosure only when it is on; since they also need opposite picker choices, at most one
        // of the two is visible.
        rootView.findViewById(R.id.lbl_fragment_profile_edit_sms_marketing_disclosure).setVisibility((!showPhoneCountryPicker && !mEditedResident.showMarketingSMS()
        ) ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.lbl_fragment_profile_edit_sms_new_marketing_disclosure).setVisibility((showPhoneCountryPicker && mEditedResident.showMarketingSMS()
        ) ? View.VISIBLE : View.GONE);

        final EditText phone1;
        // For the picker variant, registerCarrierNumberEditText ties the number field to the
        // picker and setFullNumber loads the stored number into both. Edits are then stored from
        // getFullNumberWithPlus, so the saved value is the picker's full number with its plus
        // sign.
        if (showPhoneCountryPicker){
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_1_new);
            final TextInputLayout input1 = section.findViewById(R.id.input_fragment_profile_edit_phone1);
            phone1 = section.findViewById(R.id.txt_fragment_profile_edit_phone1);
            final CountryCodePicker ccp1 = rootView.findViewById(R.id.ccp_fragment_profile_edit_phone1);
            // Phone 1 is shown only when the resident has a label for it, and that label in lower
            // case becomes the hint. Locale.US makes the lower-casing the same whatever the device
            // language.
            section.setVisibility(!mEditedResident.getPhoneLabel1().isEmpty() ? View.VISIBLE : View.GONE);
            input1.setHint(mEditedResident.getPhoneLabel1().toLowerCase(Locale.US));
            ccp1.registerCarrierNumberEditText(phone1);
            ccp1.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccp1.setAutoDetectedCountry(false);
            // Loaded before the watcher is attached, so filling the number is not recorded as an
            // edit.
            ccp1.setFullNumber(mEditedResident.getPhone1());

            phone1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // The picker's full number is stored rather than the Editable's text, so the
                    // selected country code is included.
                    mEditedResident.setPhone1(ccp1.getFullNumberWithPlus());
                }
            });
        }
        else {
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_1);
            section.setVisibility(mEditedResident.getPhoneLabel1().length() > 0 ? View.VISIBLE : View.GONE);

            input = section.findViewById(R.id.input_list_item_edit_text);
            input.setHint(mEditedResident.getPhoneLabel1().toLowerCase(Locale.US));

            phone1 = section.findViewById(R.id.txt_list_item_edit_text);
            phone1.setInputType(InputType.TYPE_CLASS_PHONE);
            // The formatting watcher is added before setText so it also sees the loaded text. The
            // write-back watcher is added only after setText, so loading is not recorded as an
            // edit.
            phone1.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            String ph = mEditedResident.getPhone1();
            // Numbers for North American country codes are pre-formatted with
            // PhoneNumberUtils.formatNumber; any other country shows the stored value unchanged.
            phone1.setText(isNAFormat ? PhoneNumberUtils.formatNumber(ph) : ph);
            phone1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the displayed text, formatting characters included. Only the
                    // save-success path strips non-digits later, and only from the SMS number.
                    mEditedResident.setPhone1(s.toString());
                }
            });
        }

        // Phones 2 and 3 repeat the phone 1 binding with their own labels, ids and setters.
        final EditText phone2;
        if (showPhoneCountryPicker){
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_2_new);
            final TextInputLayout input2 = section.findViewById(R.id.input_fragment_profile_edit_phone2);
            phone2 = section.findViewById(R.id.txt_fragment_profile_edit_phone2);
            final CountryCodePicker ccp2 = rootView.findViewById(R.id.ccp_fragment_profile_edit_phone2);
            section.setVisibility(mEditedResident.getPhoneLabel2().length() > 0 ? View.VISIBLE : View.GONE);
            input2.setHint(mEditedResident.getPhoneLabel2().toLowerCase(Locale.US));
            ccp2.registerCarrierNumberEditText(phone2);
            ccp2.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccp2.setAutoDetectedCountry(false);
            ccp2.setFullNumber(mEditedResident.getPhone2());

            phone2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone2(ccp2.getFullNumberWithPlus());
                }
            });
        }
        else {
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_2);
            section.setVisibility(mEditedResident.getPhoneLabel2().length() > 0 ? View.VISIBLE : View.GONE);

            input = section.findViewById(R.id.input_list_item_edit_text);
            input.setHint(mEditedResident.getPhoneLabel2().toLowerCase(Locale.US));

            phone2 = section.findViewById(R.id.txt_list_item_edit_text);
            phone2.setInputType(InputType.TYPE_CLASS_PHONE);
            phone2.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            String ph = mEditedResident.getPhone2();
            phone2.setText(isNAFormat ? PhoneNumberUtils.formatNumber(ph) : ph);
            phone2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone2(s.toString());
                }
            });
        }

        final EditText phone3;
        if (showPhoneCountryPicker){
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_3_new);
            final TextInputLayout input3 = section.findViewById(R.id.input_fragment_profile_edit_phone3);
            phone3 = section.findViewById(R.id.txt_fragment_profile_edit_phone3);
            final CountryCodePicker ccp3 = rootView.findViewById(R.id.ccp_fragment_profile_edit_phone3);
            section.setVisibility(mEditedResident.getPhoneLabel3().length() > 0 ? View.VISIBLE : View.GONE);
            input3.setHint(mEditedResident.getPhoneLabel3().toLowerCase(Locale.US));
            ccp3.registerCarrierNumberEditText(phone3);
            ccp3.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccp3.setAutoDetectedCountry(false);
            ccp3.setFullNumber(mEditedResident.getPhone3());

            phone3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone3(ccp3.getFullNumberWithPlus());
                }
            });
        }
        else {
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_3);
            section.setVisibility(mEditedResident.getPhoneLabel3().length() > 0 ? View.VISIBLE : View.GONE);

            input = section.findViewById(R.id.input_list_item_edit_text);
            input.setHint(mEditedResident.getPhoneLabel3().toLowerCase(Locale.US));

            phone3 = section.findViewById(R.id.txt_list_item_edit_text);
            phone3.setInputType(InputType.TYPE_CLASS_PHONE);
            phone3.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            String ph= mEditedResident.getPhone3();
            phone3.setText(isNAFormat ? PhoneNumberUtils.formatNumber(ph) : ph);
            phone3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone3(s.toString());
                }
            });

        }

        // The SMS number has no label check: its visibility depends only on the picker choice
        // above, and its hint is a fixed string.
        final EditText phoneSms;
        if (showPhoneCountryPicker){
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_sms_new);
            final TextInputLayout inputSms = section.findViewById(R.id.input_fragment_profile_edit_phone_sms);
            phoneSms = section.findViewById(R.id.txt_fragment_profile_edit_phone_sms);
            final CountryCodePicker ccpSms = rootView.findViewById(R.id.ccp_fragment_profile_edit_phone_sms);
            inputSms.setHint(getString(R.string.profile_phone_sms));
            ccpSms.registerCarrierNumberEditText(phoneSms);
            ccpSms.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccpSms.setAutoDetectedCountry(false);
            ccpSms.setFullNumber(mEditedResident.getSMSPhoneNumber());

            phoneSms.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setSMSPhoneNumber(ccpSms.getFullNumberWithPlus());
                }
            });
        }
        else {
            section = rootView.findViewById(R.id.section_fragment_profile_edit_phone_sms);

            input = section.findViewById(R.id.input_list_item_edit_text);
            input.setHint(getString(R.string.profile_phone_sms));

            phoneSms = section.findViewById(R.id.txt_list_item_edit_text);
            phoneSms.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneSms.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            phoneSms.setText(isNAFormat ? PhoneNumberUtils.formatNumber(mEditedResident.getSMSPhoneNumber())
                    : mEditedResident.getSMSPhoneNumber());
            phoneSms.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // After a successful save this value is compared with the original. When
                    // verification codes are in use and the two differ, the activity is finished
                    // with a log-out flag in its result.
                    mEditedResident.setSMSPhoneNumber(s.toString());
                }
            });
        }


        // SMS
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_sms);
        // The plain SMS switch is hidden whenever SMS is hidden, double opt-in applies or
        // marketing SMS applies. Together with the two sections below, this leaves at most one of
        // the plain, double opt-in and marketing SMS sections visible.
        section.setVisibility(mEditedResident != null && (mEditedResident.hideSMSOption() || mEditedResident.showDoubleOptIn() || mEditedResident.showMarketingSMS())
                ? View.GONE : View.VISIBLE);
        section.setContentDescription(getString(R.string.profile_sms_message));
        SwitchCompat swt = rootView.findViewById(R.id.switch_fragment_profile_edit_allow_sms);
        // Checked means not opted out. The listener stores the inverse of the switch, so turning
        // it off sets opted-out to true.
        swt.setChecked(mEditedResident != null && !mEditedResident.isOptOutOfSMS());
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setIsOptOutOfSMS(!isChecked);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        section = rootView.findViewById(R.id.section_fragment_profile_edit_sms_double_opt_in);
        // Shown only when double opt-in applies and SMS is not hidden; its switch stores the
        // opted-in state directly.
        section.setVisibility(mEditedResident != null && (mEditedResident.hideSMSOption() || !mEditedResident.showDoubleOptIn())
                ? View.GONE : View.VISIBLE);
        section.setContentDescription(getString(R.string.profile_sms_message));
        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_allow_sms_double_opt_in);
        swt.setChecked(mEditedResident != null && mEditedResident.isDoubleOptInOptedIn());
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setDoubleOptInIsOptedIn(isChecked);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Shared by both disclosure labels. It opens the profile's SMS disclosure URL in a
        // WebViewFragment and falls back to a fixed default when that URL is null or empty. The
        // web view is added on top of this fragment rather than replacing it and goes on the back
        // stack, so going back returns here with the view and its edits still in place.
        View.OnClickListener smsDisclosureClickListener = v -> {
            String sslURL = residentProfile.getSMSDisclosureURL();
            WebViewFragment webViewFragment = WebViewFragment.newInstance(((sslURL != null && !sslURL.isEmpty()) ? sslURL : "https://www.sms-disclosure.example"), "",
                    true, true, "", Common.WebViewType.General,"", "","");

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_activity_blank_content, webViewFragment, "lease_renewal_signing");
            fragmentTransaction.addToBackStack("lease_renewal_signing");
            fragmentTransaction.commit();
        };
        rootView.findViewById(R.id.lbl_fragment_profile_edit_sms_disclosure).setOnClickListener(smsDisclosureClickListener);
        rootView.findViewById(R.id.lbl_fragment_profile_edit_sms_disclosure_double_opt_in).setOnClickListener(smsDisclosureClickListener);

        // Marketing SMS
        section = rootView.findViewById(R.id.section_fragment_profile_edit_sms_marketing);
        // Shown only when marketing SMS applies without double opt-in. Any nonzero status shows as
        // checked, and toggling stores 1 or 0.
        section.setVisibility(mEditedResident != null && mEditedResident.showMarketingSMS() && !mEditedResident.showDoubleOptIn() ? View.VISIBLE : View.GONE);
        section.setContentDescription(getString(R.string.profile_sms_marketing_message));
        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_allow_sms_marketing);
        swt.setChecked(mEditedResident != null && mEditedResident.getMarketingSMSOptInStatus() != 0);
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setMarketingSMSOptInStatus(isChecked ? 1 : 0);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // MOC
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_preferred_moc);
        // The same profile flag gates the method-of-contact requirement in onOptionsItemSelected.
        section.setVisibility(residentProfile.shouldShowPreferredMoC() ? View.VISIBLE : View.GONE);
        
        TextView textView = section.findViewById(R.id.title_list_item_spinner);
        textView.setText(getString(R.string.profile_moc));
        String[] methodOfContactList = getResources().getStringArray(R.array.profile_preferred_method_of_contact);
        // The stored method is turned into its display string and looked up in the resource array.
        // A value not in the array gives -1, and the spinner then starts on index 0.
        int selectedIndex = Arrays.asList(methodOfContactList).indexOf(
                Formatter.fromMethodOfContactToString(getActivity(), mEditedResident.getPreferredMoC()));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, methodOfContactList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) section.findViewById(R.id.spinner_list_item_spinner);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection((selectedIndex < 0 || selectedIndex >= methodOfContactList.length) ? 0 : selectedIndex);
        // Spinner usually reports its first selection to this listener once it is laid out, so
        // whichever index the spinner starts on is also written back through this listener.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards the array access; any other position leaves the stored
                // method unchanged.
                if (methodOfContactList.length > position && position >= 0) {
                    mEditedResident.setPreferredMoC(
                            Formatter.fromStringToMethodOfContact(getActivity(), methodOfContactList[position]));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
                

        // BULLETIN BOARD
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_wall_display_name);
        // The display name, email digest and private-message sections all depend on
        // showBulletinBoard.
        section.setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);

        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_wall_display_name));

        txt = section.findViewById(R.id.txt_list_item_edit_text);
        txt.setInputType(InputType.TYPE_CLASS_TEXT);
        txt.setText(mEditedResident.getWallDisplayName());
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.setWallDisplayName(s.toString());
            }
        });
        
        section = rootView.findViewById(R.id.section_fragment_profile_edit_bb_email_notification);
        // Kept in a final local because section is reassigned to later sections before the dialog
        // callback runs, and that callback must still update this section's text.
        final View emailDigestSection = section;
        section.setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);

        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_wall_email_option));
        // The field starts as the none string and becomes daily or weekly only for those two
        // digest values; any other value shows as none.
        String emailPref = getString(R.string.none);
        if (mEditedResident != null) {
            if (mEditedResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily) {
                emailPref = getString(R.string.daily);
            } else if (mEditedResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly) {
                emailPref = getString(R.string.weekly);
            }
        }
        TextInputEditText emailPrefText = section.findViewById(R.id.txt_list_item_edit_text);
        emailPrefText.setText(emailPref);
        // Builds three entries: a blank one at position 0, then daily and weekly. The callback
        // compares the chosen text with the daily and weekly strings, ignoring case; the blank
        // entry, or any other text, stores None and shows the none string. For example position 2
        // stores Weekly and shows the weekly string.
        View.OnClickListener emailDigestClickListener = view -> {
            ArrayList<String> options = new ArrayList<>();
            options.add("");
            options.add(getString(R.string.daily));
            options.add(getString(R.string.weekly));

            IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setOptions(options);
            dropDown.setTitle(getString(R.string.profile_wall_email_option));
            dropDown.setOnOptionSelectedListener((parent, item, position) -> {
                // Positions outside 0 to 2, or a null item, are ignored and leave the digest
                // unchanged.
                if (position < 0 || position > 2 || item == null) return;

                String emailOption = getString(R.string.none);
                if (item.compareToIgnoreCase(getString(R.string.daily)) == 0) {
                    mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Daily);
                    emailOption = getString(R.string.daily);
                } else if (item.compareToIgnoreCase(getString(R.string.weekly)) == 0) {
                    mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Weekly);
                    emailOption = getString(R.string.weekly);
                } else {
                    mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.None);
                }
                ((TextInputEditText) emailDigestSection.findViewById(R.id.txt_list_item_edit_text)).setText(emailOption);
            });
            dropDown.showOptionsDialog();
        };
        // The text field is made non-focusable and clickable, and the same listener is put on the
        // field, its layout and the whole section, so a tap anywhere opens the dialog instead of
        // the keyboard.
        section.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        section.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        section.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(emailDigestClickListener);
        section.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        section.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        section.findViewById(R.id.input_list_item_edit_text).setOnClickListener(emailDigestClickListener);
        section.setClickable(true);
        section.setOnClickListener(emailDigestClickListener);

        // Allow Bulletin Board PM
        //
        rootView.findViewById(R.id.section_fragment_profile_edit_bb_dm).setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);

        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_allow_pms_from_wall);
        swt.setChecked(mEditedResident != null && mEditedResident.allowPMsFromWall());
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setAllowPMsFromWall(isChecked);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // SUBSCRIPTIONS
        // Allow Resident to receive opt in for voice calls.
        //
        rootView.findViewById(R.id.btn_fragment_profile_edit_voice_calls_info).setOnClickListener(v ->
                Common.createInformationDialog(getActivity(), "", getString(R.string.profile_voice_call_subscription_notes)));

        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_allow_opt_in_voice);
        swt.setChecked(mEditedResident != null && mEditedResident.isSubscribeToVoiceCalls());
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setSubscribeToVoiceCalls(isChecked);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Allow Resident to receive opt in for emails.
        //
        rootView.findViewById(R.id.btn_fragment_profile_edit_email_info).setOnClickListener(v ->
                Common.createInformationDialog(getActivity(), "", getString(R.string.profile_email_subscription_notes)));

        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_email_opt_in);
        swt.setChecked(mEditedResident != null && mEditedResident.isSubscribeToEmails());
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setSubscribeToEmails(isChecked);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // PUSH NOTIFICATIONS
        // Allow Resident to receive push notifications.
        //
        final boolean areNotificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        // Opens the system app-details screen for this package, where notification permission is
        // managed; onResume refreshes the switch when the user comes back.
        rootView.findViewById(R.id.btn_fragment_profile_edit_push_notifications).setOnClickListener(v -> {
            Uri uri = Uri.fromParts("package",
                    getActivity().getPackageName(), null);
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(uri);
            startActivity(intent);
        });

        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_push_notifications);
        swt.setChecked(areNotificationsEnabled);
        // Disabled so the switch only mirrors the system setting; it has no change listener and is
        // not part of the saved profile.
        swt.setEnabled(false);

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Hidden when either of the two concierge flags of the resident profile is set.
        rootView.findViewById(R.id.section_fragment_profile_edit_email_concierge).setVisibility(residentProfile.shouldHideConcierge()
                || residentProfile.shouldHideConciergePreferences() ? View.GONE : View.VISIBLE);

        rootView.findViewById(R.id.btn_fragment_profile_edit_email_concierge_info).setOnClickListener(v ->
                Common.createInformationDialog(getActivity(), "", getString(R.string.profile_email_concierge_notes)));
        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_email_concierge);
        // Turning the switch on while the resident is not yet flagged asks for confirmation first,
        // with the switch already showing on. Continue keeps it on and sets the flag. Cancel
        // switches it off, which calls this listener again with false and stores false. Turning it
        // off, or on when already flagged, stores the state directly.
        swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (isChecked && !mEditedResident.shouldUpdateConciergePreferenceEmail()){
                Common.createWarningDialog(getActivity(),
                        getString(R.string.profile_email_concierge_confirm_title),
                        getString(R.string.profile_email_concierge_confirm_message), getString(R.string.label_continue), getString(android.R.string.cancel),
                        (dialog, which) -> {
                            buttonView.setChecked(true);
                            mEditedResident.setShouldUpdateConciergePreferenceEmail(true);
                        }, (dialog, which) -> {
                            buttonView.setChecked(false);
                            mEditedResident.setShouldUpdateConciergePreferenceEmail(false);
                            dialog.cancel();
                        });
            }
            else {
                mEditedResident.setShouldUpdateConciergePreferenceEmail(isChecked);
            }
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));



        // UTILITY BILLING - STATEMENT TYPE
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_ub);
        // Final copy because section moves on to later sections before the dropdown callback
        // writes to this one.
        final View ubSection = section;
        // Visibility and the displayed text come from mOriginalResident, while a selection from
        // the dropdown is written to mEditedResident.
        section.setVisibility(mOriginalResident.isUBProperty() ? View.VISIBLE : View.GONE);

        // When the stored statement type is Unknown and has never been changed, the property's
        // default type is displayed instead. Only the text is affected; the resident's stored type
        // is not changed by this.
        boolean showDefault = (mOriginalResident.getUBStatementType() == Common.ProfileUBStatementType.Unknown
                && !mOriginalResident.hasChangedUBStatementType());

        String ubStatementTypeText = Formatter.fromUBStatementTypeToString(getContext(),
                showDefault ? mOriginalResident.getUBStatementTypeDefault() : mOriginalResident.getUBStatementType());
        ((TextInputEditText)section.findViewById(R.id.txt_list_item_edit_text)).setText(ubStatementTypeText);

        ((TextInputLayout)section.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_ub_title));

        // Options come from the statement-type string array; the chosen text is mapped back with
        // Formatter.fromStringToUBStatementType and shown as chosen. Positions outside 0 to 3, or
        // a null item, are ignored.
        View.OnClickListener ubStatementTypeClickListener = v -> {
            List<String> options = Arrays.asList(getResources().getStringArray(R.array.profile_utility_billing_statement_type));

            IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setOptions(options);
            dropDown.setTitle(getString(R.string.profile_ub_title));
            dropDown.setOnOptionSelectedListener((parent, item, position) -> {
                if (position < 0 || position > 3 || item == null) return;

                mEditedResident.setUBStatementType(Formatter.fromStringToUBStatementType(getActivity(), item));
                ((TextInputEditText) ubSection.findViewById(R.id.txt_list_item_edit_text)).setText(item);
            });
            dropDown.showOptionsDialog();
        };
        section.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        section.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        section.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(ubStatementTypeClickListener);
        section.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        section.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        section.findViewById(R.id.input_list_item_edit_text).setOnClickListener(ubStatementTypeClickListener);
        section.setClickable(true);
        section.setOnClickListener(ubStatementTypeClickListener);


        // UTILITY BILLING - REFUND TYPE
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_ub_refund_type);
        final View ubRefundSection = section;
        // The refund type follows the same pattern with its own array, and only positions 0 and 1
        // are accepted.
        section.setVisibility(mOriginalResident.showUBRefundType() ? View.VISIBLE : View.GONE);

        String ubRefundTypeText = Formatter.fromUBRefundTypeToString(getContext(),
                mOriginalResident.getUBRefundType());
        ((TextInputEditText)section.findViewById(R.id.txt_list_item_edit_text)).setText(ubRefundTypeText);

        ((TextInputLayout)section.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_ub_refund_title));

        View.OnClickListener ubRefundTypeClickListener = v -> {
            List<String> options = Arrays.asList(getResources().getStringArray(R.array.profile_utility_billing_refund_type));

            IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setOptions(options);
            dropDown.setTitle(getString(R.string.profile_ub_refund_title));
            dropDown.setOnOptionSelectedListener((parent, item, position) -> {
                if (position < 0 || position > 1 || item == null) return;

                mEditedResident.setUBRefundType(Formatter.fromStringToUBRefundType(getActivity(), item));
                ((TextInputEditText) ubRefundSection.findViewById(R.id.txt_list_item_edit_text)).setText(item);
            });
            dropDown.showOptionsDialog();
        };
        section.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        section.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        section.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(ubRefundTypeClickListener);
        section.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        section.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        section.findViewById(R.id.input_list_item_edit_text).setOnClickListener(ubRefundTypeClickListener);
        section.setClickable(true);
        section.setOnClickListener(ubRefundTypeClickListener);






        // The RS marketing SMS switch shows as on only when the stored agreement is exactly 1.
        // Toggling stores 1 for on and 2 for off, so 0 is never written from here.
        boolean subscribeRSSMS = (mEditedResident != null && (mEditedResident.agreeToRSMarketingSMS() == 1));
        rootView.findViewById(R.id.section_fragment_profile_edit_rs_marketing_consent)
                .setVisibility(residentProfile.isShowRSMarketingConsent() ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.btn_fragment_profile_edit_rs_marketing_sms_info).setOnClickListener(v ->
                Common.createInformationDialog(getActivity(), "", getString(R.string.profile_rs_marketing_sms_info)));

        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_rs_marketing_sms);
        ((SwitchCompat)swt).setChecked(subscribeRSSMS);
        ((SwitchCompat)swt).setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setAgreeToRSMarketingSMS(isChecked ? 1 : 2);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // The email switch counts both 0 and 1 as on, while the SMS switch counts only 1. Toggling
        // again stores 1 for on and 2 for off.
        boolean subscribeRSEmail = (mEditedResident != null && (mEditedResident.agreeToRSMarketingEmail() == 0
                 || mEditedResident.agreeToRSMarketingEmail() == 1));
        rootView.findViewById(R.id.btn_fragment_profile_edit_rs_marketing_email_info).setOnClickListener(v ->
                Common.createInformationDialog(getActivity(), "", getString(R.string.profile_rs_marketing_email_info)));

        swt = rootView.findViewById(R.id.switch_fragment_profile_edit_rs_marketing_email);
        ((SwitchCompat)swt).setChecked(subscribeRSEmail);
        ((SwitchCompat)swt).setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setAgreeToRSMarketingEmail(isChecked ? 1 : 2);
        });

        swt.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        swt.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // VEHICLE 1
        //
        final Vehicle vehicle1 = mEditedResident.getVehicle1();
        // The four vehicle locals only seed the fields. The watchers call
        // mEditedResident.getVehicleN() again on every change, so they write into whichever
        // vehicle the edited resident holds at that moment.
        final Vehicle vehicle2 = mEditedResident.getVehicle2();
        final Vehicle vehicle3 = mEditedResident.getVehicle3();
        final Vehicle vehicle4 = mEditedResident.getVehicle4();
        final View vehicle1Layout = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1);
        final View vehicle2Layout = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2);
        final View vehicle3Layout = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3);
        final View vehicle4Layout = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4);

        // All four vehicle sections and the vehicle heading are shown only for the primary
        // resident. The year checks in onOptionsItemSelected still run on them when they are
        // hidden.
        vehicle1Layout.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle2Layout.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle3Layout.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle4Layout.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.lbl_fragment_profile_edit_vehicle).setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_make);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_make));

        // vehiclePlateNumber1 holds the vehicle 1 make field, and vehiclePlateNumber2, 3 and 4 are
        // likewise make fields. vehiclePlateNumber and the ...Txt fields hold the plate numbers.
        // The focus chain at the end of the method relies on these locals.
        final EditText vehiclePlateNumber1 = section.findViewById(R.id.txt_list_item_edit_text);
        vehiclePlateNumber1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehiclePlateNumber1.setText(vehicle1.getMake());
        vehiclePlateNumber1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle1().setMake(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_model);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_model));

        final EditText vehicleModel1 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleModel1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleModel1.setText(vehicle1.getModel());
        vehicleModel1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle1().setModel(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_year);
        // Final so the year watcher can set and clear this layout's error.
        final TextInputLayout vehicle1YearInput = section.findViewById(R.id.input_list_item_edit_text);
        vehicle1YearInput.setHint(getString(R.string.profile_vehicle_year));

        final EditText vehicle1YearText = section.findViewById(R.id.txt_list_item_edit_text);
        vehicle1YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A year of 0 or less shows as blank, which the watcher reads back as 0 on the next edit.
        vehicle1YearText.setText(vehicle1.getYear() > 0 ? Integer.toString(vehicle1.getYear()) : "");
        vehicle1YearText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text that Integer.parseInt cannot read, such as an empty field or ten digits
                    // like 9999999999 that exceed the int range, goes to the catch below. A parsed
                    // year gets an error only when it is above 0 and outside 1900 to 2100, the
                    // same rule the save check applies.
                    mEditedResident.getVehicle1().setYear(Integer.parseInt(s.toString()));
                    if (mEditedResident.getVehicle1().getYear() > 0) {
                        if (mEditedResident.getVehicle1().getYear() >= 1900 && mEditedResident.getVehicle1().getYear() <= 2100) {
                            vehicle1YearInput.setError(null);
                            vehicle1YearInput.setErrorEnabled(false);
                        } else {
                            vehicle1YearInput.setErrorEnabled(true);
                            vehicle1YearInput.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    } else {
                        vehicle1YearInput.setError(null);
                        vehicle1YearInput.setErrorEnabled(false);
                    }
                } catch (NumberFormatException e) {
                    // If a value saved to vehicle1.getYear() fails to parse to integer, reset vehicle year to 0/blank
                    try {
                        mEditedResident.getVehicle1().setYear(0);
                        // The watcher detaches itself so that setText("") does not call
                        // afterTextChanged again, and it reattaches so later typing is still
                        // tracked.
                        vehicle1YearText.removeTextChangedListener(this);
                        vehicle1YearText.setText("");
                        vehicle1YearText.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_color);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_color));

        final EditText vehicleColor1 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleColor1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleColor1.setText(vehicle1.getColor());
        vehicleColor1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle1().setColor(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_license_plate_number);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_plate));

        final EditText vehiclePlateNumber = section.findViewById(R.id.txt_list_item_edit_text);
        // Plate numbers use CAP_CHARACTERS, while make, model and colour use CAP_WORDS.
        vehiclePlateNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        vehiclePlateNumber.setText(vehicle1.getLicensePlateNumber());
        vehiclePlateNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle1().setLicensePlateNumber(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_license_plate_state);

        textView = section.findViewById(R.id.title_list_item_spinner);
        textView.setText(getString(R.string.profile_vehicle_plate_state));

        // One state/province array serves all four plate-state spinners, each with its own
        // adapter. A stored state that is null or not in the array gives -1, and that spinner
        // starts on index 0.
        String[] stateProvinceList = getResources().getStringArray(R.array.state_province);
        selectedIndex = Arrays.asList(stateProvinceList).indexOf(mEditedResident.getVehicle1().getLicensePlateState());

        spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stateProvinceList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner1 = section.findViewById(R.id.spinner_list_item_spinner);
        spinner1.setAdapter(spinnerArrayAdapter);
        spinner1.setSelection((selectedIndex < 0 || selectedIndex >= stateProvinceList.length) ? 0 : selectedIndex);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes the chosen entry into vehicle 1; positions outside the array are ignored.
                if (stateProvinceList.length > position && position >= 0) {
                    mEditedResident.getVehicle1().setLicensePlateState(stateProvinceList[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // VEHICLE 2
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_make);
        // Vehicles 2 to 4 repeat the vehicle 1 bindings against their own sections, year layouts
        // and getVehicleN() calls.
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_make));

        final EditText vehiclePlateNumber2 = section.findViewById(R.id.txt_list_item_edit_text);
        vehiclePlateNumber2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehiclePlateNumber2.setText(vehicle2.getMake());
        vehiclePlateNumber2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setMake(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_model);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_model));

        final EditText vehicleModel2 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleModel2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleModel2.setText(vehicle2.getModel());
        vehicleModel2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setModel(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_year);
        final TextInputLayout vehicle2YearInput = section.findViewById(R.id.input_list_item_edit_text);
        vehicle2YearInput.setHint(getString(R.string.profile_vehicle_year));

        final EditText vehicle2YearText = section.findViewById(R.id.txt_list_item_edit_text);
        vehicle2YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        vehicle2YearText.setText(vehicle2.getYear() > 0 ? Integer.toString(vehicle2.getYear()) : "");
        vehicle2YearText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mEditedResident.getVehicle2().setYear(Integer.parseInt(s.toString()));
                    if (mEditedResident.getVehicle2().getYear() > 0) {
                        if (mEditedResident.getVehicle2().getYear() >= 1900 && mEditedResident.getVehicle2().getYear() <= 2100) {
                            vehicle2YearInput.setError(null);
                            vehicle2YearInput.setErrorEnabled(false);
                        } else {
                            vehicle2YearInput.setErrorEnabled(true);
                            vehicle2YearInput.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    } else {
                        vehicle2YearInput.setError(null);
                        vehicle2YearInput.setErrorEnabled(false);
                    }
                } catch (NumberFormatException e) {
                    // If a value saved to vehicle2.getYear() fails to parse to integer, reset vehicle year to 0/blank
                    try {
                        mEditedResident.getVehicle2().setYear(0);
                        vehicle2YearText.removeTextChangedListener(this);
                        vehicle2YearText.setText("");
                        vehicle2YearText.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_color);
        final TextInputLayout vehicle2ColorInput = section.findViewById(R.id.input_list_item_edit_text);
        vehicle2ColorInput.setHint(getString(R.string.profile_vehicle_color));

        final EditText vehicleColor2 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleColor2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleColor2.setText(vehicle2.getColor());
        vehicleColor2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setColor(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_license_plate_number);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_plate));

        final EditText vehiclePlateNumber2Txt = section.findViewById(R.id.txt_list_item_edit_text);
        vehiclePlateNumber2Txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        vehiclePlateNumber2Txt.setText(vehicle2.getLicensePlateNumber());
        vehiclePlateNumber2Txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setLicensePlateNumber(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_license_plate_state);

        textView = section.findViewById(R.id.title_list_item_spinner);
        textView.setText(getString(R.string.profile_vehicle_plate_state));

        spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stateProvinceList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        selectedIndex = Arrays.asList(stateProvinceList).indexOf(mEditedResident.getVehicle2().getLicensePlateState());

        final Spinner spinner2 = section.findViewById(R.id.spinner_list_item_spinner);
        spinner2.setAdapter(spinnerArrayAdapter);
        spinner2.setSelection((selectedIndex < 0 || selectedIndex >= stateProvinceList.length) ? 0 : selectedIndex);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stateProvinceList.length > position && position >= 0) {
                    mEditedResident.getVehicle2().setLicensePlateState(stateProvinceList[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // VEHICLE 3
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_make);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_make));

        final EditText vehiclePlateNumber3 = section.findViewById(R.id.txt_list_item_edit_text);
        vehiclePlateNumber3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehiclePlateNumber3.setText(vehicle3.getMake());
        vehiclePlateNumber3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setMake(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_model);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_model));

        final EditText vehicleModel3 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleModel3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleModel3.setText(vehicle3.getModel());
        vehicleModel3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setModel(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_year);
        final TextInputLayout vehicle3YearInput = section.findViewById(R.id.input_list_item_edit_text);
        vehicle3YearInput.setHint(getString(R.string.profile_vehicle_year));

        final EditText vehicle3YearText = section.findViewById(R.id.txt_list_item_edit_text);
        vehicle3YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        vehicle3YearText.setText(vehicle3.getYear() > 0 ? Integer.toString(vehicle3.getYear()) : "");
        vehicle3YearText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mEditedResident.getVehicle3().setYear(Integer.parseInt(s.toString()));
                    if (mEditedResident.getVehicle3().getYear() > 0) {
                        if (mEditedResident.getVehicle3().getYear() >= 1900 && mEditedResident.getVehicle3().getYear() <= 2100) {
                            vehicle3YearInput.setError(null);
                            vehicle3YearInput.setErrorEnabled(false);
                        } else {
                            vehicle3YearInput.setErrorEnabled(true);
                            vehicle3YearInput.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    } else {
                        vehicle3YearInput.setError(null);
                        vehicle3YearInput.setErrorEnabled(false);
                    }
                } catch (NumberFormatException e) {
                    // If a value saved to vehicle3.getYear() fails to parse to integer, reset vehicle year to 0/blank
                    try {
                        mEditedResident.getVehicle3().setYear(0);
                        vehicle3YearText.removeTextChangedListener(this);
                        vehicle3YearText.setText("");
                        vehicle3YearText.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_color);
        final TextInputLayout vehicle3ColorInput = section.findViewById(R.id.input_list_item_edit_text);
        vehicle3ColorInput.setHint(getString(R.string.profile_vehicle_color));

        final EditText vehicleColor3 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleColor3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleColor3.setText(vehicle3.getColor());
        vehicleColor3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setColor(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_license_plate_number);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_plate));

        final EditText vehiclePlateNumber3Txt = section.findViewById(R.id.txt_list_item_edit_text);
        vehiclePlateNumber3Txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        vehiclePlateNumber3Txt.setText(vehicle3.getLicensePlateNumber());
        vehiclePlateNumber3Txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setLicensePlateNumber(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_license_plate_state);

        textView = section.findViewById(R.id.title_list_item_spinner);
        textView.setText(getString(R.string.profile_vehicle_plate_state));

        selectedIndex = Arrays.asList(stateProvinceList).indexOf(mEditedResident.getVehicle3().getLicensePlateState());

        spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stateProvinceList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner3 = section.findViewById(R.id.spinner_list_item_spinner);
        spinner3.setAdapter(spinnerArrayAdapter);
        spinner3.setSelection((selectedIndex < 0 || selectedIndex >= stateProvinceList.length) ? 0 : selectedIndex);
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stateProvinceList.length > position && position >= 0) {
                    mEditedResident.getVehicle3().setLicensePlateState(stateProvinceList[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        // VEHICLE 4
        //
        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_make);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_make));

        final EditText vehiclePlateNumber4 = section.findViewById(R.id.txt_list_item_edit_text);
        vehiclePlateNumber4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehiclePlateNumber4.setText(vehicle4.getMake());
        vehiclePlateNumber4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setMake(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_model);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_model));

        final EditText vehicleModel4 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleModel4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleModel4.setText(vehicle4.getModel());
        vehicleModel4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setModel(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_year);
        final TextInputLayout vehicle4YearInput = section.findViewById(R.id.input_list_item_edit_text);
        vehicle4YearInput.setHint(getString(R.string.profile_vehicle_year));

        final EditText vehicle4YearText = section.findViewById(R.id.txt_list_item_edit_text);
        vehicle4YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        vehicle4YearText.setText(vehicle4.getYear() > 0 ? Integer.toString(vehicle4.getYear()) : "");
        vehicle4YearText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mEditedResident.getVehicle4().setYear(Integer.parseInt(s.toString()));
                    if (mEditedResident.getVehicle4().getYear() > 0) {
                        if (mEditedResident.getVehicle4().getYear() >= 1900 && mEditedResident.getVehicle4().getYear() <= 2100) {
                            vehicle4YearInput.setError(null);
                            vehicle4YearInput.setErrorEnabled(false);
                        } else {
                            vehicle4YearInput.setErrorEnabled(true);
                            vehicle4YearInput.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    } else {
                        vehicle4YearInput.setError(null);
                        vehicle4YearInput.setErrorEnabled(false);
                    }
                } catch (NumberFormatException e) {
                    // If a value saved to vehicle4.getYear() fails to parse to integer, reset vehicle year to 0/blank
                    try {
                        mEditedResident.getVehicle4().setYear(0);
                        vehicle4YearText.removeTextChangedListener(this);
                        vehicle4YearText.setText("");
                        vehicle4YearText.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_color);
        final TextInputLayout vehicle4ColorInput = section.findViewById(R.id.input_list_item_edit_text);
        vehicle4ColorInput.setHint(getString(R.string.profile_vehicle_color));

        final EditText vehicleColor4 = section.findViewById(R.id.txt_list_item_edit_text);
        vehicleColor4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicleColor4.setText(vehicle4.getColor());
        vehicleColor4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setColor(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_license_plate_number);
        input = section.findViewById(R.id.input_list_item_edit_text);
        input.setHint(getString(R.string.profile_vehicle_plate));

        final EditText vehiclePlateNumber4Txt= section.findViewById(R.id.txt_list_item_edit_text);
        vehiclePlateNumber4Txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The last vehicle field uses the Done action, which the handler at the end of this method
        // turns into clearing focus and hiding the keyboard.
        vehiclePlateNumber4Txt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        vehiclePlateNumber4Txt.setText(vehicle4.getLicensePlateNumber());
        vehiclePlateNumber4Txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setLicensePlateNumber(s.toString());
            }
        });

        section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_license_plate_state);

        textView = section.findViewById(R.id.title_list_item_spinner);
        textView.setText(getString(R.string.profile_vehicle_plate_state));

        selectedIndex = Arrays.asList(stateProvinceList).indexOf(mEditedResident.getVehicle4().getLicensePlateState());

        spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stateProvinceList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner4 = section.findViewById(R.id.spinner_list_item_spinner);
        spinner4.setAdapter(spinnerArrayAdapter);
        spinner4.setSelection((selectedIndex < 0 || selectedIndex >= stateProvinceList.length) ? 0 : selectedIndex);
        spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stateProvinceList.length > position && position >= 0) {
                    mEditedResident.getVehicle4().setLicensePlateState(stateProvinceList[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });


        // The next-action chain runs make, model, year, colour and plate for each vehicle, and
        // each plate moves on to the next vehicle's make. Each handler returns true only for
        // IME_ACTION_NEXT, leaving any other action to the default handling.
        vehiclePlateNumber1.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleModel1.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleModel1.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicle1YearText.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicle1YearText.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleColor1.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleColor1.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehiclePlateNumber.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehiclePlateNumber.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehiclePlateNumber2.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehiclePlateNumber2.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleModel2.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleModel2.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicle2YearText.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicle2YearText.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleColor2.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleColor2.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehiclePlateNumber2Txt.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehiclePlateNumber2Txt.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehiclePlateNumber3.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehiclePlateNumber3.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleModel3.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleModel3.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicle3YearText.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicle3YearText.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleColor3.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleColor3.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehiclePlateNumber3Txt.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehiclePlateNumber3Txt.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehiclePlateNumber4.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehiclePlateNumber4.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleModel4.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleModel4.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicle4YearText.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicle4YearText.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehicleColor4.requestFocus();
                handled = true;
            }

            return handled;
        });

        vehicleColor4.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_NEXT) {
                vehiclePlateNumber4Txt.requestFocus();
                handled = true;
            }

            return handled;
        });

        // Ends the chain on the vehicle 4 plate: Done clears focus and hides the keyboard, and it
        // is the only action this handler consumes.
        vehiclePlateNumber4Txt.setOnEditorActionListener((textView1, i, keyEvent) -> {
            boolean handled = false;
            if (i == EditorInfo.IME_ACTION_DONE) {
                // once the last entry is done, just hide the keyboard
                vehiclePlateNumber4Txt.clearFocus();
                // Hide the keyboard.
                Common.hideSoftKeyboard(getActivity());
                handled = true;
            }

            return handled;
        });

        // At this point txt holds the bulletin board display-name field, because it was reassigned
        // after the nickname, and spinner is the preferred-method spinner.
        if (Common.IS_QA) {
            // Content descriptions for QA builds
            emailTxt.setContentDescription(getString(R.string.accessibility_id_fragment_profile_edit_txt_email));
            phone1.setContentDescription(getString(R.string.acc_id_profile_phone_1));
            phone2.setContentDescription(getString(R.string.acc_id_profile_phone_2));
            phone3.setContentDescription(getString(R.string.acc_id_profile_phone_3));
            phoneSms.setContentDescription(getString(R.string.acc_id_profile_phone_sms));
            rootView.findViewById(R.id.switch_fragment_profile_edit_allow_sms).setContentDescription(getString(R.string.acc_id_profile_sms_option));
            rootView.findViewById(R.id.section_fragment_profile_edit_preferred_moc).setContentDescription(getString(R.string.acc_id_profile_pmoc));
            spinner.setContentDescription(getString(R.string.accessibility_id_fragment_profile_edit_list_pmoc));
            txt.setContentDescription(getString(R.string.accessibility_id_fragment_profile_edit_txt_bb_display_name));
            emailDigestSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_email_option));
            rootView.findViewById(R.id.switch_fragment_profile_edit_allow_pms_from_wall).setContentDescription(getString(R.string.acc_id_profile_bulletin_board_pm));
            swt = rootView.findViewById(R.id.switch_fragment_profile_edit_allow_opt_in_voice);
            swt.setContentDescription(getString(R.string.acc_id_profile_subscribe_voice_call));
            swt = rootView.findViewById(R.id.switch_fragment_profile_edit_email_opt_in);
            swt.setContentDescription(getString(R.string.acc_id_profile_subscribe_email));
            swt = rootView.findViewById(R.id.switch_fragment_profile_edit_push_notifications);
            swt.setContentDescription(getString(R.string.acc_id_profile_notifications));
            vehiclePlateNumber1.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_make));
            vehicleModel1.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_model));
            vehicle1YearText.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_year));
            vehicleColor1.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_color));
            vehiclePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_plate));
            spinner1.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_state));
            vehiclePlateNumber2.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_make));
            vehicleModel2.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_model));
            vehicle2YearText.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_year));
            vehicleColor2.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_color));
            vehiclePlateNumber2Txt.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_plate));
            spinner2.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_state));
            vehiclePlateNumber3.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_make));
            vehicleModel3.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_model));
            vehicle3YearText.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_year));
            vehicleColor3.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_color));
            vehiclePlateNumber3Txt.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_plate));
            spinner3.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_state));
            vehiclePlateNumber4.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_make));
            vehicleModel4.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_model));
            vehicle4YearText.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_year));
            vehicleColor4.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_color));
            vehiclePlateNumber4Txt.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_plate));
            spinner4.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_state));
        }

        return rootView;
    }
    
    /**
     * Rebuilds the custom-table section from mEditedCustomTables. It removes the previous views,
     * then adds a title per table and one control per column, and replaces mFormValidator with a
     * new one that holds only the mandatory controls from this build. A column type of Label, List
     * or Text, matched ignoring case, picks the control; any other type adds nothing. Each control
     * writes into its CustomTableColumn, so mEditedCustomTables carries the edits that
     * CustomTableSetTask sends.
     */
    private void updateCustomTableView() {
        // Without a view there is nowhere to add controls, and the validator is not rebuilt
        // either.
        if (getView() == null) return;

        boolean choices = mEditedCustomTables != null && mEditedCustomTables.size() > 0;
        // hide section if no customizable items
        LinearLayout section = getView().findViewById(R.id.section_fragment_profile_edit_custom_table);
        // Clearing first keeps a second call from adding every control twice.
        section.removeAllViews();
        section.setVisibility(choices ? View.VISIBLE : View.GONE);
        if (!choices) return;

        // A new validator per build, so controls from an earlier build are no longer validated.
        mFormValidator = new FormValidator(getActivity());

        int margin = getResources().getDimensionPixelSize(R.dimen.margin);
        int smallMargin = getResources().getDimensionPixelSize(R.dimen.margin_extra_small);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // params serves titles and labels, and dropDownParams serves list and text inputs; both
        // start with small margins above and below and none at the sides.
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = smallMargin;
        params.topMargin = smallMargin;

        LinearLayout.LayoutParams dropDownParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        dropDownParams.leftMargin = 0;
        dropDownParams.rightMargin = 0;
        dropDownParams.bottomMargin = smallMargin;
        dropDownParams.topMargin = smallMargin;

        for (int cTable=0; cTable<mEditedCustomTables.size(); cTable++) {
            CustomTable customTable = mEditedCustomTables.get(cTable);

            // Custom Table Title
            TextView titleLabel = new TextView(getActivity());
            titleLabel.setLayoutParams(params);
            titleLabel.setText(customTable.getTableDisplayName());
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
            titleLabel.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            section.addView(titleLabel);

            for(int i=0; i<customTable.getColumns().size(); i++) {
                CustomTableColumn column = (CustomTableColumn) customTable.getColumns().get(i);

                if (column.getType().equalsIgnoreCase("Label")) {
                    // This changes the shared params object itself, so every title or label added
                    // with params after this point also gets the larger margins.
                    params.topMargin = margin;
                    params.bottomMargin = margin;

                    // Custom Table Label
                    TextView textLabel = new TextView(getActivity());
                    textLabel.setLayoutParams(params);
                    textLabel.setText(column.getDescription());
                    textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
                    textLabel.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
                    section.addView(textLabel);
                }
                else if (column.getType().equalsIgnoreCase("List")) {
                    // Custom Table Drop Down options
                    IconActionDropDown listDropDown = new IconActionDropDown(getActivity());
                    listDropDown.setLayoutParams(dropDownParams);
                    listDropDown.setOptions(column.getListOptions());
                    // Optional fields get the optional string after a space, while mandatory ones
                    // keep a trailing space.
                    listDropDown.setTitle(column.getDescription() + " " + (column.isMandatory() ? "" : getString(R.string.optional)));
                    // Preselects the stored value. A choice writes straight into the column, which
                    // is how mEditedCustomTables receives list edits.
                    listDropDown.selectOption(column.getData());
                    listDropDown.setOnOptionSelectedListener((parent, item, position) ->
                            column.setData(item));

                    // Mandatory lists join the validator with a rule that the column's data is
                    // non-blank after trimming; optional lists are never validated.
                    if (column.isMandatory()) {
                        listDropDown.setValidationMode(4);
                        listDropDown.addValidationRule((control) ->
                                column.getData() != null && column.getData().trim().length() > 0);
                        mFormValidator.addControl(listDropDown);
                    }
                    section.addView(listDropDown);
                }
                else if (column.getType().equalsIgnoreCase("Text")) {
                    // Custom Table Text options

                    final FormEditText valueInput = new FormEditText(getActivity());
                    valueInput.setLayoutParams(dropDownParams);
                    valueInput.setTitle(column.getDescription() + " " + (column.isMandatory() ? "" : getString(R.string.optional)));
                    valueInput.setHintColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
                    // Columns longer than 100 characters allow up to three lines and others one;
                    // for example a length of 150 gives three lines and 100 gives one.
                    valueInput.getEditText().setMaxLines(column.getTextLength() > 100 ? 3 : 1);
                    valueInput.getEditText().setMinLines(1);
                    valueInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    // Set before any watcher or filter below is attached, so the stored value is
                    // shown as stored. Phone and Date values are reformatted only on the first
                    // edit.
                    valueInput.getEditText().setText(column.getData());

                    if (column.isMandatory()) {
                        valueInput.setValidationMode(7);
                        // Validates the column data rather than the view text, and sets the
                        // required-field error on the layout or clears it to an empty string.
                        valueInput.addValidationRule((control) -> {
                            boolean isValid = column.getData() != null && column.getData().trim().length() > 0;
                            valueInput.getTextLayout()
                                    .setError(isValid ? "" : getString(R.string.required_field));
                            return isValid;
                        });
                        mFormValidator.addControl(valueInput);
                    }

                    // Money, Num and Int share a numeric keyboard with a decimal flag and the same
                    // filter; Phone, Date and any other text type follow in that order.
                    if (column.getTextType().equalsIgnoreCase("Money")
                            || column.getTextType().equalsIgnoreCase("Num")
                            || column.getTextType().equalsIgnoreCase("Int")) {
                        // Money/Num/Int Input type
                        valueInput.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        valueInput.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}
                            @Override
                            public void afterTextChanged(Editable s) {
                                column.setData(s.toString());
                            }
                        });

                        // Money/Num/Int Input filter
                        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                            for (int ix = start; ix < end; ix++) {
                                if (!Character.isDigit(source.charAt(ix))
                                        && !Character.toString(source.charAt(ix)).equals(".")) {
                                    return "";
                                }
                            }
                            return null;
                        };
                        // setFilters replaces the field's filter list with this single filter.
                        valueInput.getEditText().setFilters(new InputFilter[]{filter});
                    }
                    else if (column.getTextType().equalsIgnoreCase("Phone")) {
                        // Phone Input type
                        valueInput.getEditText().setRawInputType(InputType.TYPE_CLASS_PHONE);
                        // Phone Input formatter
                        valueInput.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }
                            @Override
                            public void afterTextChanged(Editable s) {
                                // Detaches itself while rewriting the text so the setText below
                                // does not call it again, and reattaches at the end.
                                valueInput.getEditText().removeTextChangedListener(this);

                                // Stores digits only and shows the PhoneNumberUtils form; for
                                // example typed text "(555) 123-4567" is stored as "5551234567".
                                // The cursor is moved to the end after each rewrite.
                                String data = s.toString().replaceAll("[^0-9]", "");
                                column.setData(data);

                                // Format value
                                valueInput.getEditText().setText(PhoneNumberUtils.formatNumber(data));
                                valueInput.getEditText().setSelection(valueInput.getEditText().getText().length());

                                valueInput.getEditText().addTextChangedListener(this);
                            }
                        });
                        // Phone Input filter
                        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                            for (int ix = start; ix < end; ix++) {
                                if (!Character.isDigit(source.charAt(ix))
                                        && !Character.toString(source.charAt(ix)).equals(" ")
                                        && !Character.toString(source.charAt(ix)).equals("(")
                                        && !Character.toString(source.charAt(ix)).equals(")")
                                        && !Character.toString(source.charAt(ix)).equals("-")) {
                                    return "";
                                }
                            }
                            return null;
                        };
                        valueInput.getEditText().setFilters(new InputFilter[]{filter});
                    }
                    else if (column.getTextType().equalsIgnoreCase("Date")) {
                        // Date Input type
                        valueInput.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        // MM/DD/YYYY hint when editing
                        valueInput.getEditText().setOnFocusChangeListener((v, hasFocus) ->
                                valueInput.setHint(hasFocus ? "MM/DD/YYYY" : ""));
                        // Date Input formatter
                        valueInput.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Rebuilds the text from its digits on every edit, so the slashes
                                // it inserts are stripped and added again each time. Each length
                                // step checks only the newest digit and drops it when it cannot
                                // belong to a valid value: month first, then day against that
                                // month's maximum, then a year starting 19 or 20. The result is
                                // stored in the column and shown with the cursor at the end.
                                valueInput.getEditText().removeTextChangedListener(this);

                                String value = s.toString();

                                String afterStr = "";

                                String revData = value.replaceAll("[^0-9]", "");
                                int revMonth = -1;
                                // Parses all the digits, but only the one- and two-digit branches
                                // use the result as the month. On empty text the parse fails and
                                // is caught, and the value stays -1 unused.
                                try { revMonth = Integer.parseInt(revData); } catch (Exception ex) { ex.printStackTrace(); }
                                int revDay = -1;
                                int revYear = -1;

                                // One digit: the month can start only with 0 or 1, so "3" is
                                // removed and "1" kept. Two digits: months outside 1 to 12 lose
                                // their second digit, so "13" becomes "1".
                                if (revData.length() == 1) {
                                    // month entry
                                    if (revMonth > 1) { revData = ""; }
                                }
                                else if (revData.length() == 2) {
                                    // month entry
                                    if (revMonth < 1 || revMonth > 12) { revData = revData.substring(0, 1); }
                                }
                                else if (revData.length() == 3) {
                                    // Three digits: the first day digit may be at most 3, and at
                                    // most 2 for month 02; for example "023" becomes "02" and
                                    // "124" becomes "12".
                                    int vZero = Integer.parseInt(revData.substring(0,2));
                                    revDay = Integer.parseInt(revData.substring(2,3));

                                    if ((vZero == 2 && revDay > 2) || (revDay > 3)) {
                                        revData = revData.substring(0, 2);
                                    }
                                }
                                else if (revData.length() == 4) {
                                    // day entry
                                    int vZero = Integer.parseInt(revData.substring(0,2));
                                    // Four digits: the day must be from 01 up to the month's
                                    // maximum, which is 29 for month 02, 30 for months 04, 06, 09
                                    // and 11, and 31 otherwise. For example "0431" becomes "043"
                                    // and "1200" becomes "120".
                                    int vMax = 31;

                                    if (vZero == 2) { vMax = 29; } // feb 29 day for leap year(no year check)
                                    else if (vZero == 4 || vZero == 6 || vZero == 9 || vZero == 11) {
                                        vMax = 30;
                                    }

                                    revDay = Integer.parseInt(revData.substring(2,4));

                                    if (revDay < 1) { revData = revData.substring(0, 3); }
                                    else if (revDay > vMax) { revData = revData.substring(0, 3); }
                                }
                                else if (revData.length() == 5) {
                                    // four digit year after month & 2 day entries length 5 && should start with 19 or 20
                                    revYear = Integer.parseInt(revData.substring(4));

                                    // Five digits: the year's first digit must be 1 or 2, so
                                    // "12310" becomes "1231". Six digits: its first two digits
                                    // must be 19 or 20, so "123121" becomes "12312". Seven and
                                    // eight digits are not checked.
                                    if (revYear < 1 || revYear > 2) { revData = revData.substring(0, 4); }
                                }
                                else if (revData.length() == 6) {
                                    // four digit year after month & 2 day entries length 6 && should start with 19 or 20
                                    revYear = Integer.parseInt(revData.substring(4));

                                    if (revYear < 19 || revYear > 20) { revData = revData.substring(0, 5); }
                                }

                                // More than eight digits keeps only the first eight, shaped as
                                // MM/DD/YYYY. Five to eight digits give MM/DD/ plus the year
                                // digits typed so far, three or four give MM/D or MM/DD, and one
                                // or two are shown bare; for example "04151" shows as "04/15/1".
                                if (revData.length() > 8) {
                                    // limit date & and format separation
                                    String day = revData.substring(2, 4);

                                    afterStr = String.format("%s/%s/%s",
                                            revData.substring(0, 2),
                                            day, revData.substring(4, 8));
                                }
                                else if (revData.length() > 4) {
                                    // limit two digit month/day for beginning day && format separation
                                    String day = revData.substring(2, 4);

                                    afterStr = String.format("%s/%s/%s",
                                            revData.substring(0, 2),
                                            day, revData.substring(4));
                                }
                                else if (revData.length() > 2) {
                                    // month/day separation
                                    afterStr = String.format("%s/%s",
                                            revData.substring(0, 2),
                                            revData.substring(2));
                                }
                                else { afterStr = revData; }

                                // The formatted text, slashes included, is what gets stored in the
                                // column and sent.
                                column.setData(afterStr);

                                // Format value
                                valueInput.getEditText().setText(afterStr);
                                valueInput.getEditText().setSelection(valueInput.getEditText().getText().length());

                                valueInput.getEditText().addTextChangedListener(this);
                            }
                        });
                        // Date Input filter
                        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                            for (int ix = start; ix < end; ix++) {
                                if (!Character.isDigit(source.charAt(ix))
                                        && !Character.toString(source.charAt(ix)).equals("/")) {
                                    return "";
                                }
                            }
                            return null;
                        };
                        valueInput.getEditText().setFilters(new InputFilter[]{filter});
                    }
                    else {
                        valueInput.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Any other text type stores the raw text with no filter or
                                // formatting.
                                column.setData(s.toString());
                            }
                        });
                    }
                    section.addView(valueInput);
                }
            }
        }
    }

    /**
     * OK pops this fragment off the back stack and leaves mEditedResident unsaved; Cancel just
     * dismisses the dialog so editing continues.
     */
    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());
        Common.createWarningDialog(getActivity(), "", getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> getFragmentManager().popBackStack(),
                (dialog, which) -> dialog.dismiss());
    }

    // Called when the user presses the "Back" button.
    @Override
    public boolean onBackClicked() {
        // Equality between the two residents decides whether to prompt; with no difference the
        // fragment is popped at once. The method returns true in both cases.
        if(!mOriginalResident.equals(mEditedResident)) {
            confirmCancelEdit();
        }
        else {
            // pop the backstack manually
            getFragmentManager().popBackStack();
        }
        return true;
    }
    
    /**
     * Sends mEditedResident and its four vehicles through ProfileSetWs. An exception in the
     * background marks the task cancelled, so AsyncTask calls onCancelled instead of
     * onPostExecute. An error message or timeout code left on the web service without an exception
     * is handled in onPostExecute. On success it updates stored preferences, then either ends the
     * activity with a log-out flag when the SMS number used for verification codes changed, or
     * reports back and closes this screen.
     */
    private class ProfileSetTask extends AsyncTask<Void, Void, Void> {
        private final ProfileSetWs mWebService = new ProfileSetWs();
        /**
         * Created together with the task, so the activity must be available as its context
         * wherever a ProfileSetTask is constructed.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
        
        @Override
        protected void onPreExecute() {
            // Cleared on each run so a flag from an earlier save does not carry over.
            mShouldShowEmailChangedMessage = false;
            
            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the dialog stays up until the result or cancellation path
            // dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... unused) {
            try {
                mWebService.setResident(mEditedResident);
                mWebService.setVehicle1(mEditedResident.getVehicle1());
                mWebService.setVehicle2(mEditedResident.getVehicle2());
                mWebService.setVehicle3(mEditedResident.getVehicle3());
                mWebService.setVehicle4(mEditedResident.getVehicle4());
                mWebService.profileSet(getActivity());
            }
            catch(RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // cancel(true) from doInBackground routes the outcome to onCancelled. The three
                // catch blocks differ only in what they record first: the exception's message, the
                // certificate error code, or nothing beyond logging.
                cancel(true);
            }
            catch(RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Check if the view has been destroyed
                if (getView() == null) return;

                // Check that the fragment holds data before checking for detachment state.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Dismissed only after the view and activity checks above pass.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout logs the resident out and skips the rest of the handling.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                }

                // Success is an empty error message, or one containing "email notification", which
                // is treated as saved. Any other message is shown in a dialog and the screen stays
                // open with the edits.
                if (mWebService.getErrorMessage().length() == 0 ||
                        mWebService.getErrorMessage().contains("email notification")) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ProfileSaved.name());

                    // Compared ignoring case, so changing only the letter case of the email does
                    // not set the flag.
                    if (mEditedResident.getEmail().compareToIgnoreCase(mOriginalResident.getEmail()) != 0) {
                        mShouldShowEmailChangedMessage = true;
                    }

                    // Update the username preference.
                    SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    // The saved email becomes the stored username on every successful save,
                    // whether or not it changed.
                    prefs.edit().putString(getString(R.string.pref_key_username),
                            mEditedResident.getEmail()).apply();

                    // With verification-code login, the stored phone number keeps digits only; for
                    // example "+1 (555) 123-4567" becomes "15551234567". An empty SMS number
                    // leaves the stored value as it was.
                    if (prefs.getBoolean(getString(R.string.pref_key_is_using_verification_code), false)) {
                        // Update Phone Number
                        //
                        String smsNumber = mEditedResident.getSMSPhoneNumber();
                        if (smsNumber != null && smsNumber.length() > 0) {
                            smsNumber = smsNumber.replaceAll("[^\\d]", "");

                            prefs.edit().putString(getString(R.string.pref_key_phone_number),
                                    smsNumber).apply();
                        }
                    }
                    
                    // When verification codes are in use and the SMS number differs from the
                    // original, the updated-phone dialog is shown, and its OK finishes the
                    // activity with RESULT_OK and bundle_key_log_out set instead of returning to
                    // the previous screen.
                    if(prefs.getBoolean(getString(R.string.pref_key_is_using_verification_code), false) &&
                            ((mOriginalResident.getSMSPhoneNumber() != null && mOriginalResident.getSMSPhoneNumber().compareTo(mEditedResident.getSMSPhoneNumber()) != 0) ||
                            (mEditedResident.getSMSPhoneNumber() != null && mEditedResident.getSMSPhoneNumber().compareTo(mOriginalResident.getSMSPhoneNumber()) != 0))) {
                        Common.createWarningDialog(getActivity(), getString(R.string.profile_edit_updated_phone_title),
                                getString(R.string.profile_edit_updated_phone_message),
                                getString(android.R.string.ok), null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.putExtra("bundle_key_log_out", true);
                                        getActivity().setResult(AppCompatActivity.RESULT_OK, intent);
                                        getActivity().finish();
                                    }
                                }, null);
                    }
                    else {
                        // Otherwise the target fragment, when it implements ProfileEditCallback,
                        // learns whether the email changed, and this fragment is popped off the
                        // back stack.
                        if (getTargetFragment() != null && (getTargetFragment() instanceof ProfileEditCallback)) {
                            ((ProfileEditCallback)getTargetFragment()).onProfileEditCompleted(mShouldShowEmailChangedMessage);
                        }
                        if (!isDetached() && getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
                else {
                    if(getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "",
                                mWebService.getErrorMessage());
                    }
                }
            } catch(Exception ex) {
                // Any failure while handling the result is logged and shown as a general error
                // snackbar when a view is still present.
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Dismissed before the attachment check, so the dialog does not stay on screen
                // when the fragment has gone.
                if(mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                
                // check that the fragment is still attached
                if (getView() == null || !isAdded()) return;
    
                // A certificate error offers a retry that starts a new ProfileSetTask and stores
                // it in mProfileSetTask. Any other cancellation, including one whose
                // RentCafeResidentException message was recorded, shows only the general error
                // snackbar.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mProfileSetTask = new ProfileSetTask();
                        mProfileSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else {
                    Snackbar.make(getView(), getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Loads the resident's custom tables. On success it replaces mEditedCustomTables with the
     * result and rebuilds the custom-table section. It uses Common's shared progress dialog rather
     * than a dialog of its own.
     */
    private class CustomTableGetTask extends AsyncTask<Void, Void, Void> {
        private final ProfileCustomTableGetWs mWebService = new ProfileCustomTableGetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                mWebService.getCustomTables(getActivity());
            }
            catch(RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch(RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Check if the view has been destroyed
                if (getView() == null) return;

                // Check that the fragment holds data before checking for detachment state.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Hidden only after the view and activity checks pass; the error and success paths
                // below rely on it being gone.
                Common.hideProgressDialog(getActivity());

                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                }

                if (mWebService.getErrorMessage().length() == 0) {
                    // populate custom table view
                    mEditedCustomTables.clear();
                    if (mWebService.getCustomTables() != null && mWebService.getCustomTables().size() > 0) {
                        mEditedCustomTables.addAll(mWebService.getCustomTables());
                    }
                    updateCustomTableView();
                }
                else {
                    if(getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "",
                                mWebService.getErrorMessage());
                    }
                }
            } catch(Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // check that the fragment is still attached
                if (getView() == null || !isAdded()) return;

                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mCustomTableGetTask = new CustomTableGetTask();
                        mCustomTableGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else if (isResumed()) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Sends mEditedCustomTables, carrying the edits the custom-table controls wrote into their
     * columns. On success it starts ProfileSetTask, so the profile fields are saved only after the
     * tables.
     */
    private class CustomTableSetTask extends AsyncTask<Void, Void, Void> {
        private final ProfileCustomTableSetWs mWebService = new ProfileCustomTableSetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                mWebService.setCustomTables(getActivity(), mEditedCustomTables);
            }
            catch(RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch(RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Check if the view has been destroyed
                if (getView() == null) return;

                // Check that the fragment holds data before checking for detachment state.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Common.hideProgressDialog(getActivity());

                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                    return;
                }

                // An empty error message means the tables were stored; any earlier profile save is
                // cancelled and a new one started, finishing the save chain.
                if (mWebService.getErrorMessage().length() == 0) {
                    // Update profile tables
                    if (mProfileSetTask != null) {
                        mProfileSetTask.cancel(true);
                    }
                    mProfileSetTask = new ProfileSetTask();
                    mProfileSetTask.execute();

                }
                else {
                    if(getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "",
                                mWebService.getErrorMessage());
                    }
                }
            } catch(Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // check that the fragment is still attached
                if (getView() == null || !isAdded()) return;

                // A certificate error offers a retry of the custom-table save, which on success
                // continues to the profile save as usual; any other cancellation shows the general
                // error snackbar.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mCustomTableSetTask = new CustomTableSetTask();
                        mCustomTableSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else {
                    Snackbar.make(getView(), getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Implemented by the target fragment to learn that a save finished; updatedEmail is true when
     * the saved email differs from the original, ignoring case.
     */
    interface ProfileEditCallback {
        void onProfileEditCompleted(boolean updatedEmail);
    }
}
