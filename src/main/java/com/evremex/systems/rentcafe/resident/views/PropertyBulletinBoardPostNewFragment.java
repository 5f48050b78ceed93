package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardPost;

import java.util.HashMap;

/**
 * A new bulletin board post, or the edit of a post (argument bundle_key_edited_bulletin_board_post),
 * with the board's categories (bundle_key_bulletin_board_categories).
 */
public class PropertyBulletinBoardPostNewFragment extends PlainScreenFragment {
    private static final String BUNDLE_KEY_EDITED_POST = "bundle_key_edited_bulletin_board_post";
    private static final String BUNDLE_KEY_CATEGORIES = "bundle_key_bulletin_board_categories";

    /**
     * @param post       the post to edit, or null for a new one
     * @param categories the board's categories
     */
    public static PropertyBulletinBoardPostNewFragment newInstance(BulletinBoardPost post, HashMap<String, String> categories) {
        PropertyBulletinBoardPostNewFragment fragment = new PropertyBulletinBoardPostNewFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_EDITED_POST, post);
        args.putSerializable(BUNDLE_KEY_CATEGORIES, categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_bulletin_board;
    }

    @Override
    protected void addContent(LinearLayout content) {
        BulletinBoardPost post = getArguments() != null ? (BulletinBoardPost) getArguments().getSerializable(BUNDLE_KEY_EDITED_POST) : null;
        if (post != null)
            addText(content, post.getMessage());
    }
}
