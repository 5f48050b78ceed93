package com.evremex.systems.rentcafe.resident.utils;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates a form's fields together: each field checks its own rules and shows its own error.
 */
public class FormValidator
{
    private final Context mContext;
    private final List<FormEditText> mEditTexts = new ArrayList<>();
    private final List<IconActionDropDown> mDropDowns = new ArrayList<>();

    public FormValidator(Context context)
    {
        mContext = context;
    }

    public void addControl(FormEditText control)
    {
        if (control != null)
            mEditTexts.add(control);
    }

    public void addControl(IconActionDropDown control)
    {
        if (control != null)
            mDropDowns.add(control);
    }

    /**
     * @return true when every field is valid; every field is checked, so all errors show at once
     */
    public boolean validate()
    {
        boolean isValid = true;
        for (FormEditText control : mEditTexts)
            isValid &= control.validate();
        for (IconActionDropDown control : mDropDowns)
            isValid &= control.validate();
        return isValid;
    }
}
