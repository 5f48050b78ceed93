/*
 * Shows the inspection terms with a sign button that opens InspectionSignatureFragment for the
 * same InspectionForm. The form arrives as a serialized argument and is passed on unchanged. The
 * fragment adds a close menu item that finishes the host activity, and its back handler restores
 * the inspection title and pops one back-stack entry. onResume styles the action bar and status
 * bar each time the fragment becomes visible.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;

public class InspectionTermsFragment  extends Fragment implements Common.OnBackClickListener {

    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";
    private InspectionForm mInspectionForm;
    public static final String FRAGMENT_NAME = "fragment_inspection_terms";

    public InspectionTermsFragment() {
    }

    public static InspectionTermsFragment newInstance(InspectionForm inspectionForm) {
        InspectionTermsFragment fragment = new InspectionTermsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, inspectionForm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected
        // below are called for this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // A failed cast falls back to an empty InspectionForm. With no arguments at all the
            // field stays null, and null is then passed to the signature fragment.
            try {
                mInspectionForm = (InspectionForm) getArguments().getSerializable(BUNDLE_KEY_INSPECTION_FORM);
            } catch (Exception ex) {
                mInspectionForm = new InspectionForm();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_terms, container, false);

        Button button = (Button) view.findViewById(R.id.btn_fragment_inspection_terms_sign);
        // mutate() gives this button its own drawable state, so the colour filter does not spread
        // to other views that share the same background drawable.
        button.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(v -> {
            InspectionSignatureFragment inspectionSignatureFragment = InspectionSignatureFragment.newInstance(mInspectionForm);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // add rather than replace keeps this fragment under the signature one. The container
            // id is fixed, so the host layout must contain container_activity_blank_content, and
            // the back-stack entry lets back remove the signature screen and show these terms
            // again.
            transaction.add(R.id.container_activity_blank_content, inspectionSignatureFragment, "fragment_inspection_signature");
            transaction.addToBackStack("fragment_inspection_signature");
            transaction.commit();
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string. inspection_terms));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated items are added to a menu that the activity or other fragments may already
        // fill, which is why onPrepareOptionsMenu filters it.
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // shows only the first close item and hides all others
        boolean hasActionClose = false;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // Example: if the menu holds two close items, the first stays visible, and the second
            // is hidden along with every other item.
            if (menuItem.getItemId() == R.id.action_close && !hasActionClose) {
                hasActionClose = true;
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_close) {
            // finish closes the whole host activity, not just this fragment.
            if (getActivity() != null)
                getActivity().finish();
        } else {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    @Override
    public boolean onBackClicked() {
        try {
            // The inspection title is set before popping so the revealed screen carries it.
            // Exceptions, such as a null fragment manager when detached, are logged and true is
            // still returned, so the host never falls back to default back handling.
            Common.setCustomTitle(getActivity(), getString(R.string. inspection));
            getFragmentManager().popBackStack();
        } catch (Exception ex) {
            Common.logException(ex);
        }
        return true;
    }
}
