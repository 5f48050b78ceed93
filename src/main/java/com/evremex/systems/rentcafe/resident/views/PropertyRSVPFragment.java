/*
 * Shows one community event's RSVP: read-only event details, a guest-count picker, a save button,
 * an unregister button for an existing registration and a menu action that opens a prefilled
 * calendar event. The RSVP arrives through the fragment arguments and stays unchanged in mRSVP. A
 * working clone, mEditedRSVP, takes the guest count and is sent by SaveRSVPTask on a background
 * thread. That task then shows a confirmation overlay and, on Done, calls back the target
 * fragment. onResume saves the host's title and replaces it, and onDestroyView puts it back.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RSVP;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.webservices.PropertyRSVPSaveWs;

import java.util.ArrayList;

public class PropertyRSVPFragment extends Fragment {

	public static final String FRAGMENT_NAME = "fragment_property_rsvp";
	/**
	 * Key under which newInstance stores the RSVP and onCreate reads it back; putSerializable
	 * requires RSVP to be Serializable.
	 */
	private static final String BUNDLE_KEY_RSVP = "bundle_key_rsvp";

	/**
	 * The RSVP as received, never reassigned after onCreate; button labels, visibility and the
	 * calendar intent read it rather than the edited copy.
	 */
	private RSVP mRSVP;
	/**
	 * Copy that is edited and sent to the server, created by clone() so edits never touch mRSVP;
	 * switchViewMode replaces it with a fresh clone.
	 */
	private RSVP mEditedRSVP;
	private IconActionDropDown mNumOfGuestText;
	private Button mSaveButton;
	private Button mUnregisterButton;

	/**
	 * The save currently running, kept so a new save or onDestroy can cancel it first.
	 */
	private SaveRSVPTask mSaveRSVPTask;
	/** The list's title, shown again when this screen closes, as the list stays resumed beneath. */
	private String mListTitle;


	// ----- Constructors -----------------------------------------------------------------------------------------

	/** Used by Android OS - need to instantiate using newInstance() */
	public PropertyRSVPFragment() { }

	/** Creates a new fragment instance */
	public static PropertyRSVPFragment newInstance(RSVP rsvp) {

		// Passing the RSVP through arguments lets the system recreate the fragment with the
		// no-argument constructor and still find its data.
		PropertyRSVPFragment fragment = new PropertyRSVPFragment();
		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_KEY_RSVP, rsvp);
		fragment.setArguments(args);

		return fragment;
	}


	// ----- Inherited Methods ------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// When arguments or the key are missing, mRSVP stays null until the next check gives it an
		// empty RSVP, so later code needs no null checks.
		if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_RSVP))
			mRSVP = (RSVP)getArguments().getSerializable(BUNDLE_KEY_RSVP);

		if (mRSVP == null)
			mRSVP = new RSVP();

		mEditedRSVP = mRSVP.clone();

		// A new registration starts at one guest; an existing one keeps its stored count.
		if (!mEditedRSVP.hasRSVP())
			mEditedRSVP.setNumOfGuest(1);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_property_rsvp, container, false);

		// A subtitle for a new registration uses property_rsvp_message and one for an existing
		// registration uses property_rsvp_message_update.
		String textValue = getString(R.string.property_rsvp_message_edit);
		if (!mRSVP.hasRSVP())
			textValue = getString(R.string.property_rsvp_message);
		else if (mRSVP.hasRSVP())
			textValue = getString(R.string.property_rsvp_message_update);

		TextView textView = (TextView)(view.findViewById(R.id.lbl_fragment_property_rsvp_subtitle));
		textView.setText(textValue);

		FormEditText fetCommunityName = (FormEditText)(view.findViewById(R.id.fet_fragment_property_rsvp_name));
		fetCommunityName.setValidationMode(0);
		fetCommunityName.getEditText().setText(mEditedRSVP.getName());
		// The name, location and start time fields are display only, so their edit texts are
		// disabled.
		fetCommunityName.getEditText().setEnabled(false);

		WebView webView = view.findViewById(R.id.webview_fragment_property_rsvp_description);
		// The description is rendered as HTML with JavaScript off and a null base URL.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.loadDataWithBaseURL(null, mEditedRSVP.getDescription(), "text/html", "UTF-8", null);

		FormEditText fetLocation = (FormEditText)(view.findViewById(R.id.fet_fragment_property_rsvp_location));
		fetLocation.setValidationMode(0);
		fetLocation.getEditText().setText(mEditedRSVP.getLocation());
		fetLocation.getEditText().setEnabled(false);

		// "EEEE" puts the full weekday name before the locale's long date pattern, so the start
		// reads as the weekday followed by the localized date.
		String localePattern = "EEEE " + Formatter.getLocalizedLongDateFormatPattern(getActivity());
		FormEditText fetStartTime = (FormEditText)(view.findViewById(R.id.fet_fragment_property_rsvp_start_time));
		fetStartTime.setValidationMode(0);
		fetStartTime.getEditText().setText(Formatter.fromCalendarToString(mEditedRSVP.getStartDate(), localePattern));
		fetStartTime.getEditText().setEnabled(false);

		mNumOfGuestText = (IconActionDropDown)(view.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests));
		mNumOfGuestText.setValidationMode(0);
		mNumOfGuestText.addValidationRule(null);
		mNumOfGuestText.setTitle(getString(R.string.property_rsvp_guests));
		mNumOfGuestText.setVisibility(View.VISIBLE);
		mNumOfGuestText.setText(Integer.toString(mEditedRSVP.getNumOfGuest()));

		// One option per allowed guest count: with getMaxGuest() of 3 the options are "1", "2",
		// "3"; a maximum of 0 or less gives an empty list.
		ArrayList<String> options = new ArrayList<String>();
		for (int i = 1; i <= mEditedRSVP.getMaxGuest(); i++)
			options.add(Integer.toString(i));
		mNumOfGuestText.setOptions(options);
		mNumOfGuestText.selectOption(Integer.toString(mEditedRSVP.getNumOfGuest()));
		// Initial state only; switchViewMode, called from onActivityCreated, sets the enabled
		// state again from the view mode.
		mNumOfGuestText.setEnabled(!mEditedRSVP.hasRSVP());

		mSaveButton = (Button)(view.findViewById(R.id.btn_fragment_smart_home_lock_guest_save));
		// mutate() gives this button its own drawable state, so the tint does not spread to other
		// views sharing the same background.
		mSaveButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		if (Common.IS_QA) mSaveButton.setContentDescription(getString(R.string.acc_id_submit));
		mSaveButton.setOnClickListener(view1 -> {

			Common.hideSoftKeyboard(getActivity());

			int numOfGuest;

			// check num of guest
			{
				try {
					// Empty or non-numeric dropdown text prints the stack trace and falls back to
					// one guest.
					numOfGuest = Integer.parseInt(mNumOfGuestText.getText());
				} catch (Exception e) {
					e.printStackTrace();
					numOfGuest = 1;
				}

				mEditedRSVP.setNumOfGuest(numOfGuest);
			}

			// Cancelling the previous run first keeps one save in flight; the cancelled task's
			// onCancelled still shows its error dialog if the view exists.
			if (mSaveRSVPTask != null) mSaveRSVPTask.cancel(true);
			mSaveRSVPTask = new SaveRSVPTask();
			// The thread pool executor runs the save in parallel rather than queued behind other
			// AsyncTasks on the default serial executor.
			mSaveRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );
		});

		mUnregisterButton = (Button)(view.findViewById(R.id.btn_fragment_smart_home_lock_guest_unregister));
		// Unregistering only makes sense for an existing registration, so the button is hidden
		// otherwise.
		mUnregisterButton.setVisibility(!mRSVP.hasRSVP() ? View.GONE : View.VISIBLE);
		mUnregisterButton.setOnClickListener(view1 -> {

			Common.hideSoftKeyboard(getActivity());

			Common.createWarningDialog(
					getActivity(),
					getString(R.string.property_rsvp_unregister_confirm_title),
					getString(R.string.property_rsvp_unregister_confirm_message),
					getString(R.string.ok),
					getString(R.string.cancel),
					(dialogInterface, i) -> {

						// An unregister is sent as a save with zero guests; onPostExecute uses
						// that zero to pick the unregistered message.
						mEditedRSVP.setNumOfGuest(0);

						if (mSaveRSVPTask != null) mSaveRSVPTask.cancel(true);
						mSaveRSVPTask = new SaveRSVPTask();
						mSaveRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR );

					},
					(dialogInterface, i) -> dialogInterface.dismiss());
		});

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Analytics
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

		// Called here, after onCreateView, so switchViewMode finds the view and can set the button
		// states.
		switchViewMode(Common.ViewMode.EDIT);
	}


	@Override
	public void onResume() {

		super.onResume();
		Common.checkUserInactivity(getActivity());

		// The title is captured only once, because onResume runs on every resume and would
		// otherwise save this screen's own title as the list title.
		if (mListTitle == null)
			mListTitle = Common.getCustomTitle(getActivity());
		Common.setCustomTitle(getActivity(), getString(R.string.property_rsvp));

		// The cast requires the host activity to be an AppCompatActivity.
		ActionBar actionBar = ((AppCompatActivity)(getActivity())).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(null);
			actionBar.setTitle("");
		}

		Window window = getActivity().getWindow();
		// This flag is needed for setStatusBarColor to take effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.calendar, menu);
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// Hide and disable the placeholder item when other menu items are present
		MenuItem actionHidden = menu.findItem(R.id.action_hidden);
		if (actionHidden != null) {

			// The placeholder is hidden only when the menu also has other items, such as those
			// from the calendar menu.
			if (menu.size() > 1) {
				actionHidden.setVisible(false);
				actionHidden.setEnabled(false);
			}
		}

		// change icon tint
		MenuItem actionClose = menu.findItem(R.id.action_close);
		if (actionClose != null) {

			MenuItemCompat.setContentDescription(actionClose, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));

			// wrap() allows tinting on all API levels; the calendar icon below also calls mutate()
			// so its tint is not shared with other users of the same drawable.
			Drawable drawable = DrawableCompat.wrap(actionClose.getIcon());
			DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
			actionClose.setIcon(drawable);
		}

		MenuItem actionCalendar = menu.findItem(R.id.action_calendar);
		if (actionCalendar != null) {

			MenuItemCompat.setContentDescription(actionCalendar, getString(Common.IS_QA ? R.string.acc_id_calendar : R.string.action_calendar));

			Drawable drawable = DrawableCompat.wrap(actionCalendar.getIcon()).mutate();
			DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
			actionCalendar.setIcon(drawable);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_calendar) {

			// ACTION_EDIT with the event item MIME type opens a calendar editor prefilled with the
			// stored event, with begin and end times in epoch milliseconds.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra(CalendarContract.Events.TITLE, mRSVP.getName());
			intent.putExtra(CalendarContract.Events.DESCRIPTION, mRSVP.getDescription());
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, mRSVP.getLocation());
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mRSVP.getStartDate().getTimeInMillis());
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,mRSVP.getEndDate().getTimeInMillis());
			startActivity(intent);

		} else if (!super.onOptionsItemSelected(item))
			return false;

		return true;
	}


	@Override
	public void onDestroy() {

		try {
			// Stops a running save when the fragment is destroyed. Any error from the
			// cancel is only logged.
			if (mSaveRSVPTask != null) mSaveRSVPTask.cancel(true);

		} catch (Exception ex) {
			Common.logException(ex);
		}

		super.onDestroy();
	}


	@Override
	public void onDestroyView() {

		// Puts back the title captured in onResume, because the list beneath stays resumed and
		// does not set it again.
		if (mListTitle != null)
			Common.setCustomTitle(getActivity(), mListTitle, false);
		super.onDestroyView();
	}


	// ----- Methods ----------------------------------------------------------------------------------------------

	/** Helper to en/disable certain view elements and switch between read-only and edit views */
	private void switchViewMode(Common.ViewMode viewMode) {

		// Discards earlier edits and sets the count to 1; the save button overwrites the count
		// from the dropdown text before sending, and unregister sets it to 0.
		mEditedRSVP = mRSVP != null ? mRSVP.clone() : new RSVP();
		mEditedRSVP.setNumOfGuest(1);

		ActionBar actionBar = ((AppCompatActivity)(getActivity())).getSupportActionBar();
		if (actionBar != null) {

			if (viewMode == Common.ViewMode.READ_ONLY)
				actionBar.setHomeAsUpIndicator(0);
			else {

				Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
				DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
				actionBar.setHomeAsUpIndicator(drawable);
			}
		}

		// Before onCreateView the view and the button fields do not exist yet, so only the action
		// bar and menu are updated.
		if (getView() != null) {

			getView().requestFocus();

			mSaveButton.setVisibility(viewMode == Common.ViewMode.EDIT ? View.VISIBLE : View.GONE);
			mSaveButton.setEnabled(viewMode == Common.ViewMode.EDIT);
			// The label reads as an update for an existing registration and as a plain RSVP
			// otherwise.
			mSaveButton.setText(getString(mRSVP.hasRSVP() ? R.string.property_rsvp_update : R.string.property_rsvp));

			mNumOfGuestText.setEnabled(viewMode == Common.ViewMode.EDIT);

			boolean isUnregisterEnabled = mRSVP != null && mRSVP.hasRSVP() && viewMode == Common.ViewMode.EDIT;
			mUnregisterButton.setVisibility(!isUnregisterEnabled ? View.GONE : View.VISIBLE);
			mUnregisterButton.setEnabled(isUnregisterEnabled);
		}

		// Makes onPrepareOptionsMenu run again so the menu icons get their tint and descriptions.
		getActivity().invalidateOptionsMenu();
	}


	// ----- Inner Classes ----------------------------------------------------------------------------------------

	/** Async task to save rsvp */
	private class SaveRSVPTask extends AsyncTask<Void, Void, Void> {

		/**
		 * A new web service per task, so the error message and code read later belong to this run
		 * only.
		 */
		private final PropertyRSVPSaveWs mWebService;


		/** Default constructor */
		SaveRSVPTask() {

			mWebService = new PropertyRSVPSaveWs();
		}


		@Override
		protected void onPreExecute() {

			// The menu is invalidated while the progress dialog is shown; onPostExecute and
			// onCancelled hide the dialog and invalidate the menu again.
			Common.showProgressDialog(getActivity());
			getActivity().invalidateOptionsMenu();
		}


		@Override
		protected Void doInBackground(Void... args) {

			try {
				// Runs off the main thread and sends mEditedRSVP as it stood when the task
				// started.
				mWebService.saveRSVP(getActivity(), mEditedRSVP);

			} catch (RentCafeResidentException ex) {
				// Each failure records what it can and calls cancel(true), so AsyncTask runs
				// onCancelled instead of onPostExecute.
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);

			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);

			} catch (Exception ex) {
				// Unexpected errors record no message, so onCancelled falls back to the general
				// error text.
				Common.logException(ex);
				cancel(true);
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {

			try {
				// The fragment may have lost its view or activity while the request ran, and then
				// no UI is touched.
				if (getView() != null && getActivity() != null) {

					Common.hideProgressDialog(getActivity());
					getActivity().invalidateOptionsMenu();

					// A timeout reported by the web service logs the user out instead of showing a
					// message.
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
						Common.timeoutLogout(getActivity());

					else if (mWebService.getErrorMessage().isEmpty()) {

						// Analytics
						Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PropertyRSVPSaved.name());

						// The overlay and the callback appear only when the host is a
						// BlankActivity; in any other host a successful save shows nothing.
						if (getActivity() instanceof BlankActivity) {

							// Get the flags for which type of RSVP message we'll display
							boolean didRSVPdAndStillRSVPding = 		mEditedRSVP.hasRSVP() && mEditedRSVP.getNumOfGuest() > 0;
							boolean didRSVPdAndThenUnregistered = 	mEditedRSVP.hasRSVP() && mEditedRSVP.getNumOfGuest() == 0;

							// Figure out the message we'll send in the RSVP overlay
							String title = getString(R.string.property_rsvp_saved_title);
							String message = getString(R.string.property_rsvp_saved_message);
							if (didRSVPdAndStillRSVPding) {
								title = getString(R.string.property_rsvp_updated_title);
							} else if (didRSVPdAndThenUnregistered) {
								title = getString(R.string.property_rsvp_unregistered_title);
								message = getString(R.string.thank_you);
							}

							// Show the overlay
							Common.showConfirmationDialog(
								getContext(),
								new SpannableString(title),
								message,
								null, true,null,null,
								getString(R.string.done).toUpperCase(),
								view -> {
								// Notify the target fragment onRSVPSaved() of the success
								if (getTargetFragment() != null
									&& getTargetFragment() instanceof Common.PropertyRSVPCallback)
								((Common.PropertyRSVPCallback)getTargetFragment()).onRSVPSaved();

							});
						}

					} else
						Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
				}

			} catch (Exception ex) {
				// Any error while showing the result is logged and replaced by the general error
				// dialog.
				Common.logException(ex);
				Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
			}
		}


		@Override
		protected void onCancelled() {

			// Also reached when a newer save or onDestroy cancels this task; the view and activity
			// check keeps it from touching a detached fragment.
			if (getView() != null && getActivity() != null) {

				Common.hideProgressDialog(getActivity());
				getActivity().invalidateOptionsMenu();
				Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage().isEmpty() ? getString(R.string.err_msg_general) : mWebService.getErrorMessage());
			}
		}
	}
}
