/*
 * Menu screen with two buttons, privacy policy and terms of service, each opening an
 * InformationFragment for that page. Terms, privacy text and a custom title arrive as arguments
 * and are forwarded unchanged to the page. The page goes into the activity's container with a
 * back-stack entry, so back returns here, and onResume sets the title and status bar colour each
 * time the menu is visible again.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class InformationMenuFragment extends Fragment {

    /**
     * The empty defaults are kept when a key is absent, but a key that holds null stores null,
     * which InformationFragment's null checks accept.
     */
    private String mTermsAndConditions = "";
    private String mPrivacyPolicy = "";
    private String mCustomTitle = "";

    /**
     * Package-private and shared with InformationFragment, which passes the constant names through
     * its arguments, so renaming a constant changes the stored strings.
     */
    enum InformationPageType {
        PRIVACY_POLICY,
        TERMS_OF_SERVICE;
    }

    public final static String FRAGMENT_NAME = "information_menu_fragment";

    private int getContainerId() {
        int containerId = R.id.container_activity_information;
        if (getActivity() != null && getActivity() instanceof InformationActivity)
            containerId = R.id.container_activity_information;
        return containerId;
    }

    public InformationMenuFragment() {
    }

    /**
     * Sets only the title, so terms and privacy stay empty and the pages fall back to profile or
     * bundled content.
     */
    public static InformationMenuFragment newInstance(String customTitle) {
        InformationMenuFragment fragment = new InformationMenuFragment();
        Bundle args = new Bundle();
        args.putString(InformationActivity.BUNDLE_KEY_CUSTOM_TITLE, customTitle);
        fragment.setArguments(args);
        return fragment;
    }
    public static InformationMenuFragment newInstance(String terms, String privacyPolicy, String customTitle) {
        InformationMenuFragment fragment = new InformationMenuFragment();
        Bundle args = new Bundle();
        args.putString(InformationActivity.BUNDLE_KEY_TERMS, terms);
        args.putString(InformationActivity.BUNDLE_KEY_PRIVACY, privacyPolicy);
        args.putString(InformationActivity.BUNDLE_KEY_CUSTOM_TITLE, customTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(InformationActivity.BUNDLE_KEY_TERMS)) {
                mTermsAndConditions = getArguments().getString(InformationActivity.BUNDLE_KEY_TERMS);
            }
            if (getArguments().containsKey(InformationActivity.BUNDLE_KEY_PRIVACY)) {
                mPrivacyPolicy = getArguments().getString(InformationActivity.BUNDLE_KEY_PRIVACY);
            }
            if (getArguments().containsKey(InformationActivity.BUNDLE_KEY_CUSTOM_TITLE)) {
                mCustomTitle = getArguments().getString(InformationActivity.BUNDLE_KEY_CUSTOM_TITLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information_menu, container, false);

        view.findViewById(R.id.btn_fragment_information_menu_privacy_policy).setOnClickListener( v -> showInformationView(InformationPageType.PRIVACY_POLICY));
        view.findViewById(R.id.btn_fragment_information_menu_terms_of_service).setOnClickListener( v -> showInformationView(InformationPageType.TERMS_OF_SERVICE));

        // Content descriptions are set on the two buttons only when Common.IS_QA is true.
        if (Common.IS_QA) {
            view.findViewById(R.id.btn_fragment_information_menu_privacy_policy).setContentDescription(getString(R.string.acc_id_tnc_privacy));
            view.findViewById(R.id.btn_fragment_information_menu_terms_of_service).setContentDescription(getString(R.string.acc_id_tnc_terms));
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Information.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        // Falls back to the terms-and-conditions string when the custom title is null or empty.
        if (mCustomTitle != null && !mCustomTitle.isEmpty()) {
            Common.setCustomTitle(getActivity(), mCustomTitle);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.terms_and_conditions));
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    private void showInformationView(InformationPageType pageType) {

        // With no fragment manager the fragment is not attached, so a tap does nothing.
        if (getFragmentManager() == null)
            return;

        // Replace fragment
        InformationFragment mFragment = InformationFragment.newInstance(pageType, mTermsAndConditions, mPrivacyPolicy);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes the menu's view while the page is shown. addToBackStack under the page's
        // tag lets popBackStack restore the menu, which then runs onResume again and resets the
        // title.
        transaction.replace(getContainerId(), mFragment, InformationFragment.FRAGMENT_NAME);
        transaction.addToBackStack(InformationFragment.FRAGMENT_NAME);
        transaction.commit();
    }
}
