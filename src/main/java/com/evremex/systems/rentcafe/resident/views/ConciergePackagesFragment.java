package com.evremex.systems.rentcafe.resident.views;

import com.evremex.systems.rentcafe.resident.R;

/**
 * Concierge: the resident's package deliveries (opened in BlankActivity). A package's detail
 * screen (ConciergePackageFragment) reports back here once its pickup was authorized.
 */
public class ConciergePackagesFragment extends PlainScreenFragment {
    /** Returns from the package's detail screen to this list. */
    public void onAuthorizePackageRelease() {
        if (isAdded() && getParentFragmentManager().getBackStackEntryCount() > 0)
            getParentFragmentManager().popBackStack();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_concierge_package_deliveries;
    }
}
