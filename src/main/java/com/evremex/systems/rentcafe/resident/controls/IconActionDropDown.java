/*
 * Shows a title and the chosen value as a field; a tap on the field builds and shows a fresh
 * dialog listing the options. Options live in mOptions, with a parallel list for spoken
 * descriptions and, when set through setObjects, the matching objects. mSelected holds the chosen
 * indexes into these lists in ascending order. Choices made in the dialog, in selectOption or in
 * selectObjects all update mSelected and then rewrite the value label from it. validate reads both
 * mSelected and the label text, so text set directly with setText also counts as a value.
 */
package com.evremex.systems.rentcafe.resident.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.IconActionDropDownItem;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A titled field whose value is picked from a list of options in a dialog. The options are texts,
 * or objects shown by their drop-down text. The dialog can filter the list with a search bar,
 * allow several choices, and carry a footnote, a custom view and positive and destructive buttons.
 * The validation mode is a set of flags: VALIDATION_REQUIRED (something must be chosen),
 * VALIDATION_SHOW_ERROR (a failed check marks the field) and VALIDATION_RULES (every added rule
 * must pass); 0 means never checked.
 */
public class IconActionDropDown extends LinearLayout {
    public static final int VALIDATION_REQUIRED = 1;
    public static final int VALIDATION_SHOW_ERROR = 2;
    public static final int VALIDATION_RULES = 4;

    public interface OnOptionSelectedListener {
        void onOptionSelected(IconActionDropDown dropDown, String option, int position);
    }

    public interface ValidationRule {
        boolean isValid(IconActionDropDown control);
    }

    private final TextView mTitleLabel;
    private final TextView mValueLabel;

    /**
     * mOptions and mContentDescriptions grow together, so an index into one fits the other;
     * mObjects is filled only by setObjects and is empty otherwise.
     */
    private final List<String> mOptions = new ArrayList<>();
    private final List<String> mContentDescriptions = new ArrayList<>();
    private final List<IconActionDropDownItem> mObjects = new ArrayList<>();
    /**
     * A sorted set, so the value label lists choices in option order rather than pick order, and
     * an index can't be chosen twice.
     */
    private final TreeSet<Integer> mSelected = new TreeSet<>();
    private final List<ValidationRule> mValidationRules = new ArrayList<>();

    private String mTitle = "";
    private int mValidationMode = 0;
    private boolean mShowSearchBar = false;
    private boolean mIsMultiSelect = false;
    private boolean mDismissOnSelect = true;
    private OnOptionSelectedListener mListener;

    private String mFootnote;
    private View mCustomView;
    /**
     * The dialog buttons start hidden; these fields are read each time showOptionsDialog builds
     * the dialog, so changes show on the next opening.
     */
    private int mPositiveVisibility = View.GONE;
    private String mPositiveText;
    private Integer mPositiveTextColor;
    private Integer mPositiveColor;
    private View.OnClickListener mPositiveListener;
    private int mDestructiveVisibility = View.GONE;
    private View.OnClickListener mDestructiveListener;

    private AlertDialog mDialog;

    public IconActionDropDown(Context context) {
        this(context, null);
    }

    public IconActionDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 8 dp above and below, converted to pixels by screen density.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);

        mTitleLabel = new TextView(context);
        mTitleLabel.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        addView(mTitleLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mValueLabel = new TextView(context);
        mValueLabel.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_text_color_base));
        mValueLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        addView(mValueLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // A tap anywhere on the field, title included, opens the dialog.
        setOnClickListener(v -> showOptionsDialog());
    }

    //region field
    public void setTitle(String title) {
        mTitle = title == null ? "" : title;
        mTitleLabel.setText(mTitle);
    }

    public void setText(String text) {
        mValueLabel.setText(text);
    }

    public String getText() {
        return mValueLabel.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A disabled view does not perform clicks, so the dialog can't be opened from a disabled
        // field, which is also drawn at half opacity.
        super.setEnabled(enabled);
        mValueLabel.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
    //endregion

    //region options
    public void setOptions(List<String> options) {
        mOptions.clear();
        mContentDescriptions.clear();
        mObjects.clear();
        // The label is cleared only when a choice is dropped; text set with setText while nothing
        // is chosen survives the new options.
        if (!mSelected.isEmpty())
            mValueLabel.setText("");
        mSelected.clear();
        if (options != null) {
            for (String option : options) {
                mOptions.add(option);
                // A null description makes the dialog row speak its label instead.
                mContentDescriptions.add(null);
            }
        }
    }

    /**
     * @param contentDescription spoken for the option, or null for its text
     */
    public void addOption(String option, String contentDescription) {
        mOptions.add(option);
        mContentDescriptions.add(contentDescription);
    }

    public void setObjects(List<? extends IconActionDropDownItem> objects) {
        List<String> labels = new ArrayList<>();
        if (objects != null) {
            for (IconActionDropDownItem object : objects)
                labels.add(object.getDropDownText(getContext()));
        }
        // setOptions empties mObjects, so the objects are added only after it, at the same indexes
        // as their labels.
        setOptions(labels);
        if (objects != null)
            mObjects.addAll(objects);
    }

    public void selectObjects(List<? extends IconActionDropDownItem> objects) {
        mSelected.clear();
        if (objects != null) {
            for (IconActionDropDownItem object : objects) {
                // indexOf matches by equals; objects not in the current list are skipped without
                // error.
                int index = mObjects.indexOf(object);
                if (index >= 0)
                    mSelected.add(index);
            }
        }
        updateValueText();
    }

    public List<IconActionDropDownItem> getSelectedOptionObjects() {
        List<IconActionDropDownItem> selected = new ArrayList<>();
        for (int index : mSelected) {
            // Indexes with no matching object, such as options added by setOptions or addOption,
            // yield nothing.
            if (index < mObjects.size())
                selected.add(mObjects.get(index));
        }
        return selected;
    }

    public void selectOption(int position) {
        // Out-of-range positions are ignored; in multi-select mode the position is added to the
        // choices instead of replacing them.
        if (position < 0 || position >= mOptions.size())
            return;
        if (!mIsMultiSelect)
            mSelected.clear();
        mSelected.add(position);
        updateValueText();
    }

    /** Selects the first option with this text; an unknown text leaves the selection as it is. */
    public void selectOption(String option) {
        selectOption(option == null ? -1 : mOptions.indexOf(option));
    }

    public void clearSelected() {
        mSelected.clear();
        mValueLabel.setText("");
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        mListener = listener;
    }

    public void setShowSearchBar(boolean showSearchBar) {
        mShowSearchBar = showSearchBar;
    }

    public void setIsMultiSelect(boolean isMultiSelect) {
        mIsMultiSelect = isMultiSelect;
    }

    public void setDismissOnSelect(boolean dismissOnSelect) {
        mDismissOnSelect = dismissOnSelect;
    }

    private void updateValueText() {
        List<String> texts = new ArrayList<>();
        for (int index : mSelected)
            texts.add(mOptions.get(index));
        // Joins the chosen labels in index order; for options [Rent, Water, Gas] with 2 and 0
        // chosen, the label reads "Rent, Gas".
        mValueLabel.setText(android.text.TextUtils.join(", ", texts));
    }
    //endregion

    //region dialog content
    public void setFootnote(String footnote) {
        mFootnote = footnote;
    }

    public void setCustomViewContainer(View view) {
        mCustomView = view;
    }

    public void setPositiveButtonVisibility(int visibility) {
        mPositiveVisibility = visibility;
    }

    public void setPositiveButtonText(String text) {
        mPositiveText = text;
    }

    public void setPositiveButtonTextColor(int color) {
        mPositiveTextColor = color;
    }

    public void setPositiveButtonColor(int color) {
        mPositiveColor = color;
    }

    public void setPositiveButtonOnClickListener(View.OnClickListener listener) {
        mPositiveListener = listener;
    }

    public void setDestructiveButtonVisibility(int visibility) {
        mDestructiveVisibility = visibility;
    }

    public void setDestructiveButtonOnClickListener(View.OnClickListener listener) {
        mDestructiveListener = listener;
    }
    //endregion

    //region dialog
    public void showOptionsDialog() {
        // Any open dialog is dismissed first, so only one is shown and mDialog refers to the
        // latest.
        hideOptionsDialog();
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(padding, padding / 2, padding, padding / 2);

        // visibleIndexes maps a list row to its index in mOptions, and visibleLabels is the
        // adapter's data; filterOptions refills both in place, which the adapter sees because it
        // holds the same list object.
        final List<Integer> visibleIndexes = new ArrayList<>();
        final List<String> visibleLabels = new ArrayList<>();
        final ListView list = new ListView(context);
        list.setChoiceMode(mIsMultiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                mIsMultiSelect ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice,
                visibleLabels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Row positions are translated through visibleIndexes, since after filtering row 0
                // may be option 5.
                String description = mContentDescriptions.get(visibleIndexes.get(position));
                row.setContentDescription(description != null ? description : visibleLabels.get(position));
                return row;
            }
        };
        list.setAdapter(adapter);

        if (mShowSearchBar) {
            EditText search = new EditText(context);
            search.setHint(android.R.string.search_go);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit refilters against the full option list, not against the previous
                    // result.
                    filterOptions(s.toString(), visibleIndexes, visibleLabels, adapter, list);
                }
            });
            content.addView(search, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Height 0 with weight 1 lets the list take the space left by the search bar, footnote,
        // custom view and buttons.
        content.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // The first pass, with an empty query, shows every option and checks the rows already
        // chosen.
        filterOptions("", visibleIndexes, visibleLabels, adapter, list);

        list.setOnItemClickListener((parent, view, position, id) -> {
            // position is a row in the filtered list; the listener gets the index into the full
            // list and that option's text.
            int index = visibleIndexes.get(position);
            if (mIsMultiSelect) {
                // In multi-select a tap toggles: remove returns false when the index was not
                // chosen, and the index is then added.
                if (!mSelected.remove(index))
                    mSelected.add(index);
            } else {
                mSelected.clear();
                mSelected.add(index);
            }
            updateValueText();
            if (mListener != null)
                mListener.onOptionSelected(this, mOptions.get(index), index);
            // Multi-select dialogs stay open after each tap so several rows can be toggled.
            if (mDismissOnSelect && !mIsMultiSelect)
                hideOptionsDialog();
        });

        if (mFootnote != null && !mFootnote.isEmpty()) {
            TextView footnote = new TextView(context);
            footnote.setText(mFootnote);
            footnote.setPadding(0, padding / 2, 0, padding / 2);
            content.addView(footnote, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        if (mCustomView != null) {
            // A view can have only one parent; on a later opening the custom view is still inside
            // the previous dialog's layout, so it is detached first.
            if (mCustomView.getParent() instanceof ViewGroup)
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            content.addView(mCustomView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        Button destructive = new Button(context);
        destructive.setText(R.string.delete);
        destructive.setVisibility(mDestructiveVisibility);
        // The listener is read at click time, and a tap does not close the dialog by itself.
        destructive.setOnClickListener(v -> {
            if (mDestructiveListener != null)
                mDestructiveListener.onClick(v);
        });
        buttons.addView(destructive, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button positive = new Button(context);
        // Without a set text, the button shows the platform's OK string.
        positive.setText(mPositiveText != null ? mPositiveText : context.getString(android.R.string.ok));
        if (mPositiveTextColor != null)
            positive.setTextColor(mPositiveTextColor);
        if (mPositiveColor != null)
            positive.setBackgroundColor(mPositiveColor);
        positive.setVisibility(mPositiveVisibility);
        positive.setOnClickListener(v -> {
            if (mPositiveListener != null)
                mPositiveListener.onClick(v);
        });
        buttons.addView(positive, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDialog = new AlertDialog.Builder(context)
                .setTitle(mTitle)
                .setView(content)
                .create();
        mDialog.show();
    }

    public void hideOptionsDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = null;
    }

    private void filterOptions(String query, List<Integer> visibleIndexes, List<String> visibleLabels,
                               ArrayAdapter<String> adapter, ListView list) {
        // Matching ignores case and surrounding spaces: the query " ga " becomes "ga", which keeps
        // "Gas" and drops "Rent".
        String needle = query.trim().toLowerCase(Locale.getDefault());
        visibleIndexes.clear();
        visibleLabels.clear();
        for (int i = 0; i < mOptions.size(); i++) {
            // Null options match as empty text, so they show only for an empty query.
            String option = mOptions.get(i) == null ? "" : mOptions.get(i);
            if (needle.isEmpty() || option.toLowerCase(Locale.getDefault()).contains(needle)) {
                visibleIndexes.add(i);
                visibleLabels.add(option);
            }
        }
        adapter.notifyDataSetChanged();
        // Row checks are tied to positions, so they are cleared and rebuilt from mSelected after
        // every refilter to stay on the right options.
        list.clearChoices();
        for (int position = 0; position < visibleIndexes.size(); position++)
            list.setItemChecked(position, mSelected.contains(visibleIndexes.get(position)));
    }
    //endregion

    //region validation
    public void setValidationMode(int mode) {
        mValidationMode = mode;
    }

    public void addValidationRule(ValidationRule rule) {
        if (rule != null)
            mValidationRules.add(rule);
    }

    /**
     * Checks the choice against the validation mode. Every rule runs.
     */
    public boolean validate() {
        boolean isValid = true;
        if ((mValidationMode & VALIDATION_RULES) != 0) {
            // &= runs every rule without stopping at the first failure; with mode 5 (REQUIRED |
            // RULES) both the rules and the required check count.
            for (ValidationRule rule : mValidationRules)
                isValid &= rule.isValid(this);
        }
        if ((mValidationMode & VALIDATION_REQUIRED) != 0)
            isValid &= !mSelected.isEmpty() || !getText().trim().isEmpty();
        if ((mValidationMode & VALIDATION_SHOW_ERROR) != 0)
            mValueLabel.setError(isValid ? null : getContext().getString(R.string.required_field));
        return isValid;
    }
    //endregion
}
