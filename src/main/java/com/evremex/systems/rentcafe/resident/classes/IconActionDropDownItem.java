package com.evremex.systems.rentcafe.resident.classes;

import android.content.Context;

/**
 * Marks a model that can stand behind an option of an IconActionDropDown, so a screen can hand
 * the drop-down its objects next to their labels and get the selected object back.
 */
public interface IconActionDropDownItem {
    /** The label of the object's option. */
    String getDropDownText(Context context);
}
