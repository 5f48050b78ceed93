/*
 * Holds the bulletin board fragment it was built with. For each broadcast carrying ACTION, it
 * reads the category extra and hands it to that fragment's onCategoryUpdated.
 */
package com.evremex.systems.rentcafe.resident.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evremex.systems.rentcafe.resident.views.PropertyBulletinBoardFragment;

/**
 * Passes a bulletin-board category chosen on another open screen ("bulletin_board_broadcast") on
 * to this bulletin board.
 */
public class BulletinBoardBroadcastReceiver extends BroadcastReceiver
{
    public static final String ACTION = "bulletin_board_broadcast";

    private final PropertyBulletinBoardFragment mFragment;

    public BulletinBoardBroadcastReceiver(PropertyBulletinBoardFragment fragment)
    {
        mFragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent, any other action, or a missing fragment ends the call with nothing done.
        if (intent == null || !ACTION.equals(intent.getAction()) || mFragment == null)
            return;
        String category = intent.getStringExtra("bundle_key_bulletin_board_category");
        // A missing extra is passed as an empty string, so the fragment never gets null.
        mFragment.onCategoryUpdated(category != null ? category : "");
    }
}
