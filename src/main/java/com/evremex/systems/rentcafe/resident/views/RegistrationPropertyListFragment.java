package com.evremex.systems.rentcafe.resident.views;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of RegistrationActivity: the properties found by the search, one row each; tapping
 * a row selects that property.
 */
public class RegistrationPropertyListFragment extends PlainScreenFragment {
    private final ArrayList<Property> mProperties = new ArrayList<>();
    private Property mSelectedProperty;
    private LinearLayout mContent;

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

    public void onPropertySelected(Property property) {
        mSelectedProperty = property;
        showProperties();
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
            row.setSelected(property == mSelectedProperty);
            row.setOnClickListener(v -> onPropertySelected(property));
        }
    }
}
