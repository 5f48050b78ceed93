package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * The property's team (opened in BlankActivity).
 */
public class PropertyMeetTheTeamFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_meet_the_team;
    }
}
