package com.evremex.systems.rentcafe.resident.controls;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled text field of a form. The validation mode is a set of flags: VALIDATION_REQUIRED (the
 * value must not be blank), VALIDATION_SHOW_ERROR (a blank required value shows an error when no
 * rule does so) and VALIDATION_RULES (every added rule must pass); 0 means never checked.
 */
public class FormEditText extends LinearLayout {
    public static final int VALIDATION_REQUIRED = 1;
    public static final int VALIDATION_SHOW_ERROR = 2;
    public static final int VALIDATION_RULES = 4;

    public interface ValidationRule {
        boolean isValid(FormEditText control);
    }

    private final TextView mTitle;
    private final TextInputLayout mTextLayout;
    private final TextInputEditText mEditText;
    private final List<ValidationRule> mValidationRules = new ArrayList<>();
    private int mValidationMode = 0;
    private TextWatcher mTextWatcher;

    public FormEditText(Context context) {
        this(context, null);
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mTitle = new TextView(context);
        mTitle.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mTextLayout = new TextInputLayout(context);
        mTextLayout.setHintEnabled(false);
        mEditText = new TextInputEditText(mTextLayout.getContext());
        mEditText.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_text_color_base));
        mTextLayout.addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mTextLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setHintColor(int color) {
        mEditText.setHintTextColor(color);
    }

    public EditText getEditText() {
        return mEditText;
    }

    public TextInputLayout getTextLayout() {
        return mTextLayout;
    }

    public void setValue(CharSequence value) {
        mEditText.setText(value);
    }

    public String getValue() {
        return mEditText.getText() == null ? "" : mEditText.getText().toString();
    }

    /**
     * A field that is not editable shows its value only; taps go to the field's own click
     * listener.
     */
    public void setEditable(boolean editable) {
        mEditText.setFocusable(editable);
        mEditText.setFocusableInTouchMode(editable);
        mEditText.setClickable(editable);
        mEditText.setLongClickable(editable);
        mEditText.setCursorVisible(editable);
    }

    /**
     * Enables or disables the input only, so a disabled field still passes taps to its own click
     * listener.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mEditText.setEnabled(enabled);
    }

    /** Replaces the listener set earlier, if any. */
    public void setTextChangedListener(TextWatcher watcher) {
        if (mTextWatcher != null)
            mEditText.removeTextChangedListener(mTextWatcher);
        mTextWatcher = watcher;
        if (watcher != null)
            mEditText.addTextChangedListener(watcher);
    }

    public void setValidationMode(int mode) {
        mValidationMode = mode;
    }

    public void addValidationRule(ValidationRule rule) {
        if (rule != null)
            mValidationRules.add(rule);
    }

    /**
     * Checks the value against the validation mode. Every rule runs, so each can show its own
     * error.
     */
    public boolean validate() {
        boolean isValid = true;
        if ((mValidationMode & VALIDATION_RULES) != 0) {
            for (ValidationRule rule : mValidationRules)
                isValid &= rule.isValid(this);
        }
        if ((mValidationMode & VALIDATION_REQUIRED) != 0) {
            boolean hasValue = !getValue().trim().isEmpty();
            if ((mValidationMode & VALIDATION_SHOW_ERROR) != 0
                    && (mValidationRules.isEmpty() || (mValidationMode & VALIDATION_RULES) == 0))
                mTextLayout.setError(hasValue ? "" : getContext().getString(R.string.required_field));
            isValid &= hasValue;
        }
        return isValid;
    }
}
