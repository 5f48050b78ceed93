package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * The property's frequently asked questions, listed read-only from the server (opened in BlankActivity).
 */
public class PropertyFAQFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_faq;
    }

    @Override
    protected String getRequestType() {
        return "GetFAQs";
    }
}
