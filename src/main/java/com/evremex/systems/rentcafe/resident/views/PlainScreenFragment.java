package com.evremex.systems.rentcafe.resident.views;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;

/**
 * Base of the screens that so far show only their title and what their callers hand them: a
 * scrolling column headed by the title (argument bundle_key_fragment_title, else the screen's
 * own), to which a screen adds its rows.
 */
public abstract class PlainScreenFragment extends Fragment {
    /**
     * @return the screen's own title, or 0 for none
     */
    protected abstract int getDefaultTitle();

    /**
     * Gives a screen's root the window background and makes it take taps: screens are also added
     * over another one, which must neither show through nor take taps.
     */
    static void coverScreenBeneath(View root) {
        TypedValue background = new TypedValue();
        root.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        root.setBackgroundResource(background.resourceId);
        root.setClickable(true);
    }

    /** Adds the screen's rows below the title. */
    protected void addContent(LinearLayout content) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getContext());
        coverScreenBeneath(scrollView);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String title = getArguments() != null ? getArguments().getString(BlankActivity.BUNDLE_KEY_FRAGMENT_TITLE) : null;
        if ((title == null || title.isEmpty()) && getDefaultTitle() != 0)
            title = getString(getDefaultTitle());
        if (title != null && !title.isEmpty()) {
            TextView titleLabel = addText(content, title);
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }

        addContent(content);
        return scrollView;
    }

    /** Adds a line of text to the column. */
    protected TextView addText(LinearLayout content, CharSequence text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        label.setPadding(0, padding, 0, padding);
        content.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return label;
    }
}
