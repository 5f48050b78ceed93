/*
 * Shows the first login screen, with entry points to registration and to email sign-in, and
 * carries a hide-biometric flag that it passes on to LoginEmailFragment. newInstance stores the
 * flag in the arguments, and onCreate reads it back. For a user whom shared preferences mark as
 * not first-time, onCreate replaces this screen with LoginEmailFragment at once. Otherwise
 * onCreateView builds the screen: a themed background and logo, a sign-up button that starts
 * RegistrationActivity, and a styled sign-in button that pushes LoginEmailFragment under the back
 * stack name "login_email". onResume hides the action bar's title and up arrow.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class LoginMainFragment extends Fragment {
    public static final String FRAGMENT_NAME = "login_main";

    /**
     * Argument key for the hide-biometric flag; the flag stays false when the arguments are
     * missing or the key is absent.
     */
    private final static String BUNDLE_KEY_HIDE_BIOMETRIC = "flag_key_hide_biometric";

    private boolean mHideBiometric = false;

    public static LoginMainFragment newInstance(boolean hideBiometric) {
        LoginMainFragment fragment = new LoginMainFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometric);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mHideBiometric = getArguments().getBoolean(BUNDLE_KEY_HIDE_BIOMETRIC);
        }

        // The first-time preference defaults to true, so a missing preference keeps this screen;
        // only an explicit false skips straight to the email screen.
        if (getActivity() != null && !getActivity().isFinishing()) {
            SharedPreferences preferences = getActivity().getSharedPreferences(
                    getString(R.string.pref_key), Context.MODE_PRIVATE);

            if (preferences != null &&
                    !preferences.getBoolean(getString(R.string.pref_key_is_first_time_user), true)) {
                // Passes the caller's hide-biometric choice here, as the sign-in tap also does.
                LoginEmailFragment fragment = LoginEmailFragment.newInstance(false, "", mHideBiometric);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // "login_email" is the entry that LoginMFAEmailFragment's resend link pops back
                // to, so both transactions in this class use that name as tag and back stack name.
                ft.replace(R.id.container_activity_login, fragment, "login_email");
                ft.addToBackStack("login_email");
                // This commit runs during onCreate; the sign-in tap below uses
                // commitAllowingStateLoss instead, which does not throw if the activity state has
                // already been saved.
                ft.commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_main, container, false);

        TextView lblLoginFragmentMainDescription = rootView.findViewById(R.id.lbl_fragment_login_main_desc);
        lblLoginFragmentMainDescription.setText(getString(R.string.login_main_description_sfh));

        ImageView background = rootView.findViewById(R.id.img_fragment_login_main_background);
        background.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        // When either white-label id is above zero, the logo box is 150dp square; otherwise it is
        // 120dp.
        boolean customLogoExists = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;
        ImageView logo = rootView.findViewById(R.id.img_fragment_login_main_logo);
        logo.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));
        // applyDimension converts dp to pixels using the display density; at density 2.0, 150dp
        // becomes 300px and 120dp becomes 240px.
        logo.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customLogoExists ? 150 : 120,
                getResources().getDisplayMetrics());
        logo.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, customLogoExists ? 150 : 120,
                getResources().getDisplayMetrics());
        logo.setContentDescription("Resident logo image");
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        logo.setFocusable(true);
        // The logo can be focused by accessibility navigation, but a tap in touch mode does not
        // give it focus.
        logo.setFocusableInTouchMode(false);
        // The layout params are changed in place, so requestLayout is needed for the new size to
        // be measured.
        logo.requestLayout();

        TextView btnLoginFragmentMainSignup = rootView.findViewById(R.id.btn_fragment_login_main_sign_up);
        btnLoginFragmentMainSignup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        btnLoginFragmentMainSignup.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());

            // Registration starts only when the host is a LoginActivity that is not finishing; in
            // any other case the tap only hides the keyboard.
            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof LoginActivity) {
                Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                getActivity().startActivity(intent);
            }
        });

        String mainSignInDescription = getString(R.string.login_main_sign_in, getString(R.string.sign_in));
        Spannable spannable = new SpannableString(mainSignInDescription);
        int firstIndex = mainSignInDescription.indexOf(getString(R.string.sign_in));

        // Styling is applied only when the sign-in word starts at index 2 or later; a missing word
        // (-1) or one at index 0 or 1 leaves the text plain. A color of -1 is opaque white. For
        // "Have an account? Sign in", firstIndex is 17: white covers 0 to 16, leaving the space at
        // 16 unstyled, and 17 to 24 is white and 1.2 times larger.
        if (firstIndex > 1) {
            spannable.setSpan(new ForegroundColorSpan(-1), 0, firstIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(-1), firstIndex, mainSignInDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(1.2f), firstIndex, mainSignInDescription.length(), 0);
        }

        TextView btnLoginFragmentMainSignin = rootView.findViewById(R.id.btn_fragment_login_main_sign_in);
        btnLoginFragmentMainSignin.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        btnLoginFragmentMainSignin.setText(spannable);
        btnLoginFragmentMainSignin.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());

            if (getActivity() != null && !getActivity().isFinishing()) {
                LoginEmailFragment fragment = LoginEmailFragment.newInstance(false, "", mHideBiometric);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container_activity_login, fragment, "login_email");
                ft.addToBackStack("login_email");
                ft.commitAllowingStateLoss();
            }
        });

        // In builds where Common.IS_QA is true, both buttons get content descriptions from string
        // resources.
        if (Common.IS_QA) {
            btnLoginFragmentMainSignup.setContentDescription(getString(R.string.acc_id_login_sign_up));
            btnLoginFragmentMainSignin.setContentDescription(getString(R.string.acc_id_login_sign_in));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs the same SignIn content view as the MFA email screen, keyed by this class's simple
        // name.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                // Unlike the MFA email screen, this screen shows no up arrow and leaves the status
                // bar color unchanged.
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle("");
            }
        }
    }
}
