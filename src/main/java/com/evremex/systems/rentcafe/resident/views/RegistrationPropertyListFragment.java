package com.evremex.systems.rentcafe.resident.views;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Property;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of RegistrationActivity: the properties found by the search, one row each; tapping
 * a row selects that property and opens the register step for it. A white-label build searches
 * for its one property as soon as the screen first shows.
 */
public class RegistrationPropertyListFragment extends PlainScreenFragment {
    private final ArrayList<Property> mProperties = new ArrayList<>();
    private LinearLayout mContent;
    private boolean mSingleSearchStarted = false;

    public static RegistrationPropertyListFragment newInstance() {
        return new RegistrationPropertyListFragment();
    }

    /** Shows these search results in place of the earlier ones. */
    public void setPropertyList(List<Property> properties) {
        mProperties.clear();
        if (properties != null)
            mProperties.addAll(properties);
        showProperties();
    }

    /** Goes on to the register step for the property. */
    public void onPropertySelected(Property property) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing() || property == null)
            return;
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_activity_registration, RegistrationRegisterFragment.newInstance(property), "registration_register")
                .addToBackStack("registration_register")
                .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof RegistrationActivity) {
            RegistrationActivity activity = (RegistrationActivity) getActivity();
            activity.getStepView().setSelectedIndex(0);
            activity.enableSearch();
            if (Common.getWhiteLabelProperty() > 0 && !mSingleSearchStarted) {
                mSingleSearchStarted = true;
                activity.startWebserviceForSingleProperty();
            }
        }
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.registration_search;
    }

    @Override
    protected void addContent(LinearLayout content) {
        mContent = content;
        showProperties();
    }

    private void showProperties() {
        if (mContent == null || getContext() == null)
            return;
        // The title stays as the column's first child.
        while (mContent.getChildCount() > 1)
            mContent.removeViewAt(1);
        for (Property property : mProperties) {
            TextView row = addText(mContent, property.getPropertyName() + "\n" + property.getAddress());
            row.setOnClickListener(v -> onPropertySelected(property));
        }
    }
}
