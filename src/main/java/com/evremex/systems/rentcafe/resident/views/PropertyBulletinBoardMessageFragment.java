package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardMessage;

/**
 * A direct message to the author of a bulletin board post or comment (argument
 * bundle_key_bulletin_board_message).
 */
public class PropertyBulletinBoardMessageFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_MESSAGE = "bundle_key_bulletin_board_message";

    public static PropertyBulletinBoardMessageFragment newInstance(BulletinBoardMessage message) {
        PropertyBulletinBoardMessageFragment fragment = new PropertyBulletinBoardMessageFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_bulletin_board;
    }

    @Override
    protected void addContent(LinearLayout content) {
        BulletinBoardMessage message = getArguments() != null ? (BulletinBoardMessage) getArguments().getSerializable(BUNDLE_KEY_MESSAGE) : null;
        if (message != null)
            addText(content, message.getAuthorFirstName());
    }
}
