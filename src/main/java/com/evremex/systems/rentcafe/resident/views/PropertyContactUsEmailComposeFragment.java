package com.evremex.systems.rentcafe.resident.views;

import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentContact;

/**
 * An e-mail to a property contact that has no phone number (argument bundle_key_contact).
 */
public class PropertyContactUsEmailComposeFragment extends PlainScreenFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_contact_us;
    }

    @Override
    protected void addContent(LinearLayout content) {
        ResidentContact contact = getArguments() != null ? (ResidentContact) getArguments().getSerializable("bundle_key_contact") : null;
        if (contact != null)
            addText(content, contact.getName() + "\n" + contact.getEmail());
    }
}
