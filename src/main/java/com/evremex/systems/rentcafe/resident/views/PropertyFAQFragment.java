package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * The property's frequently asked questions (opened in BlankActivity).
 */
public class PropertyFAQFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_faq;
    }
}
