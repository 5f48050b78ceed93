/*
 * Runs three chains of in-app prompts, all built in code as AlertDialogs from static methods. The
 * rate-us chain reads a has-rated flag and a next-show timestamp from shared preferences and
 * decides whether to appear. It then branches to a store-rating dialog or to a free-text feedback
 * dialog. The feedback text goes to SendFeedbackTask, which calls FeedbackSendWs off the main
 * thread and reports the result in a toast. The property review chain first collects a one-to-five
 * star rating per profile category into a map. It then opens a form whose submit sends the typed
 * fields and that map through PropertyReviewSaveWs.
 */
package com.evremex.systems.rentcafe.resident.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.webservices.FeedbackSendWs;
import com.evremex.systems.rentcafe.resident.webservices.PropertyReviewSaveWs;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * PropertyRatingReview class.
 * Provide the rating and review options for the app listing
 * Contains functions to wrap the mechanics of showing the right prompts
 */
public class PropertyRatingReview {
    /**
     * Days added to the current time to get the next-show timestamp. showRateUsDialog and
     * showRatingDialog both use it, so each showing pushes the next automatic prompt this far
     * ahead.
     */
    private static final int RATE_US_WAIT_DAYS = 60;

    /**
     * Shows the Rate Us dialog based on the 60 days rule and the value of the hasRated preference
     * @param activity the activity context
     * @param showAnyway boolean flag to show the rating dialog even if user did it on the last 60 days or have rated
     */
    public static void showRateUsDialog(final Activity activity, boolean showAnyway) {
        // The rate-us state lives in a private preferences file named after the package, the same
        // file showRatingDialog reads and writes.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // A flag that has never been written reads as false, so a fresh install counts as not
        // rated.
        boolean hasRated = preferences.getBoolean(activity.getString(R.string.pref_key_has_rated), false);
        boolean showAfterDate = true;
        Calendar calendar = Calendar.getInstance();
        // Setting the zone does not change the instant getTime returns, so the comparison below is
        // on absolute time.
        calendar.setTimeZone(TimeZone.getDefault());

        try {
            // A stored value of 0, which is also what an absent key returns, means no date is
            // scheduled. dateToShow then stays null and showAfterDate stays true.
            long epoch = preferences.getLong(activity.getString(R.string.pref_key_show_next), 0);
            Date dateToShow = epoch != 0L ? new Date(epoch) : null;

            // The prompt is held back only while the stored moment is still in the future. For
            // example, a value saved 30 days ago as "now plus 60 days" is 30 days ahead, so
            // showAfterDate becomes false.
            if (dateToShow != null && dateToShow.after(calendar.getTime())) {
                showAfterDate = false;
            }

        } catch (Exception e) {
            // If reading or comparing the timestamp throws, for example because the key holds a
            // non-long value, the error is logged and showAfterDate stays true. The prompt is then
            // not held back by the date.
            Common.logException(e);
        }

        // showAnyway skips both checks. Otherwise a true has-rated flag or a pending date returns
        // early. With the flag false and the stored date already passed, execution continues and
        // the dialog appears.
        if (!showAnyway && (hasRated || !showAfterDate)) {
            return;
        }

        // The next show moment is now plus RATE_US_WAIT_DAYS calendar days. For example, a prompt
        // shown on day 10 schedules the next for day 70.
        Calendar nextCalendar = Calendar.getInstance();
        nextCalendar.setTimeZone(TimeZone.getDefault());
        nextCalendar.add(Calendar.DATE, RATE_US_WAIT_DAYS);

        SharedPreferences.Editor editor = preferences.edit();
        // The new date is written before the dialog is even shown, so dismissing it any way still
        // delays the next automatic prompt.
        editor.putLong(activity.getString(R.string.pref_key_show_next), nextCalendar.getTimeInMillis());
        // The flag is cleared on every showing. When showAnyway forces the prompt after an earlier
        // rating, the user counts as not rated again until they press Yes in the rating dialog.
        editor.putBoolean(activity.getString(R.string.pref_key_has_rated), false);
        // apply writes asynchronously, which is enough because nothing in this method reads the
        // values back.
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(activity.getString(R.string.feedback_title));
        // Yes leads to the store-rating dialog, and No leads to the free-text feedback dialog.
        builder.setPositiveButton(activity.getString(R.string.feedback_yes), (dialogInterface, i) -> showRatingDialog(activity));
        builder.setNegativeButton(activity.getString(R.string.feedback_no), (dialogInterface, i) -> showFeedbackDialog(activity));

        AlertDialog dialog = builder.create();
        // AlertDialog buttons and title views exist only after show, so every getButton and
        // findViewById call below must come after this line.
        dialog.show();

        try {

            // Only when Common.IS_QA is set do both buttons and the title get content descriptions
            // taken from the acc_id strings.
            if (Common.IS_QA) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));

                // Looks up the platform's "alertTitle" view id by name at run time. getIdentifier
                // returns 0 when no such id exists, which is why the result is checked for being
                // above 0.
                int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

                if (alertTitleId > 0) {
                    dialog.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
                }
            }

            int dialogTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

            if (dialogTitleId > 0) {
                // The title is marked as an accessibility heading in every build, not only in QA
                // builds.
                ViewCompat.setAccessibilityHeading(dialog.findViewById(dialogTitleId), true);
            }

        } catch (Exception e) {
            // A failure in this labelling only prints a stack trace. The dialog is already on
            // screen, so the prompt itself still works.
            e.printStackTrace();
        }
    }

    /**
     * Shows the FeedBack dialog
     * @param activity the activity context
     */
    private static void showFeedbackDialog(final Activity activity) {

        // Any exception while building or showing the feedback dialog is logged, and then no
        // dialog appears.
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setTitle(activity.getString(R.string.feedback_message_title));

            final EditText feedbackMessageEditText = new EditText(activity);
            // A generated id is needed so the label below can point at this field through
            // setLabelFor.
            feedbackMessageEditText.setId(View.generateViewId());
            final TextView feedbackMessageTextView = new TextView(activity);
            final TextView feedbackLabelTextView = new TextView(activity);
            LinearLayout feedbackLayout = new LinearLayout(activity);
            feedbackLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams feedbackMessageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The message text, the label and the input each get their own LayoutParams. The input
            // has all four margins, the message has no bottom margin, and the label has a small
            // bottom margin.
            feedbackMessageParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            feedbackMessageParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            feedbackMessageParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            feedbackMessageParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);

            LinearLayout.LayoutParams feedbackTextViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            feedbackTextViewParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            feedbackTextViewParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            feedbackTextViewParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);

            LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            feedbackParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            feedbackParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            feedbackParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
            // The smaller bottom margin keeps the label close to the input it describes.
            feedbackParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.margin_small);

            feedbackMessageTextView.setLayoutParams(feedbackTextViewParams);
            feedbackMessageTextView.setText(activity.getString(R.string.feedback_message_message));
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so the size is
            // not scaled a second time.
            feedbackMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
            feedbackMessageTextView.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x2));
            // Children are stacked vertically in the order they are added: the explanatory
            // message, then the label, then the input.
            feedbackLayout.addView(feedbackMessageTextView);

            feedbackLabelTextView.setLayoutParams(feedbackParams);
            feedbackLabelTextView.setText(activity.getString(R.string.feedback_message_label));
            feedbackLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_default));
            feedbackLabelTextView.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x2));
            // Links the label to the input so accessibility services read the label when the field
            // gets focus.
            feedbackLabelTextView.setLabelFor(feedbackMessageEditText.getId());
            feedbackLayout.addView(feedbackLabelTextView);

            feedbackMessageEditText.setLayoutParams(feedbackMessageParams);
            feedbackMessageEditText.setHint(activity.getString(R.string.feedback_message_hint));
            feedbackMessageEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_default));
            feedbackMessageEditText.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x1));
            feedbackMessageEditText.setHintTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light));
            feedbackMessageEditText.setBackgroundColor(ColorManager.getInstance().getColor(activity, R.color.background_dark_clickable));
            feedbackLayout.addView(feedbackMessageEditText);

            builder.setView(feedbackLayout);
            // The text is read when Submit is pressed and is passed as typed, including when it is
            // empty. The dialog closes as soon as the button is pressed, before the send
            // completes.
            builder.setPositiveButton(activity.getString(R.string.feedback_submit), (arg0, arg1) -> {
                try {
                    // The task runs on THREAD_POOL_EXECUTOR, so it does not wait behind other
                    // AsyncTasks on the default serial executor.
                    new SendFeedbackTask(activity, feedbackMessageEditText.getText().toString())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Common.logException(e);
                }
            });
            // Cancel only closes the dialog, and nothing is sent.
            builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> dialog.cancel());

            android.app.AlertDialog dialog = builder.create();
            dialog.show();

            // The QA labelling and heading marking below mirror showRateUsDialog. Here they sit
            // inside the same try as the dialog, so a failure is logged rather than printed.
            if (Common.IS_QA) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));

                int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

                if (alertTitleId > 0) {
                    dialog.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
                }
            }

            int dialogTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

            if (dialogTitleId > 0) {
                ViewCompat.setAccessibilityHeading(dialog.findViewById(dialogTitleId), true);
            }

        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Shows the Rating Dialog and interacts with the GooglePlay in-app rating/review popup
     * @param activity the activity context
     */
    private static void showRatingDialog(final Activity activity) {
        // The editor is shared by the Yes listener and the scheduling code below. The listener
        // writes through it later, after this method has returned.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(activity.getString(R.string.feedback_rate_us_title));
        builder.setMessage(activity.getString(R.string.feedback_rate_us_message));
        // Yes asks Google Play for review info asynchronously. The dialog closes at once, and the
        // rest happens in the completion listener.
        builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, i) -> {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // A Play Task listener added without an executor runs on the main thread, so starting
            // activities and showing a Snackbar inside it are allowed.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The in-app review flow does not reveal whether the user actually rated, so
                    // the completion listener thanks them in every case.
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished; no matter the result, we continue our app flow.
                        Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), activity.getString(R.string.thank_you), Snackbar.LENGTH_LONG).show();
                    });
                } else {
                    // The in-app review flow failed, so open the store listing instead
                    try {
                        // First tries the market: URI, which a store app handles. If no activity
                        // can take it, the exception is caught and the same listing is opened as a
                        // web page. That second call has no catch of its own.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (Exception e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                }
            });
            // This runs right after the request is made, before its listener fires, so the flag
            // becomes true even if the review flow later fails.
            editor.putBoolean(activity.getString(R.string.pref_key_has_rated), true); //If user has rated then never show it again
            editor.apply();
        });

        builder.setNegativeButton(activity.getString(R.string.feedback_rate_us_not_now), (dialogInterface, i) -> dialogInterface.cancel());

        // The schedule is reset as the dialog is built, before any button is pressed, so "Not now"
        // also waits RATE_US_WAIT_DAYS.
        Calendar nextCalendar = Calendar.getInstance();
        nextCalendar.setTimeZone(TimeZone.getDefault());
        nextCalendar.add(Calendar.DATE, RATE_US_WAIT_DAYS);

        editor.putLong(activity.getString(R.string.pref_key_show_next), nextCalendar.getTimeInMillis());
        // The flag is cleared here first. Only a later Yes press sets it back to true through the
        // same editor.
        editor.putBoolean(activity.getString(R.string.pref_key_has_rated), false);
        editor.apply();

        AlertDialog dialog = builder.create();
        dialog.show();

        try {

            if (Common.IS_QA) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));
                int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

                if (alertTitleId > 0) {
                    dialog.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
                }
            }

            // The title is marked as an accessibility heading in every build. Failures in this
            // block are printed only, and the dialog stays up.
            int dialogTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

            if (dialogTitleId > 0) {
                ViewCompat.setAccessibilityHeading(dialog.findViewById(dialogTitleId), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * AsyncTask used to send a feedback
     */
    private static class SendFeedbackTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task owns its own web service instance, so the error message read after the call
         * belongs to this request only.
         */
        private final FeedbackSendWs mWebService = new FeedbackSendWs();
        /**
         * The activity supplies the context for the service call and for the result toast.
         */
        private final Activity mContext;
        private final String mFeedbackMessage;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes writes made in the
         * background visible to onPostExecute.
         */
        private boolean mFailed;
        /**
         * Stays null unless the service reported an error, and a null value makes the toast fall
         * back to the general message.
         */
        private String mErrorMessage;

        SendFeedbackTask(Activity context, String feedbackMessage) {
            mContext = context;
            mFeedbackMessage = feedbackMessage;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The service signals failure through a non-empty getErrorMessage rather than by
                // throwing. The check turns that into an exception so one catch handles it.
                mWebService.sendFeedback(mContext, mFeedbackMessage);
                if (!mWebService.getErrorMessage().isEmpty()) {
                    throw new RentCafeResidentException(mWebService.getErrorMessage());
                }
            } catch (RentCafeResidentException e)
            {
                e.printStackTrace();
                mFailed = true;
                // The service's own text becomes the toast text shown in onPostExecute.
                mErrorMessage = e.getLocalizedMessage();
            } catch (Exception e) {
                Common.logException(e);
                // Any other exception is logged, leaves mErrorMessage null and so leads to the
                // general error toast.
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (mFailed) {
                    // A failure shows the service message when it is non-empty. Otherwise it shows
                    // err_msg_general, for example after a network exception.
                    Toast.makeText(mContext, mErrorMessage != null && !mErrorMessage.isEmpty() ? mErrorMessage : mContext.getString(R.string.err_msg_general), Toast.LENGTH_LONG).show();
                    return;
                }
                // This line is reached only when no failure was recorded.
                Toast.makeText(mContext, mContext.getString(R.string.feedback_thank_you), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the Property Review category rating dialog
     * @param activity the activity context
     */
    public static void showPropertyReviewCategoryDialog(final Activity activity) {
        // The review chain starts only if a profile exists, its review flag is on, and it lists at
        // least one category. Otherwise the method returns without showing anything.
        final ResidentProfile residentProfile = Common.getResidentProfile(activity);
        if(residentProfile == null || !residentProfile.showPropertyReview() || residentProfile.getPropertyReviewCategories() == null || residentProfile.getPropertyReviewCategories().size() == 0)
            return;

        int margin = activity.getResources().getDimensionPixelSize(R.dimen.margin);
        // The larger margin pads the whole column, and the normal margin spaces the rows inside
        // it.
        int marginLg = activity.getResources().getDimensionPixelSize(R.dimen.margin_extra);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(activity.getString(R.string.property_review_category_title));

        // A ScrollView wraps the column because the number of categories, and so the height, comes
        // from the profile.
        final ScrollView scrollView = new ScrollView(activity);
        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(marginLg, marginLg, marginLg, marginLg);
        scrollView.addView(linearLayout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        TextView messageTextView = new TextView(activity);
        messageTextView.setLayoutParams(layoutParams);
        messageTextView.setText(activity.getString(R.string.property_review_category_message));
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
        messageTextView.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x2));
        linearLayout.addView(messageTextView);

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        // The error line is created here but added only after the loop, so it sits below every
        // star row. The scroll-down on a failed Next relies on that position.
        final TextView errorText = new TextView(activity);
        errorText.setLayoutParams(layoutParams);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
        errorText.setTextColor(Color.RED);

        // Maps a category name to its chosen star count. A category gets an entry only after one
        // of its stars is tapped, later taps overwrite it, and two identical category names share
        // one entry.
        final HashMap<String,Integer> categories = new HashMap<>();

        // For each category, a centred name label is added and then a horizontal row of five
        // stars.
        for (String category : residentProfile.getPropertyReviewCategories()){
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, 0, margin, margin);
            TextView categoryTextView = new TextView(activity);
            categoryTextView.setLayoutParams(layoutParams);
            categoryTextView.setText(category);
            categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size_small));
            categoryTextView.setTextColor(ColorManager.getInstance().getColor(activity, R.color.c_light_x2));
            categoryTextView.setGravity(Gravity.CENTER);
            linearLayout.addView(categoryTextView);

            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, 0, margin, margin);
            LinearLayout starsLayout = new LinearLayout(activity);
            starsLayout.setOrientation(LinearLayout.HORIZONTAL);
            starsLayout.setLayoutParams(layoutParams);
            linearLayout.addView(starsLayout);

            // The five stars share one LayoutParams with width 0 and weight 1, so the row's width
            // is split evenly. The right margin spaces them apart.
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            iconLayoutParams.weight = 1;
            iconLayoutParams.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.elevation);

            final ImageView ratingOneImageView = new ImageView(activity);
            ratingOneImageView.setLayoutParams(iconLayoutParams);
            ratingOneImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Every star starts as the empty outline with the c_light_x3 tint, meaning nothing is
            // rated yet.
            ratingOneImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
            ratingOneImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            // Each description joins the star-count string, " for " and the category name, so
            // screen readers can tell rows apart.
            ratingOneImageView.setContentDescription(activity.getString(R.string.property_review_one_star) +" for "+category);
            starsLayout.addView(ratingOneImageView);

            final ImageView ratingTwoImageView = new ImageView(activity);
            ratingTwoImageView.setLayoutParams(iconLayoutParams);
            ratingTwoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ratingTwoImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
            ratingTwoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            ratingTwoImageView.setContentDescription(activity.getString(R.string.property_review_two_star) +" for "+category);
            starsLayout.addView(ratingTwoImageView);

            final ImageView ratingThreeImageView = new ImageView(activity);
            ratingThreeImageView.setLayoutParams(iconLayoutParams);
            ratingThreeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ratingThreeImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
            ratingThreeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            ratingThreeImageView.setContentDescription(activity.getString(R.string.property_review_three_star) +" for "+category);
            starsLayout.addView(ratingThreeImageView);

            final ImageView ratingFourImageView = new ImageView(activity);
            ratingFourImageView.setLayoutParams(iconLayoutParams);
            ratingFourImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ratingFourImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
            ratingFourImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            ratingFourImageView.setContentDescription(activity.getString(R.string.property_review_four_star) +" for "+category);
            starsLayout.addView(ratingFourImageView);

            final ImageView ratingFiveImageView = new ImageView(activity);
            ratingFiveImageView.setLayoutParams(iconLayoutParams);
            ratingFiveImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ratingFiveImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
            ratingFiveImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            ratingFiveImageView.setContentDescription(activity.getString(R.string.property_review_five_star) +" for "+category);
            starsLayout.addView(ratingFiveImageView);

            // Tapping star N fills stars 1 to N and empties the rest, sets them as selected to
            // match, reapplies the same tint, and stores N for the category. For example, tapping
            // the first star stores 1 and clears any earlier higher rating.
            ratingOneImageView.setOnClickListener(v -> {
                ratingOneImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingTwoImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
                ratingThreeImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
                ratingFourImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
                ratingFiveImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));

                ratingOneImageView.setSelected(true);
                ratingTwoImageView.setSelected(false);
                ratingThreeImageView.setSelected(false);
                ratingFourImageView.setSelected(false);
                ratingFiveImageView.setSelected(false);

                ratingOneImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingTwoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingThreeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFourImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFiveImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);

                // Storing the rating also clears any "rate at least one" error still on screen.
                categories.put(category, 1);
                errorText.setText("");
            });

            // Two stars: the first two are filled and selected, the last three are emptied, and 2
            // is stored.
            ratingTwoImageView.setOnClickListener(v -> {
                ratingOneImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingTwoImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingThreeImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
                ratingFourImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
                ratingFiveImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));

                ratingOneImageView.setSelected(true);
                ratingTwoImageView.setSelected(true);
                ratingThreeImageView.setSelected(false);
                ratingFourImageView.setSelected(false);
                ratingFiveImageView.setSelected(false);

                ratingOneImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingTwoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingThreeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFourImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFiveImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);

                categories.put(category, 2);
                errorText.setText("");
            });

            // Three stars: the first three are filled and selected, four and five are emptied, and
            // 3 is stored.
            ratingThreeImageView.setOnClickListener(v -> {
                ratingOneImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingTwoImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingThreeImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingFourImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));
                ratingFiveImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));

                ratingOneImageView.setSelected(true);
                ratingTwoImageView.setSelected(true);
                ratingThreeImageView.setSelected(true);
                ratingFourImageView.setSelected(false);
                ratingFiveImageView.setSelected(false);

                ratingOneImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingTwoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingThreeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFourImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFiveImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);

                categories.put(category, 3);
                errorText.setText("");
            });

            // Four stars: all but the last are filled and selected, and 4 is stored.
            ratingFourImageView.setOnClickListener(v -> {
                ratingOneImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingTwoImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingThreeImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingFourImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingFiveImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star));

                ratingOneImageView.setSelected(true);
                ratingTwoImageView.setSelected(true);
                ratingThreeImageView.setSelected(true);
                ratingFourImageView.setSelected(true);
                ratingFiveImageView.setSelected(false);

                ratingOneImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingTwoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingThreeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFourImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFiveImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);

                categories.put(category, 4);
                errorText.setText("");
            });

            // Five stars: every star is filled and selected, and 5 is stored.
            ratingFiveImageView.setOnClickListener(v -> {
                ratingOneImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingTwoImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingThreeImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingFourImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));
                ratingFiveImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_star_filled));

                ratingOneImageView.setSelected(true);
                ratingTwoImageView.setSelected(true);
                ratingThreeImageView.setSelected(true);
                ratingFourImageView.setSelected(true);
                ratingFiveImageView.setSelected(true);

                ratingOneImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingTwoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingThreeImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFourImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                ratingFiveImageView.setColorFilter(ContextCompat.getColor(activity, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);

                categories.put(category, 5);
                errorText.setText("");
            });
        }

        // Added after every category row so the error message appears at the bottom.
        linearLayout.addView(errorText);

        builder.setView(scrollView);
        // The null listener is replaced in the show listener below. That way, pressing Next with
        // nothing rated can show an error instead of closing the dialog.
        builder.setPositiveButton(activity.getString(R.string.next), null);
        builder.setNegativeButton(activity.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();

        // Listener to override onPositiveButton
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                // The listeners store only values from 1 to 5, so any entry at all passes this
                // check. For example, rating one of three categories moves on, while an empty map
                // falls through to the error.
                for(Object key : categories.keySet()){
                    if(categories.get((String) key) > 0){
                        dialog.dismiss();
                        // The review form receives only the categories the user actually rated,
                        // together with their star counts.
                        showPropertyReviewDialog(activity, categories);
                        return;
                    }
                }
                // Scrolls to the bottom so the error line added last is visible, then announces
                // the same text for screen-reader users.
                scrollView.fullScroll(View.FOCUS_DOWN);
                errorText.setText(activity.getString(R.string.property_review_category_error_message));
                linearLayout.announceForAccessibility(activity.getString(R.string.property_review_category_error_message));
            });
        });

        // Showing the dialog fires the show listener above, which installs the Next handler.
        dialog.show();

        try {

            if (Common.IS_QA) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));

                int alertTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

                if (alertTitleId > 0) {
                    // When IS_QA is set, the title also gets its acc_id content description,
                    // provided the platform's alertTitle id was found.
                    dialog.findViewById(alertTitleId).setContentDescription(activity.getString(R.string.acc_id_dialog_title));
                }
            }

            int dialogTitleId = activity.getResources().getIdentifier("alertTitle", "id", "android");

            if (dialogTitleId > 0) {
                ViewCompat.setAccessibilityHeading(dialog.findViewById(dialogTitleId), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the Property Review dialog
     * @param context the activity context
     * @param categories the star rating chosen for each review category
     */
    private static void showPropertyReviewDialog(final Activity context, HashMap<String,Integer> categories) {

        // The profile is read again and checked the same way, so the form never opens without
        // categories even if the profile changed since the first dialog.
        final ResidentProfile residentProfile = Common.getResidentProfile(context);
        if(residentProfile == null || !residentProfile.showPropertyReview() || residentProfile.getPropertyReviewCategories() == null || residentProfile.getPropertyReviewCategories().size() == 0)
            return;

        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        context.getResources().getDimensionPixelSize(R.dimen.margin_extra);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(context.getString(R.string.property_review_title));

        final ScrollView scrollView = new ScrollView(context);
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, 0);
        // The title field is required. Its rule treats text that is only spaces as empty and shows
        // the invalid-title error under the field, or clears the error when valid.
        final FormEditText titleEditText = new FormEditText(context);
        titleEditText.setLayoutParams(layoutParams);
        titleEditText.setTitle(context.getString(R.string.property_review_message_title));
        titleEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        titleEditText.getEditText().setMaxLines(1);
        titleEditText.getEditText().setMinLines(1);
        // IME_ACTION_NEXT on the single-line fields moves the keyboard to the next field. The
        // message field uses DONE instead.
        titleEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        titleEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        titleEditText.setValidationMode(7);
        titleEditText.addValidationRule(control -> {
            // validation logic
            boolean isValid = titleEditText != null && titleEditText.getValue() != null && titleEditText.getValue().trim().length() > 0;
            titleEditText.getTextLayout().setError(isValid ? "" : context.getString(R.string.property_review_message_title_invalid));
            return isValid;
        });
        linearLayout.addView(titleEditText);

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, 0);
        final FormEditText nameEditText = new FormEditText(context);
        nameEditText.setLayoutParams(layoutParams);
        nameEditText.setTitle(context.getString(R.string.property_review_message_name));
        // The display name is prefilled from the profile. It has no validation rule, and submit
        // does not validate it, so it may be left blank.
        nameEditText.setValue(residentProfile.getFullName());
        nameEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        nameEditText.getEditText().setMaxLines(1);
        nameEditText.getEditText().setMinLines(1);
        nameEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        nameEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        nameEditText.setValidationMode(0);
        linearLayout.addView(nameEditText);

        LinearLayout.LayoutParams hintLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hintLayoutParams.setMargins(margin, 0, margin, margin);
        TextView nameHintTextView = new TextView(context);
        nameHintTextView.setLayoutParams(hintLayoutParams);
        nameHintTextView.setText(context.getString(R.string.property_review_message_name_hint));
        nameHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
        nameHintTextView.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        nameHintTextView.setGravity(Gravity.START);
        linearLayout.addView(nameHintTextView);

        // The email field is prefilled from the username saved in the preferences file named by
        // pref_key. It is empty when none is stored, and submit does not validate it.
        final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, 0);
        final FormEditText emailEditText = new FormEditText(context);
        emailEditText.setLayoutParams(layoutParams);
        emailEditText.setTitle(context.getString(R.string.property_review_message_email));
        emailEditText.setValue(preferences.getString(context.getString(R.string.pref_key_username), ""));
        emailEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        emailEditText.getEditText().setMaxLines(1);
        emailEditText.getEditText().setMinLines(1);
        emailEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        emailEditText.setValidationMode(0);
        linearLayout.addView(emailEditText);

        // The email hint reuses the name hint's LayoutParams, so both hints have no top margin and
        // sit directly under their field.
        TextView emailHintTextView = new TextView(context);
        emailHintTextView.setLayoutParams(hintLayoutParams);
        emailHintTextView.setText(context.getString(R.string.property_review_message_email_hint));
        emailHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_size_small));
        emailHintTextView.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        emailHintTextView.setGravity(Gravity.START);
        linearLayout.addView(emailHintTextView);

        final FormEditText messageEditText = new FormEditText(context);
        // The message field reuses the email field's LayoutParams and so gets the same margins.
        messageEditText.setLayoutParams(layoutParams);
        messageEditText.setTitle(context.getString(R.string.property_review_message_message));
        messageEditText.setHintColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        // The message box shows at least 5 and at most 10 lines, and it scrolls beyond that.
        messageEditText.getEditText().setMaxLines(10);
        messageEditText.getEditText().setMinLines(5);
        messageEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        messageEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        messageEditText.setValidationMode(7);
        // Like the title, the message must contain at least one character that is not a space, and
        // its error text is shown or cleared the same way.
        messageEditText.addValidationRule(control -> {
            // validation logic
            boolean isValid = messageEditText != null && messageEditText.getValue() != null && messageEditText.getValue().trim().length() > 0;
            messageEditText.getTextLayout().setError(isValid ? "" : context.getString(R.string.property_review_message_message_invalid));
            return isValid;
        });
        linearLayout.addView(messageEditText);

        builder.setView(scrollView);
        // The Submit handler is installed in the show listener so a failed check or a failed save
        // leaves the form open.
        builder.setPositiveButton(context.getString(R.string.submit), null);
        builder.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();

        // Listener to override onPositiveButton
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {

                // "name" holds the title field's text and "displayName" holds the name field's.
                // All values are trimmed and captured when Submit is pressed.
                final String name = titleEditText.getEditText().getText().toString().trim();
                final String message = messageEditText.getEditText().getText().toString().trim();
                final String email = emailEditText.getEditText().getText().toString().trim();
                final String displayName = nameEditText.getEditText().getText().toString().trim();

                // Because && stops at the first false, a blank title stops here before the message
                // rule runs. Only the title error shows until the title is filled.
                if (titleEditText.validate() && messageEditText.validate()) {
                    // The form closes only after the save succeeds, so typed text is kept if the
                    // save fails.
                    new AsyncTask<Void, Void, Void>() {
                        private final PropertyReviewSaveWs mWebService = new PropertyReviewSaveWs();
                        private boolean mFailed;
                        // The progress dialog is created with the task on the main thread, inside
                        // the click handler.
                        private final ProgressDialog mProgressDialog = new ProgressDialog(context);

                        @Override
                        protected void onPreExecute() {
                            mProgressDialog.setMessage(context.getString(R.string.loading));
                            // Making it non-cancelable blocks further taps, including a second
                            // Submit, until the save returns.
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Errors are logged and leave the form open in onPostExecute.
                                mWebService.savePropertyReview(context, name, displayName, email, message, categories);
                                // A non-empty error text from the service counts as failure even
                                // when no exception was thrown.
                                mFailed = !mWebService.getErrorMessage().isEmpty();
                            } catch (Exception e) {
                                Common.logException(e);
                                mFailed = true;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {
                            try {
                                // The progress dialog is dismissed first on both paths, so a
                                // failure does not leave the screen blocked.
                                mProgressDialog.dismiss();
                                if (mFailed) {
                                    // On failure, the service's message is shown when it has one.
                                    // Otherwise, for example after a thrown exception, the general
                                    // error is shown.
                                    Toast.makeText(context, mWebService.getErrorMessage().isEmpty() ? context.getString(R.string.err_msg_general) : mWebService.getErrorMessage(), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The form closes only on success, and the confirmation toast
                                // follows.
                                dialog.dismiss();
                                Toast.makeText(context, context.getString(R.string.feedback_rate_us_confirm), Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        });

        // Showing the dialog fires the show listener, which installs the Submit handler.
        dialog.show();

        try {

            if (Common.IS_QA) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));

                int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");

                if (alertTitleId > 0) {
                    dialog.findViewById(alertTitleId).setContentDescription(context.getString(R.string.acc_id_dialog_title));
                }
            }

            int dialogTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");

            if (dialogTitleId > 0) {
                // The title is marked as an accessibility heading for all builds. Any failure in
                // this block is printed only, and the form stays usable.
                ViewCompat.setAccessibilityHeading(dialog.findViewById(dialogTitleId), true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
