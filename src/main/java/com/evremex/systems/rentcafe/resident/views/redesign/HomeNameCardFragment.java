/*
 * Builds the home screen's header card: the resident's name, initials or photo, a subtitle, the
 * account balance, an optional balance due and utility balance, and the one-time payment and
 * autopay buttons. onCreateView finds every view, wires the buttons and then calls updateLabels,
 * which fills the card from the shared mProfile. The host activity then drives the card through
 * OnEvent. Events 3 and 4 swap the loading spinners and the balance labels, events 2 and 5 reveal
 * the real balance, and event 1 only refreshes. Payment screens, the photo pickers and the
 * resident switch are all started on the host activity, so their results arrive there under
 * request codes 9, 10, 14, 100 and 200.
 */
package com.evremex.systems.rentcafe.resident.views.redesign;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.views.PaymentBalanceFragment;
import com.evremex.systems.rentcafe.resident.views.PaymentMakeOneTimeActivity;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Displays the home screen name card header section that provides regularly-accessed user-specific content
 */
public class HomeNameCardFragment extends Fragment implements HomeActivity.HomeActivityListener {
    public static final String FRAGMENT_NAME = "fragment_home_name_card";

    private ImageView mPhotoIcon;
    private TextView mBalanceLabel;
    private View mBalanceDueSection;
    private TextView mBalanceDueLabel;
    private ImageView mBalanceDueLoadingIcon;
    private View mUtilityBalanceSection;
    private ImageView mUtilityBalanceImage;
    private TextView mUtilityBalanceLabel;
    private ImageView mLoadingIcon;
    private TextView mInitialLabel;
    private TextView mNameLabel;
    private TextView mSubtitleLabel;
    private Button mPaymentButton;
    private Button mAutopayButton;
    private View mBottomSection;

    private ImageButton mResidentSwitchButton;

    /**
     * Stays false until OnEvent receives type 2 or 5, and nothing in this class sets it back.
     * While it is false the balance label shows "--" instead of an amount.
     */
    private boolean mShowRealBalance = false;
    /**
     * Read from Common in onCreate and read again in onCreateView. Both button handlers and
     * updateLabels send or display this object.
     */
    private ResidentProfile mProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfile = Common.getResidentProfile(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_name_card, container, false);

        // Reading the profile again here means a view rebuilt after the fragment was created shows
        // the latest stored profile.
        mProfile = Common.getResidentProfile(getActivity());
        mBottomSection = rootView.findViewById(R.id.section_fragment_home_bottom);

        // Initialize labels
        mInitialLabel = rootView.findViewById(R.id.lbl_fragment_home_initials);
        mNameLabel = rootView.findViewById(R.id.lbl_fragment_home_name);
        mSubtitleLabel = rootView.findViewById(R.id.lbl_fragment_home_subtitle);
        mPhotoIcon = rootView.findViewById(R.id.img_fragment_home);
        // Gives the photo icon a dark default tint. configureProfilePicture swaps this for a
        // transparent filter when a stored photo exists.
        mPhotoIcon.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark), PorterDuff.Mode.SRC_IN);
        mLoadingIcon = rootView.findViewById(R.id.img_fragment_home_balance_spinner);
        // The balance starts in a loading state: the spinner is visible and the label is invisible
        // until OnEvent type 4 swaps them.
        mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
        mLoadingIcon.setVisibility(View.VISIBLE);
        if (Common.IS_QA) mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
        mBalanceLabel = rootView.findViewById(R.id.lbl_fragment_home_balance);
        mBalanceLabel.setVisibility(View.INVISIBLE);
        if (Common.IS_QA) mBalanceLabel.setContentDescription(getString(R.string.acc_id_home_balance));
        mBalanceDueSection = rootView.findViewById(R.id.section_fragment_home_balance_due);
        mBalanceDueLabel = rootView.findViewById(R.id.lbl_fragment_home_balance_due);
        mBalanceDueLabel.setVisibility(View.INVISIBLE);
        mBalanceDueLoadingIcon = rootView.findViewById(R.id.img_fragment_home_balance_due_spinner);
        mBalanceDueLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
        mUtilityBalanceSection = rootView.findViewById(R.id.section_fragment_home_utility_balance);
        mUtilityBalanceImage = rootView.findViewById(R.id.img_fragment_home_utility_balance);
        mUtilityBalanceLabel = rootView.findViewById(R.id.lbl_fragment_home_utility_balance);
        mUtilityBalanceLabel.setVisibility(View.INVISIBLE);
        View paymentButtonsSection = rootView.findViewById(R.id.section_fragment_home_buttons);
        paymentButtonsSection.setVisibility(View.VISIBLE);
        View balanceSection = rootView.findViewById(R.id.section_fragment_home_balance);
        balanceSection.setVisibility(View.VISIBLE);

        mPaymentButton = rootView.findViewById(R.id.btn_fragment_home_payment);
        mPaymentButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.primary), PorterDuff.Mode.SRC_IN);
        // Started from the activity rather than the fragment, so the activity's onActivityResult
        // receives request code 10. The selected profile and guarantor resident travel as
        // serializable extras.
        mPaymentButton.setOnClickListener(v -> {
            if(getActivity() != null) {
                Intent intent = new Intent(getActivity(), PaymentMakeOneTimeActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("bundle_key_selected_profile", mProfile);
                data.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));

                intent.putExtras(data);
                getActivity().startActivityForResult(intent, 10);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        mAutopayButton = rootView.findViewById(R.id.btn_fragment_home_autopay);
        mAutopayButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // BlankActivity opens on the fragment named by PaymentAutopayStartFragment's canonical
        // class name. The result returns to the activity under request code 9.
        mAutopayButton.setOnClickListener(v -> {
            if(getActivity() != null){
                Intent intent = new Intent(getActivity(), BlankActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("bundle_key_selected_profile", mProfile);
                data.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                data.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());

                intent.putExtras(data);
                getActivity().startActivityForResult(intent, 9);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Support custom autopay label
        if(mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty()){
            mAutopayButton.setText(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mProfile.getAutopayLabel())));
        }

        mResidentSwitchButton = rootView.findViewById(R.id.btn_fragment_home_name_card_residents);
        // Does nothing unless the profile is a student guarantor. The current resident comes from
        // HomeActivity's own getter, so this cast assumes the host is a HomeActivity. The result
        // uses request code 14.
        mResidentSwitchButton.setOnClickListener(v -> {
            if(mProfile != null && mProfile.isStudentGuarantor()) {
                Intent intent = new Intent(getActivity(), GuarantorResidentSelectionActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("bundle_key_selected_profile", mProfile);
                data.putSerializable("bundle_key_selected_resident", ((HomeActivity)getActivity()).getGuarantorResident());

                intent.putExtras(data);
                getActivity().startActivityForResult(intent, 14);
            }
        });
        // Runs only after every view field above is assigned, because updateLabels writes to all
        // of them.
        updateLabels();

        if(Common.IS_QA) {
            mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
            mPaymentButton.setContentDescription(getString(R.string.acc_id_home_one_time_payment));
            mAutopayButton.setContentDescription(getString(R.string.acc_id_home_autopay));
        }

        return rootView;
    }

    /**
     * Code 1 matches the camera permission request made in configureProfilePicture. That request
     * goes through the activity, so this method only runs if the activity passes the result on.
     * Only the first grant result is checked, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: { // Camera Photo
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeProfilePhoto();
                }
                break;
            }
            case 2: { // Library Photo
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLibraryPhoto();
                }
                break;
            }
        }
    }

    @Override
    public void OnEvent(int eventType, Bundle data) {
        // Types 2 and 5 reveal the real balance and refresh the labels. The view check skips label
        // work when no view exists; the flag stays set for the next updateLabels call.
        if (eventType == 2
                || eventType == 5) {
            mShowRealBalance = true;

            if (getView() != null) {
                updateLabels();
            }
        } else if (eventType == 1) {
            if (getView() != null) {
                updateLabels();
            }
        } else if (eventType == 3) {
            // Balance is loading
            if (getView() != null) {
                // The animation is created again because type 4 cancels and clears the previous
                // one.
                mLoadingIcon.setVisibility(View.VISIBLE);
                mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
                mBalanceLabel.setVisibility(View.INVISIBLE);
                // The balance-due spinner is used only when the profile shows a balance due.
                // Otherwise its section is hidden by updateLabels.
                if (mProfile.showBalanceDue()) {
                    mBalanceDueLoadingIcon.setVisibility(View.VISIBLE);
                    mBalanceDueLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
                    mBalanceDueLabel.setVisibility(View.INVISIBLE);
                }
            }
        } else if (eventType == 4) {
            // Balance loading finished: hide the spinners and show the labels
            if (getView() != null) {
                // Both the spinner's visibility and its animation are cleared. A view that keeps
                // an animation can still be drawn during that animation.
                mLoadingIcon.setVisibility(View.GONE);
                if(mLoadingIcon.getAnimation() != null) {
                    mLoadingIcon.getAnimation().cancel();
                    mLoadingIcon.clearAnimation();
                }
                mLoadingIcon.setVisibility(View.GONE);
                mBalanceLabel.setVisibility(View.VISIBLE);
                if (mProfile.showBalanceDue()) {
                    mBalanceDueLoadingIcon.setVisibility(View.GONE);
                    if(mBalanceDueLoadingIcon.getAnimation() != null) {
                        mBalanceDueLoadingIcon.getAnimation().cancel();
                        mBalanceDueLoadingIcon.clearAnimation();
                    }
                    mBalanceDueLoadingIcon.setVisibility(View.GONE);
                    mBalanceDueLabel.setVisibility(View.VISIBLE);
                }
                // The utility label was made invisible in onCreateView and is only revealed here,
                // after loading finishes.
                if(mProfile.showUtilityBalance()) mUtilityBalanceLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the whole card from mProfile and does nothing when the profile is null. Each run sets
     * the labels, section visibility and button state again, so repeated event calls simply
     * overwrite earlier results.
     */
    private void updateLabels() {
        if(mProfile != null){
            // Initials are the first letter of the first and last names. For example, "jane" and
            // "doe" give "JD" after the upper-casing below, and an empty name adds no letter.
            StringBuilder initials = new StringBuilder();
            if(mProfile.getFirstName().length() > 0) initials.append(mProfile.getFirstName().charAt(0));
            if(mProfile.getLastName().length() > 0) initials.append(mProfile.getLastName().charAt(0));
            mNameLabel.setText(mProfile.getFullName());

            if (mProfile.isStudentGuarantor()) {
                GuarantorResident resident = Common.getGuarantorResident(getActivity());
                // A guarantor with no selected resident gets an empty subtitle but still sees the
                // switch button.
                String subtitle = "";

                if (resident != null) {
                    subtitle = getString(R.string.guarantor_on_behalf, resident.getFullName());
                }

                mSubtitleLabel.setText(subtitle);
                mResidentSwitchButton.setVisibility(View.VISIBLE);
            } else {
                // Property name plus unit, for example "Oak Park" and "101" become "Oak Park,
                // 101". An empty or null unit leaves just the property name.
                String subtitle = mProfile.getPropertyName();
                if(mProfile.getUnitCode() != null && !mProfile.getUnitCode().isEmpty()){
                    subtitle += ", " + mProfile.getUnitCode();
                }

                mSubtitleLabel.setText(subtitle);
                mResidentSwitchButton.setVisibility(View.GONE);
            }

            if(mShowRealBalance) {
                // The formatter is built from the stored currency code, so the amount uses that
                // currency's symbol and decimals.
                NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                mBalanceLabel.setText(currencyFormatter.format(mProfile.getAccountBalance()));
            }
            else {
                mBalanceLabel.setText("--");
            }

            if (mProfile.showUtilityBalance()) {
                mUtilityBalanceSection.setVisibility(View.VISIBLE);

                NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                mUtilityBalanceLabel.setText(currencyFormatter.format(mProfile.getUtilityBalance()));
                // The last argument, 2, is TypedValue.COMPLEX_UNIT_SP. That is why the pixel
                // dimensions are converted to sp first; the text then shrinks in 2 sp steps
                // between the extra-small and large sizes.
                mUtilityBalanceLabel.setAutoSizeTextTypeUniformWithConfiguration((int) pixelsToSp(getResources().getDimension(R.dimen.txt_size_extra_small)),
                        (int) pixelsToSp(getResources().getDimension(R.dimen.txt_size_large)),
                        2,
                        2);

                // Set click listener to open the utility balance details
                mUtilityBalanceLabel.setOnClickListener((view) -> {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), BlankActivity.class);
                        Bundle data = new Bundle();
                        data.putSerializable("bundle_key_selected_profile", mProfile);
                        data.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                        data.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());
                        data.putString("bundle_key_fragment_title", getString(R.string.payment_recent_title_utility));

                        intent.putExtras(data);
                        getActivity().startActivityForResult(intent, 9);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
                mUtilityBalanceImage.setOnClickListener((view) -> {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), BlankActivity.class);
                        Bundle data = new Bundle();
                        data.putSerializable("bundle_key_selected_profile", mProfile);
                        data.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                        data.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());
                        data.putString("bundle_key_fragment_title", getString(R.string.payment_recent_title_utility));

                        intent.putExtras(data);
                        getActivity().startActivityForResult(intent, 9);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            } else {
                mUtilityBalanceSection.setVisibility(View.GONE);
            }

            if (mProfile.showBalanceDue()) {
                mBalanceDueSection.setVisibility(View.VISIBLE);

                NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                mBalanceDueLabel.setText(currencyFormatter.format(mProfile.getBalanceDue()));
                // With a balance due shown, the main balance shares the row, so it autosizes with
                // the same sp range. Without one it gets the fixed 2XL size.
                mBalanceLabel.setAutoSizeTextTypeUniformWithConfiguration((int) pixelsToSp(getResources().getDimension(R.dimen.txt_size_extra_small)),
                        (int) pixelsToSp(getResources().getDimension(R.dimen.txt_size_large)),
                        2,
                        2);
            } else {
                mBalanceDueSection.setVisibility(View.GONE);
                // COMPLEX_UNIT_PX is needed because getDimension returns pixels.
                mBalanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_2_extra_large));
            }

            mInitialLabel.setText(initials.toString().toUpperCase());
            mPhotoIcon.setContentDescription(initials.toString().toUpperCase() + " " + getString(R.string.acc_id_home_profile_image));
            mInitialLabel.setContentDescription(getString(R.string.acc_id_home_profile_image));

            // Runs on every label update. That means the photo database is opened again and a new
            // option dialog is built each time.
            configureProfilePicture();

            boolean enableOneTimePayments = false;
            // One-time payments need the portal to be neither maintenance-only, limited nor
            // payment-hidden, and at least one payment method to be on.
            if(!mProfile.isMaintenanceOnlyPortal() && !mProfile.hasLimitedAccess() && !mProfile.hidePaymentSection()) {
                if(mProfile.isThirdPartyPaymentEnabled() || mProfile.isOneTimeCreditCardEnabled() || mProfile.isOneTimeDebitCardEnabled() || mProfile.isOneTimeAchEnabled() || mProfile.isUsingOnlineBanking()) {
                    enableOneTimePayments = true;
                }
            }

            boolean enableRecurringPayments = false;
            // Autopay follows the same rules, adds the shouldDisableAutopay check, and needs at
            // least one recurring method to be on.
            if(!mProfile.isMaintenanceOnlyPortal() && !mProfile.hasLimitedAccess() && !mProfile.shouldDisableAutopay() && !mProfile.hidePaymentSection()) {
                if (mProfile.isRecurringAchEnabled() || mProfile.isRecurringCreditCardEnabled() || mProfile.isRecurringDebitCardEnabled()) {
                    enableRecurringPayments = true;
                }
            }

            mPaymentButton.setEnabled(enableOneTimePayments);
            // A disabled button stays visible at half opacity. Only shouldHideAutopay removes the
            // autopay button entirely.
            mPaymentButton.setAlpha(enableOneTimePayments ? 1.0f : 0.5f);
            mAutopayButton.setEnabled(enableRecurringPayments);
            mAutopayButton.setAlpha(enableRecurringPayments ? 1.0f : 0.5f);
            mAutopayButton.setVisibility(mProfile.shouldHideAutopay() ? View.GONE : View.VISIBLE);

            // Hides the whole button area for maintenance-only or payment-hidden portals, whatever
            // the enabled flags above say.
            mBottomSection.setVisibility(mProfile.isMaintenanceOnlyPortal() || mProfile.hidePaymentSection() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale. For example, 42 px at a
     * scaledDensity of 3 gives 14 sp; callers cast the result to int, which drops any fraction.
     */
    private float pixelsToSp(float px) {
        return px/getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Looks up the stored photo path for the username saved in shared preferences, then installs a
     * camera/album chooser on the photo icon. The database is opened just for the lookup and
     * closed before any decoding.
     */
    private void configureProfilePicture() {
        ProfilePhotoTable db = new ProfilePhotoTable(getActivity());
        db.open();
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String username = sharedPref.getString(getString(R.string.pref_key_username), "");
        String path = db.getProfilePhoto(username);
        db.close();

        // With a stored path, the photo is decoded as a rounded square the size of the extra-large
        // button height. The initials are then hidden, and a transparent filter replaces the dark
        // tint set earlier.
        if (path != null && path.length() > 0) {
            int size = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
            RoundedBitmapDrawable picture = Common.decodeRoundedBitmap(getActivity(), getResources(), path, size, size);
            mPhotoIcon.setImageDrawable(picture);
            mInitialLabel.setVisibility(View.INVISIBLE);
            mPhotoIcon.setColorFilter(Color.parseColor("#00000000"), PorterDuff.Mode.OVERLAY);
        }
        else {
            mPhotoIcon.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark), PorterDuff.Mode.SRC_IN);
        }

        // A new dropdown is built on each call, and the icon's click listener below is replaced to
        // point at it.
        final IconActionDropDown profileOptions = new IconActionDropDown(getContext());
        profileOptions.setTitle(getString(R.string.profile_edit_photo));
        profileOptions.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        profileOptions.setOnOptionSelectedListener((view, correspondingEntry, index) -> {
            // Option 0 is the camera, which asks for the camera permission first. Option 1 opens
            // the library with no permission request.
            if (index == 0) {
                try {
                    // Ask for permission if needed
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1 links this request to the camera case in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        takeProfilePhoto();
                    }
                }
                catch (Exception error) {
                    Common.logException(error);
                }
            }
            else if (index == 1) {
                try {
                    getLibraryPhoto();
                }
                catch (Exception error) {
                    Common.logException(error);
                }
            }
        });

        mPhotoIcon.setOnClickListener((view) -> {
            profileOptions.showOptionsDialog();
        });
    }

    /**
     * Creates an empty temporary .jpg named with a timestamp in the app's external pictures
     * directory. It passes the file's FileProvider content URI (authority: package name plus
     * ".provider") to the camera app and starts the capture with request code 200 on the activity.
     */
    private void takeProfilePhoto() {
        String imageFilePath = "";
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentProfilePicture_" + timeStamp + "_";
            File imageFile = File.createTempFile(imageFileName, ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            if (imageFile != null) {
                imageFilePath = imageFile.getAbsolutePath();
                Uri photoUri = FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext().getPackageName() + ".provider", imageFile);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().startActivityForResult(takePictureIntent, 200);
            }
        }
        catch (Exception error) {
            Common.logException(error);
        }

        // The path is handed to HomeActivity even when file creation threw. In that case it is the
        // empty string set at the start.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setProfilePhotoPath(imageFilePath);
        }
    }

    /**
     * Opens a chooser for any openable image. The result reaches the activity under request code
     * 100, and exceptions are only logged.
     */
    private void getLibraryPhoto() {
        try {
            if(getActivity() != null) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), 100);
            }
        }
        catch (Exception error) {
            Common.logException(error);
        }
    }
}
