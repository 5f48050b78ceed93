/*
 * Builds a bottom bar with two children in one frame: an info button at the start and a floating
 * action button at the end. Setting the narrative text decides whether the info button is shown. A
 * tap on that button calls showNarrativeDialog, which reads the text and its HTML flag and shows
 * them in an alert dialog hosted by the activity found by unwrapping the view's context.
 */
package com.evremex.systems.rentcafe.resident.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Bar at the bottom of a screen: an information button that opens the screen's narrative (a
 * plain or HTML text) in a dialog, and the screen's floating action button.
 */
public class BottomMenuBar extends FrameLayout {
    private final ImageButton mNarrativeButton;
    private final FloatingActionButton mActionButton;
    /**
     * Never null, because setNarrativeText turns null into ""; mIsNarrativeHtml says whether
     * showNarrativeDialog parses it as HTML.
     */
    private String mNarrativeText = "";
    private boolean mIsNarrativeHtml = false;

    public BottomMenuBar(Context context) {
        this(context, null);
    }

    public BottomMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mNarrativeButton = new ImageButton(context);
        mNarrativeButton.setImageResource(android.R.drawable.ic_dialog_info);
        mNarrativeButton.setBackgroundColor(0);
        mNarrativeButton.setColorFilter(ColorManager.getInstance().getColor(context, R.color.tertiary));
        mNarrativeButton.setContentDescription(context.getString(R.string.important_information));
        // Hidden until setNarrativeText gets non-blank text.
        mNarrativeButton.setVisibility(View.GONE);
        mNarrativeButton.setOnClickListener(v -> showNarrativeDialog());
        addView(mNarrativeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        mActionButton = new FloatingActionButton(context);
        LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        // 16 dp in pixels; at density 2.0 the margin is 32 px on each side.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        actionParams.setMargins(margin, margin, margin, margin);
        addView(mActionButton, actionParams);
    }

    public FloatingActionButton getActionButton() {
        return mActionButton;
    }

    public void showActionButton() {
        mActionButton.show();
    }

    public void hideActionButton() {
        mActionButton.hide();
    }

    public void setNarrativeText(String text) {
        mNarrativeText = text == null ? "" : text;
        mIsNarrativeHtml = false;
        // Blank text such as "  " hides the button, so a tap can't open an empty dialog.
        mNarrativeButton.setVisibility(mNarrativeText.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setNarrativeHTMLText(String html) {
        // setNarrativeText resets the HTML flag to false, so the flag must be set after this call
        // and not before it.
        setNarrativeText(html);
        mIsNarrativeHtml = true;
    }

    public String getNarrativeText() {
        return mNarrativeText;
    }

    /**
     * Opens the narrative in a dialog. Does nothing while the narrative is empty or the screen is
     * going away.
     */
    public void showNarrativeDialog() {
        if (mNarrativeText.trim().isEmpty())
            return;

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(mIsNarrativeHtml ? Common.fromHtml(mNarrativeText) : mNarrativeText)
                .setPositiveButton(android.R.string.ok, (d, which) -> d.dismiss())
                .create();
        dialog.show();

        // The message view is looked up only after the dialog is shown; with a link movement
        // method set on it, links in HTML text can be tapped.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null && mIsNarrativeHtml)
            message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks the chain of wrapped contexts, since a view's context can be a wrapper around the
        // activity; gives null when no activity is found.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
