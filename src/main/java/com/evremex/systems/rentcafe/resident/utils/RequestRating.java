/*
 * Shows a rating dialog for the first work order in a list, with five tappable stars, and submits
 * the chosen score through RequestRatingUpdateWs on a background thread. After each submit it
 * removes that entry and re-opens itself for the next one. Once the list is empty it shows a
 * thank-you toast and calls the callback. The caller's list is changed in place, and the star
 * choice lives only in each ImageView's selected flag, which the click listeners set and the
 * submit task reads.
 */
package com.evremex.systems.rentcafe.resident.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.Request;
import com.evremex.systems.rentcafe.resident.webservices.RequestRatingUpdateWs;

import java.util.ArrayList;

/**
 * Holds one static entry point; all dialog state is captured by the listeners created in each
 * call.
 */
public class RequestRating {
    /**
     * Each call handles one entry, and chaining happens from onPostExecute. A list of three
     * therefore produces three dialogs in turn, and the callback runs once, after the third
     * submit.
     */
    public static void showWORatingDialog(final Context pContext, final ArrayList<Request> pWOs,
      final Common.WorkOrderRatingCallback pCallback) {
        // A null or empty list returns at once: no dialog is shown and the callback is not called.
        if ((pWOs == null) || (pWOs.size() == 0)) {
            return;
        }
        // Used only for the description text; the submit task reads pWOs.get(0) again when it
        // runs.
        final Request wo = pWOs.get(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext, R.style.DialogTheme);
        builder.setTitle(pContext.getString(R.string.feedback_rate_us));

        LinearLayout rating = new LinearLayout(pContext);
        rating.setOrientation(LinearLayout.VERTICAL);

        // Full width, with margins on the left, right and top only; the stars row below supplies
        // the bottom spacing.
        LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionLayoutParams.leftMargin = pContext.getResources().getDimensionPixelSize(R.dimen.margin);
        descriptionLayoutParams.rightMargin = pContext.getResources().getDimensionPixelSize(R.dimen.margin);
        descriptionLayoutParams.topMargin = pContext.getResources().getDimensionPixelSize(R.dimen.margin);

        TextView description = new TextView(pContext);
        description.setLayoutParams(descriptionLayoutParams);
        // The work order's problem description is inserted into the formatted string resource.
        description.setText(pContext.getString(R.string.wo_rating_description, wo.getProblemDescription()));
        // getDimension already returns pixels, so the size is applied in PX units to avoid scaling
        // it a second time.
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, pContext.getResources().getDimension(R.dimen.txt_size_small));
        description.setTextColor(ColorManager.getInstance().getColor(pContext, R.color.c_light_x2));

        rating.addView(description);

        // Margins on all four sides separate the star row from the description and the dialog
        // buttons.
        LinearLayout.LayoutParams stars_layout_params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stars_layout_params.leftMargin = pContext.getResources().getDimensionPixelSize(R.dimen.margin);
        stars_layout_params.rightMargin = pContext.getResources().getDimensionPixelSize(R.dimen.margin);
        stars_layout_params.bottomMargin = pContext.getResources().getDimensionPixelSize(R.dimen.margin);
        stars_layout_params.topMargin = pContext.getResources().getDimensionPixelSize(R.dimen.margin);

        LinearLayout stars = new LinearLayout(pContext);
        stars.setOrientation(LinearLayout.HORIZONTAL);
        stars.setLayoutParams(stars_layout_params);

        rating.addView(stars);

        // A zero width with weight 1 makes the five stars split the row width evenly. The
        // elevation dimension is used as the right-hand gap, and one params object is shared by
        // all five views.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.rightMargin = pContext.getResources().getDimensionPixelSize(R.dimen.elevation);

        // Each star starts as an outline drawable tinted with SRC_IN and unselected; these five
        // blocks differ only in the variable they assign.
        final ImageView star_1 = new ImageView(pContext);
        star_1.setLayoutParams(layoutParams);
        star_1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        star_1.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
        star_1.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        stars.addView(star_1);

        final ImageView star_2 = new ImageView(pContext);
        star_2.setLayoutParams(layoutParams);
        star_2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        star_2.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
        star_2.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        stars.addView(star_2);

        final ImageView star_3 = new ImageView(pContext);
        star_3.setLayoutParams(layoutParams);
        star_3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        star_3.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
        star_3.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        stars.addView(star_3);

        final ImageView star_4 = new ImageView(pContext);
        star_4.setLayoutParams(layoutParams);
        star_4.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        star_4.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
        star_4.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        stars.addView(star_4);

        final ImageView star_5 = new ImageView(pContext);
        star_5.setLayoutParams(layoutParams);
        star_5.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        star_5.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
        star_5.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        stars.addView(star_5);

        // Tapping star 1 fills only star 1, outlines the others and leaves only star 1 selected.
        // The same tint is reapplied to all five after their drawables are swapped.
        star_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star_1.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_2.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_3.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_4.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_5.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_1.setSelected(true);
                star_2.setSelected(false);
                star_3.setSelected(false);
                star_4.setSelected(false);
                star_5.setSelected(false);
                star_1.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_2.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_3.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_4.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_5.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            }
        });

        // Tapping star 2 fills and selects stars 1 and 2 and clears stars 3 to 5, so tapping a
        // lower star after a higher one lowers the score.
        star_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star_1.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_2.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_3.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_4.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_5.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_1.setSelected(true);
                star_2.setSelected(true);
                star_3.setSelected(false);
                star_4.setSelected(false);
                star_5.setSelected(false);
                star_1.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_2.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_3.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_4.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_5.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            }
        });

        // Tapping star 3 fills and selects stars 1 to 3 and clears stars 4 and 5.
        star_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star_1.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_2.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_3.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_4.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_5.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_1.setSelected(true);
                star_2.setSelected(true);
                star_3.setSelected(true);
                star_4.setSelected(false);
                star_5.setSelected(false);
                star_1.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_2.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_3.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_4.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_5.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            }
        });

        // Same pattern for star 4, but the listener is held in a local before it is attached: it
        // fills and selects stars 1 to 4 and clears star 5.
        View.OnClickListener star4ClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star_1.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_2.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_3.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_4.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_5.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star));
                star_1.setSelected(true);
                star_2.setSelected(true);
                star_3.setSelected(true);
                star_4.setSelected(true);
                star_5.setSelected(false);
                star_1.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_2.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_3.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_4.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_5.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            }
        };

        star_4.setOnClickListener(star4ClickListener);

        // Tapping star 5 fills and selects every star.
        star_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star_1.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_2.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_3.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_4.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_5.setImageDrawable(ContextCompat.getDrawable(pContext, R.drawable.ic_star_filled));
                star_1.setSelected(true);
                star_2.setSelected(true);
                star_3.setSelected(true);
                star_4.setSelected(true);
                star_5.setSelected(true);
                star_1.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_2.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_3.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_4.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                star_5.setColorFilter(ContextCompat.getColor(pContext, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            }
        });

        // The vertical container holds the description above the star row and becomes the dialog's
        // custom body.
        builder.setView(rating);

        String positiveButtonText = pContext.getString(R.string.submit);
        // Submitting starts the background update; the dialog itself is not touched here.
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>(){
                    // A new web service object is created per submit, so nothing is shared between
                    // chained dialogs.
                    private final RequestRatingUpdateWs mWebService = new RequestRatingUpdateWs();

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The flags are checked from star 5 downward, so the highest selected
                            // star wins. For example, after tapping star 3 the flags are
                            // T,T,T,F,F, stars 5 and 4 fail, and the rating is 3. With no star
                            // tapped, every check fails and 1 is sent.
                            int rating = 1;
                            if (star_5.isSelected()){
                                rating = 5;
                            }else if (star_4.isSelected()){
                                rating = 4;
                            }else if (star_3.isSelected()){
                                rating = 3;
                            }else if (star_2.isSelected()){
                                rating = 2;
                            }

                            // This is still the entry shown, because removal happens only in
                            // onPostExecute, which runs after this method returns.
                            Request workOrder = pWOs.get(0);
                            mWebService.updateRating(pContext, workOrder, rating);

                        } catch (Exception ex) {
                            Common.logException(ex);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            // Removing the head advances the queue; the next dialog is built on
                            // the main thread, where onPostExecute runs.
                            pWOs.remove(0);
                            if (pWOs.size() > 0){
                                showWORatingDialog(pContext, pWOs, pCallback);
                            }else{
                                // The toast and callback come only after the last entry has been
                                // submitted.
                                Toast.makeText(pContext, pContext.getString(R.string.feedback_thank_you), Toast.LENGTH_SHORT).show();
                                if (pCallback != null){
                                    pCallback.onRatingSubmitted();
                                }
                            }
                        } catch (Exception ex) {
                            // Errors while chaining are printed and ignored, so the callback may
                            // not run in that case.
                            ex.printStackTrace();
                        }

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        // Cancel only closes the dialog: the remaining entries are not shown and the callback is
        // not called.
        builder.setNegativeButton(pContext.getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        // The dialog is shown before the buttons are looked up, because getButton can return null
        // until then.
        final AlertDialog ad = builder.create();

        ad.show();
        try {
            // Content descriptions are set only in QA builds, giving test tools fixed labels for
            // the buttons, title and each star.
            if (Common.IS_QA) {
                Button positiveButton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setContentDescription(pContext.getString(R.string.acc_id_completion_positive_button));
                Button negativeButton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setContentDescription(pContext.getString(R.string.acc_id_completion_negative_button));

                // The platform title view id is found by name at run time; 0 means it was not
                // found, and the title is then left unlabeled.
                int titleDividerId = pContext.getResources().getIdentifier("alertTitle", "id", "android");
                if (titleDividerId > 0) {
                    View titleDivider = ad.findViewById(titleDividerId);
                    titleDivider.setContentDescription(pContext.getString(R.string.acc_id_dialog_title));
                }

                star_1.setContentDescription(pContext.getString(R.string.acc_id_wo_rating_star_1));
                star_2.setContentDescription(pContext.getString(R.string.acc_id_wo_rating_star_2));
                star_3.setContentDescription(pContext.getString(R.string.acc_id_wo_rating_star_3));
                star_4.setContentDescription(pContext.getString(R.string.acc_id_wo_rating_star_4));
                star_5.setContentDescription(pContext.getString(R.string.acc_id_wo_rating_star_5));
            }
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }
}
