/*
 * Shows the steps as a horizontal row of TextViews, one per label, each taking an equal share of
 * the width. buildSteps recreates the children whenever the labels change and then calls
 * updateSteps. updateSteps only restyles the existing children, so the selected index survives a
 * change of labels. An index outside the labels highlights nothing.
 */
package com.evremex.systems.rentcafe.resident.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;

/**
 * Row of the steps of a flow (three by default, numbered), with the current step highlighted.
 */
public class PaymentStepView extends LinearLayout {
    private static final int DEFAULT_STEP_COUNT = 3;

    private String[] mLabels;
    private int mSelectedIndex = 0;

    public PaymentStepView(Context context) {
        this(context, null);
    }

    public PaymentStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The default labels are "1", "2" and "3".
        mLabels = new String[DEFAULT_STEP_COUNT];
        for (int i = 0; i < DEFAULT_STEP_COUNT; i++)
            mLabels[i] = Integer.toString(i + 1);
        buildSteps();
    }

    public void setLabels(String[] labels) {
        // The array is cloned, so later changes to the caller's array do not reach the row; null
        // gives an empty row.
        mLabels = labels == null ? new String[0] : labels.clone();
        buildSteps();
    }

    /**
     * @param index the zero-based step to highlight
     */
    public void setSelectedIndex(int index) {
        // There is no range check: -1 or an index past the last step leaves every step
        // unhighlighted.
        mSelectedIndex = index;
        updateSteps();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    private void buildSteps() {
        removeAllViews();
        // 8 dp in pixels: at density 2.0 that is 16 px.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (String label : mLabels) {
            TextView step = new TextView(getContext());
            step.setText(label);
            step.setGravity(Gravity.CENTER);
            step.setPadding(padding, padding, padding, padding);
            // Width 0 with weight 1 splits the row evenly between the steps.
            addView(step, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateSteps();
    }

    private void updateSteps() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView step = (TextView) getChildAt(i);
            boolean isSelected = i == mSelectedIndex;
            step.setSelected(isSelected);
            step.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            step.setTextColor(ColorManager.getInstance().getColor(getContext(), isSelected ? R.color.secondary : R.color.c_light));
        }
    }
}
