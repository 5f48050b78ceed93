/*
 * Builds and sends a new request, and is also the base for screens that show only some of its
 * parts. getSections picks, by bit flags, which sections are visible and which fields readForm and
 * validate handle. getNextStep decides whether submitting moves on to another screen with mRequest
 * in its arguments or runs CreateRequestTask. LoadFormTask fills properties, categories and the
 * property's fields from RequestFormGetWs, and showForm binds them to the spinners. Photos and
 * voice notes go into mRequest as soon as they are added, so they carry across screens.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Photo;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.classes.RequestProperty;
import com.evremex.systems.rentcafe.resident.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.classes.RequestUnit;
import com.evremex.systems.rentcafe.resident.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.RequestCreateWs;
import com.evremex.systems.rentcafe.resident.webservices.RequestFormGetWs;
import com.evremex.systems.rentcafe.resident.webservices.RequestHistoryWs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A new maintenance or leasing office request (argument_fragment_type), on one screen: property,
 * unit, category, description, permission to enter, pet, the property's own fields, photos from
 * the camera or the album, and voice notes. Submitting sends it with RequestCreateWs, then hands
 * the updated list to CommonActivity's tabs and returns to them. The step screens show one part
 * each and pass the request on (bundle_key_request).
 */
public class RequestNewFragment extends Fragment implements RequestRecorderView.RequestRecorderListener {
    public static final String ARGUMENT_FRAGMENT_TYPE = "argument_fragment_type";
    public static final String BUNDLE_KEY_REQUEST = "bundle_key_request";
    /**
     * canAddNewRecording refuses a fourth voice note once three are attached.
     */
    public static final int MAX_RECORDINGS = 3;
    /**
     * Each result and permission code must differ so onActivityResult and
     * onRequestPermissionsResult can tell the callers apart.
     */
    private static final int REQUEST_CODE_CAMERA = 101;
    private static final int REQUEST_CODE_ALBUM = 102;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 103;
    private static final int REQUEST_CODE_AUDIO_PERMISSION = 104;

    /**
     * Single bits that can be combined. All three give 7. A screen returning SECTION_ENTRY |
     * SECTION_ATTACHMENTS (6) hides the location section and skips its reads and checks.
     */
    protected static final int SECTION_LOCATION = 1;
    protected static final int SECTION_ENTRY = 2;
    protected static final int SECTION_ATTACHMENTS = 4;

    protected Common.RequestType mRequestType = Common.RequestType.Maintenance;
    /**
     * onCreate replaces this with a request passed from an earlier screen, so values entered there
     * are kept.
     */
    protected Request mRequest = new Request();
    private final ArrayList<RequestProperty> mProperties = new ArrayList<>();
    /**
     * The server's category names, without the blank first choice that showForm puts in the
     * spinner.
     */
    private final ArrayList<String> mCategories = new ArrayList<>();

    private Spinner mPropertySpinner;
    private Spinner mUnitSpinner;
    private Spinner mCategorySpinner;
    private EditText mDescription;
    private CheckBox mOkToEnter;
    private CheckBox mHasPet;
    private LinearLayout mFieldsContainer;
    private LinearLayout mPhotosContainer;
    private LinearLayout mRecordingsContainer;
    private RequestRecorderView mRecorder;
    /**
     * Kept so every player can be stopped when the list is redrawn, when a take starts or when the
     * view is destroyed.
     */
    private final ArrayList<RequestRecordingView> mPlayers = new ArrayList<>();

    /** The parts of the request this screen shows. */
    protected int getSections() {
        // The default shows every part, so this screen alone gathers the whole request.
        return SECTION_LOCATION | SECTION_ENTRY | SECTION_ATTACHMENTS;
    }

    /** The screen after this one, or null when this screen submits the request. */
    protected Fragment getNextStep() {
        // A non-null return makes the button read Next and makes onSubmit pass mRequest on instead
        // of sending it.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().getString(ARGUMENT_FRAGMENT_TYPE) != null)
                mRequestType = Common.RequestType.valueOf(getArguments().getString(ARGUMENT_FRAGMENT_TYPE));
            if (getArguments().getSerializable(BUNDLE_KEY_REQUEST) != null)
                mRequest = (Request) getArguments().getSerializable(BUNDLE_KEY_REQUEST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_request_new, container, false);
        // the menu's own caption (bundle_key_fragment_title) names the screen when it has one
        String title = getArguments() != null ? getArguments().getString(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE) : null;
        ((TextView) rootView.findViewById(R.id.lbl_fragment_request_new_title)).setText(title != null && !title.isEmpty() ? title
                : getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.menu_lease_office_request_new : R.string.menu_wo_new));
        mPropertySpinner = rootView.findViewById(R.id.spinner_fragment_request_new_property);
        mUnitSpinner = rootView.findViewById(R.id.spinner_fragment_request_new_unit);
        mCategorySpinner = rootView.findViewById(R.id.spinner_fragment_request_new_category);
        mDescription = rootView.findViewById(R.id.txt_fragment_request_new_description);
        mOkToEnter = rootView.findViewById(R.id.chk_fragment_request_new_ok_to_enter);
        mHasPet = rootView.findViewById(R.id.chk_fragment_request_new_has_pet);
        mFieldsContainer = rootView.findViewById(R.id.container_fragment_request_new_fields);
        mPhotosContainer = rootView.findViewById(R.id.container_fragment_request_new_photos);
        mRecordingsContainer = rootView.findViewById(R.id.container_fragment_request_new_recordings);
        mRecorder = rootView.findViewById(R.id.recorder_fragment_request_new);
        mRecorder.setRequestRecorderListener(this);

        int sections = getSections();
        // Hidden sections use GONE so they take no space. Their views are still bound, but
        // readForm and validate skip them.
        rootView.findViewById(R.id.section_fragment_request_new_location).setVisibility((sections & SECTION_LOCATION) != 0 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.section_fragment_request_new_entry).setVisibility((sections & SECTION_ENTRY) != 0 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.section_fragment_request_new_attachments).setVisibility((sections & SECTION_ATTACHMENTS) != 0 ? View.VISIBLE : View.GONE);

        // Filled from mRequest so a screen reached from an earlier step, or returned to, shows
        // what was already entered.
        mDescription.setText(mRequest.getFullDescription());
        mOkToEnter.setChecked(mRequest.isOkToEnter());
        mHasPet.setChecked(mRequest.hasPet());
        showFields();
        showPhotos();
        showRecordings();

        rootView.findViewById(R.id.btn_fragment_request_new_camera).setOnClickListener(v -> takePhoto());
        rootView.findViewById(R.id.btn_fragment_request_new_album).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_ALBUM);
        });
        TextView submit = rootView.findViewById(R.id.btn_fragment_request_new_submit);
        submit.setText(getNextStep() != null ? R.string.next : R.string.submit);
        submit.setOnClickListener(v -> onSubmit());

        // The form loads when the location spinners are shown, or when the entry section needs the
        // property's fields and mRequest carries none yet. A screen with only attachments makes no
        // call.
        if ((sections & SECTION_LOCATION) != 0 || (mRequest.getUserDefinedFields().isEmpty() && (sections & SECTION_ENTRY) != 0))
            new LoadFormTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks CommonActivity to confirm before Back leaves the form. CreateRequestTask clears the
        // flag on success.
        if (getActivity() instanceof CommonActivity)
            ((CommonActivity) getActivity()).setNeedsBackConfirm(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback so no player keeps sounding after its view is gone.
        for (RequestRecordingView player : mPlayers)
            player.stopPlaying();
    }

    //region Form
    private void showForm() {
        if (getContext() == null)
            return;
        ArrayList<String> propertyNames = new ArrayList<>();
        for (RequestProperty property : mProperties)
            propertyNames.add(property.getPropertyName());
        // Spinner positions match mProperties indexes, which readForm relies on.
        mPropertySpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, propertyNames));
        mPropertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a property replaces the unit list with that property's units.
                showUnits(mProperties.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows the first property's units at once, without waiting for a selection event.
        if (!mProperties.isEmpty())
            showUnits(mProperties.get(0));

        ArrayList<String> categories = new ArrayList<>();
        // Position 0 is the no-category entry, so the server's categories start at position 1.
        categories.add(getString(R.string.wo_no_category));
        categories.addAll(mCategories);
        mCategorySpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, categories));
        // Redrawn because LoadFormTask may have just added the property's fields to mRequest.
        showFields();
    }

    private void showUnits(RequestProperty property) {
        ArrayList<String> unitNames = new ArrayList<>();
        for (RequestUnit unit : property.getUnits())
            unitNames.add(unit.getUnitName());
        mUnitSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, unitNames));
    }

    /** One input per property-defined field: a list of choices or free text. */
    private void showFields() {
        if (getContext() == null)
            return;
        mFieldsContainer.removeAllViews();
        for (RequestUserDefinedField field : mRequest.getUserDefinedFields()) {
            TextView label = new TextView(getContext());
            label.setText(field.getFieldName());
            mFieldsContainer.addView(label);
            if (field.isList()) {
                Spinner choices = new Spinner(getContext());
                ArrayList<String> values = new ArrayList<>();
                // A blank first choice lets a field start unset.
                values.add("");
                values.addAll(field.getListValues());
                choices.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, values));
                // indexOf gives -1 for a value not in the list, and Math.max turns that into the
                // blank choice. With choices blank, No, Yes and a stored Yes, the selection is 2.
                choices.setSelection(Math.max(0, values.indexOf(field.getFieldValue())));
                choices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // List choices are written into the field as they change, so readForm only
                        // copies the text inputs.
                        field.setFieldValue(values.get(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                mFieldsContainer.addView(choices);
            } else {
                EditText text = new EditText(getContext());
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                text.setText(field.getFieldValue());
                // The tag links the input back to its field for readForm.
                text.setTag(field);
                mFieldsContainer.addView(text);
            }
        }
    }

    /** Copies what this screen shows into the request. */
    private void readForm() {
        int sections = getSections();
        if ((sections & SECTION_LOCATION) != 0) {
            mRequest.setFullDescription(mDescription.getText().toString());
            int property = mPropertySpinner.getSelectedItemPosition();
            // The range checks cover an empty spinner, whose position is INVALID_POSITION (-1). In
            // that case the request keeps its earlier property and unit.
            if (property >= 0 && property < mProperties.size()) {
                mRequest.setProperty(mProperties.get(property));
                mRequest.setPropertyId(mProperties.get(property).getPropertyId());
                int unit = mUnitSpinner.getSelectedItemPosition();
                if (unit >= 0 && unit < mProperties.get(property).getUnits().size()) {
                    mRequest.setUnit(mProperties.get(property).getUnits().get(unit));
                    mRequest.setUnitId(mRequest.getUnit().getUnitId());
                }
            }
            int category = mCategorySpinner.getSelectedItemPosition();
            // Position 0 means no category and stores an empty string; position 3 stores
            // mCategories.get(2).
            mRequest.setCategory(category > 0 ? mCategories.get(category - 1) : "");
        }
        if ((sections & SECTION_ENTRY) != 0) {
            mRequest.setIsOkToEnter(mOkToEnter.isChecked());
            mRequest.setHasPet(mHasPet.isChecked());
            // Only tagged EditText children are copied, so labels and spinners are skipped.
            for (int i = 0; i < mFieldsContainer.getChildCount(); i++) {
                View child = mFieldsContainer.getChildAt(i);
                if (child instanceof EditText && child.getTag() instanceof RequestUserDefinedField)
                    ((RequestUserDefinedField) child.getTag()).setFieldValue(((EditText) child).getText().toString());
            }
        }
    }

    /** The message refusing this screen's part of the request, or null when it may go on. */
    private String validate() {
        int sections = getSections();
        // A description of only spaces counts as empty.
        if ((sections & SECTION_LOCATION) != 0 && mRequest.getFullDescription().trim().isEmpty())
            return getString(R.string.wo_description_required);
        if ((sections & SECTION_ENTRY) != 0) {
            for (RequestUserDefinedField field : mRequest.getUserDefinedFields()) {
                // The first required field that is null or blank stops the check, and its name
                // goes into the message.
                if (field.isRequired() && (field.getFieldValue() == null || field.getFieldValue().trim().isEmpty()))
                    return getString(R.string.wo_field_required, field.getFieldName());
            }
        }
        return null;
    }

    private void onSubmit() {
        // The form is copied first because validate reads mRequest, not the views.
        readForm();
        String error = validate();
        if (error != null) {
            Common.showErrorMessage(getActivity(), error);
            return;
        }
        Fragment next = getNextStep();
        if (next != null) {
            Bundle args = new Bundle();
            args.putString(ARGUMENT_FRAGMENT_TYPE, mRequestType.name());
            // The request moves on as a Serializable argument, which the next screen reads in
            // onCreate.
            args.putSerializable(BUNDLE_KEY_REQUEST, mRequest);
            next.setArguments(args);
            // Added to the back stack so Back returns to this step.
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.container_activity_common_content, next)
                    .addToBackStack(null)
                    .commit();
        } else {
            new CreateRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    //endregion

    //region Photos
    private void takePhoto() {
        // Without the camera permission the request is made first. onRequestPermissionsResult
        // calls takePhoto again once it is granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
            return;
        }
        // With no output location given, the camera app returns only a small bitmap in the data
        // extra, which onActivityResult reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because each request here asks for a single
        // permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted && requestCode == REQUEST_CODE_CAMERA_PERMISSION)
            takePhoto();
        else if (granted && requestCode == REQUEST_CODE_AUDIO_PERMISSION)
            mRecorder.startRecording();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing intent adds nothing.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        try {
            Bitmap bitmap = null;
            if (requestCode == REQUEST_CODE_CAMERA && data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == REQUEST_CODE_ALBUM && data.getData() != null) {
                Uri uri = data.getData();
                // try-with-resources closes the stream even when decoding throws. A stream that
                // cannot be decoded gives null, and nothing is added.
                try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            if (bitmap == null)
                return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Both sources end as a JPEG at quality 80, stored as a single-line Base64 string, the
            // form that showPhotos decodes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            Photo photo = new Photo();
            photo.setIsNew(true);
            photo.setEncodedPhotoString(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            mRequest.getPhotos().add(photo);
            showPhotos();
        } catch (Exception e) {
            Common.logException(e);
            Common.showErrorMessage(getActivity(), getString(R.string.err_msg_general));
        }
    }

    /** A thumbnail per photo; tapping one removes it. */
    private void showPhotos() {
        if (getContext() == null)
            return;
        mPhotosContainer.removeAllViews();
        // 72 density-independent pixels in device pixels, so at density 2.0 each thumbnail is 144
        // by 144.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        for (Photo photo : mRequest.getPhotos()) {
            ImageView thumbnail = new ImageView(getContext());
            byte[] data = Base64.decode(photo.getEncodedPhotoString(), Base64.DEFAULT);
            thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            thumbnail.setContentDescription(getString(R.string.property_bb_photo));
            thumbnail.setOnClickListener(v -> {
                // Removes that photo object and redraws, keeping the remaining thumbnails in
                // order.
                mRequest.getPhotos().remove(photo);
                showPhotos();
            });
            mPhotosContainer.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
        }
    }
    //endregion

    //region Voice notes
    private void showRecordings() {
        if (getContext() == null)
            return;
        // The old players are stopped before their views are dropped.
        for (RequestRecordingView player : mPlayers)
            player.stopPlaying();
        mPlayers.clear();
        mRecordingsContainer.removeAllViews();
        for (int i = 0; i < mRequest.getRecordings().size(); i++) {
            RequestRecordingView player = new RequestRecordingView(getContext());
            player.setRecording(mRequest.getRecordings().get(i), i);
            // The listener gives back the note's position. After removal the list is redrawn, so
            // every remaining player gets its new position.
            player.setPlayerListener(index -> {
                mRequest.getRecordings().remove(index);
                showRecordings();
            });
            player.setOnLongClickListener(v -> {
                player.deleteRecording();
                return true;
            });
            mPlayers.add(player);
            mRecordingsContainer.addView(player);
        }
    }

    @Override
    public void onRecorderStartedRecording() {
        // A new take stops any note that is playing, so only one sound runs at a time.
        for (RequestRecordingView player : mPlayers)
            player.stopPlaying();
    }

    @Override
    public void onRecorderSavedRecording(RequestRecording recording) {
        mRequest.getRecordings().add(recording);
        showRecordings();
        // the recorder offers only Play after a take; a new take starts from a fresh recorder
        mRecorder.setupRecorder();
    }

    @Override
    public boolean canAddNewRecording() {
        // With MAX_RECORDINGS at 3, sizes 0 to 2 allow another take and size 3 shows the limit
        // toast.
        if (mRequest.getRecordings().size() < MAX_RECORDINGS)
            return true;
        Toast.makeText(getContext(), getString(R.string.wo_recordings_limit, MAX_RECORDINGS), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public boolean hasAudioPermission() {
        // False while detached, so no permission check runs without a context.
        return getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestAudioPermission() {
        // The answer goes to onRequestPermissionsResult, which starts recording if it was granted.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_AUDIO_PERMISSION);
    }
    //endregion

    private class LoadFormTask extends AsyncTask<Void, Void, Void> {
        private final RequestFormGetWs mWebService = new RequestFormGetWs();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getForm(getActivity());
            } catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // isAdded also catches a fragment removed while its activity lives on, because
            // showForm needs the views and resources.
            if (getActivity() == null || !isAdded())
                return;
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                mProperties.clear();
                mProperties.addAll(mWebService.getProperties());
                mCategories.clear();
                mCategories.addAll(mWebService.getCategories());
                // Fields already in mRequest, such as those passed from an earlier step, keep
                // their entered values instead of being replaced.
                if (mRequest.getUserDefinedFields().isEmpty())
                    mRequest.getUserDefinedFields().addAll(mWebService.getUserDefinedFields());
                showForm();
            }
        }
    }

    /** Sends the request, then reads the tab's list again and returns to the tabs. */
    private class CreateRequestTask extends AsyncTask<Void, Void, Void> {
        private final RequestCreateWs mWebService = new RequestCreateWs();
        private final RequestHistoryWs mHistoryWebService = new RequestHistoryWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.createRequest(getActivity(), mRequest, mRequestType);
                // The list is read only after a create call with no message and an OK code.
                if (mWebService.getErrorMessage().isEmpty() && mWebService.getErrorCode() == Common.WebServiceErrorCode.OK)
                    mHistoryWebService.getRequests(getActivity(), mRequestType, false);
            } catch (Exception e) {
                Common.logException(e);
                // An exception in either call becomes the general error on mWebService, which
                // onPostExecute checks.
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null)
                return;
            Common.hideProgressDialog(getActivity());
            // Only the create service's code and message decide the outcome here.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (!mWebService.getErrorMessage().isEmpty()) {
                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
            } else {
                Toast.makeText(getActivity(), R.string.wo_created, Toast.LENGTH_SHORT).show();
                if (getActivity() instanceof CommonActivity) {
                    CommonActivity activity = (CommonActivity) getActivity();
                    // Cleared so leaving after success needs no confirmation.
                    activity.setNeedsBackConfirm(false);
                    // The list read after the create call goes to the activity, in place of a
                    // separate reload.
                    activity.updateAllWorkOrderList(mHistoryWebService.getRequests());
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, taking the user
                    // from the new-request screens, earlier steps included, back to the tabs.
                    activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    // Outside CommonActivity the hosting activity is closed instead.
                    getActivity().finish();
                }
            }
        }
    }
}
