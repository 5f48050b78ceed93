/*
 * Runs an Android screen that collects a guest's name, email, phone and access period, then sends
 * them to the web service provider to add a new keyholder or update an existing one. onCreate
 * reads the intent extras that choose edit mode and the visitor-limit rules, binds the views,
 * wires the listeners and registers with InactivityManager. It then fills the form from the
 * keyholder, or from contact extras plus default dates. The date and time pickers write startDate
 * and endDate, which updateDateDisplays renders and validateInput checks before saveGuest formats
 * them and runs an access check followed by addVisitor in activityScope. Success sets RESULT_ADDED
 * or RESULT_UPDATED once the user confirms, while revoked access or inactivity ends the screen
 * early.
 */
package com.norravia.sdk

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.norravia.sdk.homeiqrc.classes.Keyholder
import com.norravia.sdk.utils.Logger

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * InactivityManager closes this screen through onInactivityTimeout. The activity is added as a
 * secondary listener in onCreate and removed in onDestroy, so it only receives timeouts while it
 * exists.
 */
class AddKeyholderActivity : AppCompatActivity(), InactivityManager.InactivityTimeoutListener {

    private lateinit var backButton: LinearLayout
    private lateinit var txtTitle: TextView
    private lateinit var editName: EditText
    private lateinit var editEmail: EditText
    private lateinit var editPhoneNumber: EditText
    private lateinit var txtTimeZone: TextView
    private lateinit var radio24x7: RadioButton

    private lateinit var txtAccessFrom: TextView
    private lateinit var txtAccessTo: TextView
    private lateinit var layoutAccessFrom: LinearLayout
    private lateinit var layoutAccessTo: LinearLayout
    private lateinit var layoutVisitorRestrictionInfo: LinearLayout
    private lateinit var txtVisitorRestrictionInfo: TextView
    private lateinit var btnSaveGuest: Button
    private lateinit var loadingContainer: FrameLayout
    private lateinit var imgLoadingArc: ImageView

    /**
     * Loaded on the first showLoading call, because it needs a created activity context. The same
     * Animation instance is then reused for every later spinner.
     */
    private val rotateAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.rotate_loading)
    }

    /**
     * Null means the user has not chosen a value yet and updateDateDisplays shows a prompt.
     * validateInput refuses to save while either date is null, and saveGuest depends on that check
     * when it uses !!.
     */
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    /**
     * In this code it only feeds the time zone label. The Calendars and the formatters all use the
     * device default zone.
     */
    private var propertyTimezone: String? = null
    /**
     * Switches the whole screen between date-plus-time mode and whole-day mode: the pickers, the
     * labels, validation and the saved schedule parameters.
     */
    private var limitVisitorAccess: Boolean = false
    /**
     * Used only when it is above zero together with limitVisitorAccess. It then sets the prefilled
     * end time, the banner text and the span cap in validateInput.
     */
    private var limitVisitorHours: Int = 0

    /**
     * These formatters carry no time zone, so they use device local time. SimpleDateFormat is not
     * thread-safe, and every use here runs on the main thread. For example, a 14:05 pick shows as
     * "2:05 PM" and is sent as "02:05:00 PM".
     */
    private val displayDateTimeFormat = SimpleDateFormat("M/d/yyyy h:mm a", Locale.US)
    private val displayDateOnlyFormat = SimpleDateFormat("M/d/yyyy", Locale.US)
    private val apiDateFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US)
    /**
     * The pattern has no zone part, so keyholder dates are read as device local time.
     */
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    private var existingKeyholder: Keyholder? = null
    /**
     * Set once in onCreate from whether a Keyholder extra arrived. It drives the titles, the
     * messages, the result code and whether unitUserId is sent.
     */
    private var isEditMode: Boolean = false
    /**
     * Runs on the main dispatcher so results can touch views directly. SupervisorJob keeps one
     * failed launch from cancelling the scope, and onDestroy cancels it so a pending save stops
     * with the screen.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Reentrancy guard: setText inside afterTextChanged fires the same watcher again. Without this
     * flag it would format its own output.
     */
    private var isFormattingPhone = false

    companion object {
        private const val TAG = "AddKeyholderActivity"
        /**
         * Read back as a Serializable, so Keyholder must be serializable for edit mode to work.
         */
        const val EXTRA_KEYHOLDER = "KEYHOLDER"
        const val EXTRA_THEME = "THEME"
        /**
         * newIntent never sets these three contact extras; a caller adds them to the intent
         * itself. They are read only in add mode.
         */
        const val EXTRA_CONTACT_NAME = "CONTACT_NAME"
        const val EXTRA_CONTACT_PHONE = "CONTACT_PHONE"
        const val EXTRA_CONTACT_EMAIL = "CONTACT_EMAIL"
        const val EXTRA_PROPERTY_TIMEZONE = "PROPERTY_TIMEZONE"
        const val EXTRA_LIMIT_VISITOR_ACCESS = "LIMIT_VISITOR_ACCESS"
        const val EXTRA_LIMIT_VISITOR_HOURS = "LIMIT_VISITOR_HOURS"

        /**
         * Set only when the user taps OK on the success dialog, or when that dialog cannot be
         * shown.
         */
        const val RESULT_ADDED = 101
        const val RESULT_UPDATED = 102

        /**
         * Builds an intent for add mode. Leaving out EXTRA_KEYHOLDER is what makes onCreate choose
         * add mode.
         */
        fun newIntent(
            context: Context,
            theme: String?,
            propertyTimezone: String? = null,
            limitVisitorAccess: Boolean = false,
            limitVisitorHours: Int = 0
        ): Intent {
            return Intent(context, AddKeyholderActivity::class.java).apply {
                putExtra(EXTRA_THEME, theme)
                putExtra(EXTRA_PROPERTY_TIMEZONE, propertyTimezone)
                putExtra(EXTRA_LIMIT_VISITOR_ACCESS, limitVisitorAccess)
                putExtra(EXTRA_LIMIT_VISITOR_HOURS, limitVisitorHours)
            }
        }

        /**
         * Builds an intent for edit mode. The keyholder extra switches the screen to edit mode and
         * supplies the prefilled fields and unitUserId.
         */
        fun newIntent(
            context: Context,
            keyholder: Keyholder,
            theme: String?,
            propertyTimezone: String? = null,
            limitVisitorAccess: Boolean = false,
            limitVisitorHours: Int = 0
        ): Intent {
            return Intent(context, AddKeyholderActivity::class.java).apply {
                putExtra(EXTRA_KEYHOLDER, keyholder)
                putExtra(EXTRA_THEME, theme)
                putExtra(EXTRA_PROPERTY_TIMEZONE, propertyTimezone)
                putExtra(EXTRA_LIMIT_VISITOR_ACCESS, limitVisitorAccess)
                putExtra(EXTRA_LIMIT_VISITOR_HOURS, limitVisitorHours)
            }
        }
    }

    /**
     * applyTheme runs before super.onCreate and touches only the window's status bar settings, not
     * the content view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_keyholder)

        // The as? cast yields null when the extra is missing or has another type, and that null
        // leads to add mode.
        @Suppress("DEPRECATION")
        existingKeyholder = intent.getSerializableExtra(EXTRA_KEYHOLDER) as? Keyholder
        isEditMode = existingKeyholder != null
        propertyTimezone = intent.getStringExtra(EXTRA_PROPERTY_TIMEZONE)
        limitVisitorAccess = intent.getBooleanExtra(EXTRA_LIMIT_VISITOR_ACCESS, false)
        limitVisitorHours = intent.getIntExtra(EXTRA_LIMIT_VISITOR_HOURS, 0)

        Logger.d(
            TAG,
            "Property timezone: $propertyTimezone, limitVisitorAccess: $limitVisitorAccess, limitVisitorHours: $limitVisitorHours"
        )

        // The extras must be read before this call, because initViews uses isEditMode,
        // limitVisitorAccess, limitVisitorHours and propertyTimezone. The populate steps below
        // need the views bound here.
        initViews()
        setupClickListeners()
        setupPhoneFormatting()
        InactivityManager.addSecondaryListener(this)

        // Edit mode takes its dates from the keyholder and skips the contact extras and the
        // default dates.
        if (isEditMode) {
            populateExistingData()
        } else {
            populateContactDataIfPresent()
            setDefaultDates()
        }
    }

    /**
     * Unregistering stops timeouts from reaching a destroyed screen. Cancelling the scope stops an
     * in-flight save before it touches views.
     */
    override fun onDestroy() {
        super.onDestroy()
        InactivityManager.removeSecondaryListener(this)
        activityScope.cancel()
    }

    /**
     * Catches a revocation raised while this screen was paused, since the flag lives in the shared
     * InactivityManager.
     */
    override fun onResume() {
        super.onResume()
        if (InactivityManager.isAccessRevoked) {
            Logger.d(TAG, "Access revoked flag detected in onResume - finishing activity")
            finish()
        }
    }

    /**
     * Every touch or key event restarts the shared inactivity countdown.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        InactivityManager.resetTimer()
    }

    override fun onInactivityTimeout() {
        Logger.d(TAG, "Inactivity timeout - finishing activity")
        finish()
    }

    /**
     * Checks the night-mode bits of uiMode. When the theme is not dark, the status bar icons are
     * drawn dark so they stay visible on the light background.
     */
    private fun applyTheme() {
        val isDarkTheme = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        WindowCompat.setDecorFitsSystemWindows(window, true)

        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = !isDarkTheme

        window.statusBarColor = ContextCompat.getColor(this, R.color.ble_locks_background)
    }

    /**
     * Besides binding the views, it sets the banner, the title, the button text and the time zone
     * label, so edit mode and the limit settings must already be known.
     */
    private fun initViews() {
        backButton = findViewById(R.id.backButton)
        txtTitle = findViewById(R.id.txtTitle)
        editName = findViewById(R.id.editName)
        editEmail = findViewById(R.id.editEmail)
        editPhoneNumber = findViewById(R.id.editPhoneNumber)
        txtTimeZone = findViewById(R.id.txtTimeZone)
        radio24x7 = findViewById(R.id.radio24x7)
        txtAccessFrom = findViewById(R.id.txtAccessFrom)
        txtAccessTo = findViewById(R.id.txtAccessTo)
        layoutAccessFrom = findViewById(R.id.layoutAccessFrom)
        layoutAccessTo = findViewById(R.id.layoutAccessTo)
        layoutVisitorRestrictionInfo = findViewById(R.id.layoutVisitorRestrictionInfo)
        txtVisitorRestrictionInfo = findViewById(R.id.txtVisitorRestrictionInfo)
        btnSaveGuest = findViewById(R.id.btnSaveGuest)
        loadingContainer = findViewById(R.id.loadingContainer)
        imgLoadingArc = findViewById(R.id.imgLoadingArc)

        // Show visitor access restriction info if applicable
        if (limitVisitorAccess && limitVisitorHours > 0) {
            layoutVisitorRestrictionInfo.visibility = View.VISIBLE
            txtVisitorRestrictionInfo.text =
                getString(R.string.visitor_access_restricted, limitVisitorHours)
        } else {
            layoutVisitorRestrictionInfo.visibility = View.GONE
        }

        // Edit mode changes only the labels here; the field contents are filled later by
        // populateExistingData.
        if (isEditMode) {
            txtTitle.text = getString(R.string.edit_keyholder_title)
            btnSaveGuest.text = getString(R.string.save_updated_guest)
        } else {
            txtTitle.text = getString(R.string.add_keyholder_title)
            btnSaveGuest.text = getString(R.string.save_guest)
        }

        // Use the property timezone, then the keyholder's, then the device default
        val timezoneDisplay = propertyTimezone?.takeIf { it.isNotEmpty() }
            ?: existingKeyholder?.getTimeZone()?.takeIf { it.isNotEmpty() }
            ?: TimeZone.getDefault().id

        // Example: a property zone of "America/Denver" is shown as is; with no property or
        // keyholder zone, the device zone id is used.
        txtTimeZone.text = getString(R.string.property_time_zone, timezoneDisplay)
    }

    /**
     * Both access rows open the same picker flow, and the boolean decides whether the result goes
     * to startDate or endDate.
     */
    private fun setupClickListeners() {
        backButton.setOnClickListener { finish() }

        layoutAccessFrom.setOnClickListener { showDateTimePicker(true) }
        layoutAccessTo.setOnClickListener { showDateTimePicker(false) }

        btnSaveGuest.setOnClickListener {
            // saveGuest runs only after this check passes, which is what makes its !! on startDate
            // and endDate hold.
            if (validateInput()) {
                saveGuest()
            }
        }
    }

    /**
     * Reformats the whole field after every edit. It keeps only the digits, formats them and moves
     * the cursor to the end. Typing 5551234 shows "(555) 123-4".
     */
    private fun setupPhoneFormatting() {
        editPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (isFormattingPhone) {
                    return
                }

                isFormattingPhone = true
                val raw = s.toString().replace(Regex("[^0-9]"), "")
                val formatted = formatPhoneNumber(raw)

                // Writing only when the text differs keeps an already formatted value from being
                // set again.
                if (formatted != s.toString()) {
                    editPhoneNumber.setText(formatted)
                    editPhoneNumber.setSelection(formatted.length)
                }

                isFormattingPhone = false
            }
        })
    }

    /**
     * Picks the shape by digit count: "" gives "", "55" gives "(55", "55512" gives "(555) 12" and
     * "5551234567" gives "(555) 123-4567".
     */
    private fun formatPhoneNumber(digits: String): String {
        return when {
            digits.length <= 3 -> if (digits.isNotEmpty()) "($digits" else ""

            digits.length <= 6 -> {
                val area = digits.substring(0, 3)
                val rest = digits.substring(3)
                "($area) $rest"
            }

            else -> {
                // Digits after the tenth are dropped, so "15551234567" becomes "(155) 512-3456".
                // The field never holds more than 10 digits.
                val clean = digits.take(10)
                val area = clean.substring(0, 3)
                val middle = clean.substring(3, 6)
                val last4 = clean.substring(6)
                "($area) $middle-$last4"
            }
        }
    }

    /**
     * Validation and saving both use digits only, so parentheses, spaces and the dash never reach
     * the API.
     */
    private fun getPhoneDigits(): String {
        return editPhoneNumber.text.toString().replace(Regex("[^0-9]"), "")
    }

    /**
     * Only add mode calls this. Edit mode leaves the dates as parsed.
     */
    private fun setDefaultDates() {
        if (limitVisitorAccess && limitVisitorHours > 0) {
            // Pre-fill with current date/time and (current + limitVisitorHours)
            val currentDate = Calendar.getInstance()
            startDate = currentDate.clone() as Calendar

            // Example: with limitVisitorHours 4 and a current time of 10:15, the end becomes
            // 14:15. That span is exactly 4 hours, so validateInput accepts it.
            val endDateCalendar = Calendar.getInstance()
            endDateCalendar.add(Calendar.HOUR_OF_DAY, limitVisitorHours)
            endDate = endDateCalendar
        } else {
            // Leave dates as null for user to select
            startDate = null
            endDate = null
        }

        updateDateDisplays()
    }

    /**
     * The guard returns at once when there is no keyholder. A null date string leaves that date
     * unset, so the user must pick it before saving.
     */
    private fun populateExistingData() {
        val keyholder = existingKeyholder ?: return

        editName.setText(keyholder.getName() ?: "")
        editEmail.setText(keyholder.getEmail() ?: "")

        val phone = keyholder.getPhoneNumber()
        if (!phone.isNullOrEmpty()) {
            val cleaned = phone.replace(Regex("[^0-9]"), "")
            editPhoneNumber.setText(formatPhoneNumber(cleaned))
        }

        // Each date is parsed in its own try, so a bad start string does not block the end date. A
        // failure logs and resets only that field.
        try {
            keyholder.getStartDate()?.let { dateStr ->
                isoDateFormat.parse(dateStr)?.let { date ->
                    val cal = Calendar.getInstance()
                    cal.time = date
                    startDate = cal
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error parsing start date: ${e.message}")
            startDate = null
        }

        try {
            keyholder.getEndDate()?.let { dateStr ->
                isoDateFormat.parse(dateStr)?.let { date ->
                    val cal = Calendar.getInstance()
                    cal.time = date
                    endDate = cal
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error parsing end date: ${e.message}")
            endDate = null
        }

        updateDateDisplays()
    }

    /**
     * Add mode only. Each non-empty extra fills its field. The phone is stripped to digits and
     * formatted, so "+1 555-123-4567" fills as "(155) 512-3456".
     */
    private fun populateContactDataIfPresent() {
        val name = intent.getStringExtra(EXTRA_CONTACT_NAME)
        val phone = intent.getStringExtra(EXTRA_CONTACT_PHONE)
        val email = intent.getStringExtra(EXTRA_CONTACT_EMAIL)

        // When all three are missing or empty, the form stays blank and nothing is logged.
        if (name.isNullOrEmpty() && phone.isNullOrEmpty() && email.isNullOrEmpty()) {
            return
        }

        Logger.d(TAG, "Pre-filling form from contact: name=$name, phone=$phone, email=$email")

        name?.let { if (it.isNotEmpty()) editName.setText(it) }
        email?.let { if (it.isNotEmpty()) editEmail.setText(it) }
        // Contact phone text is stripped to digits before formatting, as in the keyholder path.
        phone?.let { if (it.isNotEmpty()) editPhoneNumber.setText(formatPhoneNumber(it.replace(Regex("[^0-9]"), ""))) }
    }

    /**
     * Limited mode shows date and time and whole-day mode shows only the date. A null date shows
     * the matching prompt string.
     */
    private fun updateDateDisplays() {
        if (limitVisitorAccess) {
            txtAccessFrom.text = startDate?.let { displayDateTimeFormat.format(it.time) }
                ?: getString(R.string.select_date_time)
            txtAccessTo.text = endDate?.let { displayDateTimeFormat.format(it.time) }
                ?: getString(R.string.select_date_time)
        } else {
            txtAccessFrom.text = startDate?.let { displayDateOnlyFormat.format(it.time) }
                ?: getString(R.string.select_date)
            txtAccessTo.text = endDate?.let { displayDateOnlyFormat.format(it.time) }
                ?: getString(R.string.select_date)
        }
    }

    private fun showDateTimePicker(isStartDate: Boolean) {
        val currentDate = if (isStartDate) startDate else endDate
        // When a date already exists this is a copy of the stored Calendar, so startDate or
        // endDate changes only when the pick is confirmed.
        val calendar = (currentDate?.clone() as? Calendar) ?: Calendar.getInstance()
        // In limited mode the chosen date flows into showTimePicker on the same Calendar, so
        // nothing is stored until a time is confirmed. Cancelling the time picker leaves the old
        // value in place.
        val datePickerDialog = DatePickerDialog(
            this, { _, year, month, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                if (limitVisitorAccess) {
                    showTimePicker(calendar, isStartDate)
                } else {
                    // Non-limited: Set time to start of day (for start) or end of day (for end)
                    if (isStartDate) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        startDate = calendar

                        // A new start later than the current end clears the end, which forces the
                        // user to pick it again. A new end before the start is not cleared here;
                        // validateInput rejects it instead.
                        endDate?.let { currentEndDate ->
                            if (calendar.after(currentEndDate)) {
                                endDate = null
                            }
                        }
                    } else {
                        // An end day covers through 23:59:59, so a one-day range from the same
                        // date passes the end-before-start check.
                        calendar.set(Calendar.HOUR_OF_DAY, 23)
                        calendar.set(Calendar.MINUTE, 59)
                        calendar.set(Calendar.SECOND, 59)
                        calendar.set(Calendar.MILLISECOND, 0)
                        endDate = calendar
                    }
                    updateDateDisplays()
                }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        // DatePicker minDate bounds whole days: the start cannot be before today, and the end
        // cannot be before the start's day. The end has no lower bound while the start is unset,
        // and the time picker sets no minimum.
        if (isStartDate) {
            datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        } else if (startDate != null) {
            datePickerDialog.datePicker.minDate = startDate!!.timeInMillis
        }

        datePickerDialog.show()
    }

    /**
     * Finishes the limited-mode flow on the Calendar from the date picker. The last argument false
     * makes the dialog use a 12-hour clock.
     */
    private fun showTimePicker(calendar: Calendar, isStartDate: Boolean) {
        val timePickerDialog = TimePickerDialog(
            this, { _, hourOfDay, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendar.set(Calendar.MINUTE, minute)
                // An end gets 59 seconds so it covers its whole minute. Example: a 9:00 start and
                // a 13:00 end give 13:00:59, a span of 4h 0m 59s.
                calendar.set(Calendar.SECOND, if (isStartDate) 0 else 59)
                calendar.set(Calendar.MILLISECOND, 0)

                // Same rule as the whole-day path: a start later than the current end clears the
                // end.
                if (isStartDate) {
                    startDate = calendar
                    endDate?.let { currentEndDate ->
                        if (calendar.after(currentEndDate)) {
                            endDate = null
                        }
                    }
                } else {
                    endDate = calendar
                }

                updateDateDisplays()
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        )

        timePickerDialog.show()
    }

    /**
     * Checks run in a fixed order, and the first failure shows one dialog and returns false. Field
     * errors also move focus to the field at fault.
     */
    private fun validateInput(): Boolean {
        val name = editName.text.toString().trim()
        val email = editEmail.text.toString().trim()
        val phone = getPhoneDigits()

        if (name.isEmpty()) {
            showError(getString(R.string.error_name_required))
            editName.requestFocus()
            return false
        }

        if (email.isEmpty()) {
            showError(getString(R.string.error_email_required))
            editEmail.requestFocus()
            return false
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.error_invalid_email))
            editEmail.requestFocus()
            return false
        }

        // The watcher keeps at most 10 digits, so in practice only exactly 10 digits pass.
        if (phone.length < 10) {
            showError(getString(R.string.error_invalid_phone))
            editPhoneNumber.requestFocus()
            return false
        }

        val start = startDate
        val end = endDate

        if (start == null) {
            if (limitVisitorAccess) {
                showError(getString(R.string.error_start_date_required))
            } else {
                showError(getString(R.string.error_start_date_only_required))
            }
            return false
        }

        if (end == null) {
            if (limitVisitorAccess) {
                showError(getString(R.string.error_end_date_required))
            } else {
                showError(getString(R.string.error_end_date_only_required))
            }
            return false
        }

        // An end equal to the start passes this check.
        if (end.before(start)) {
            showError(getString(R.string.error_end_date_before_start))
            return false
        }

        // When limitVisitorAccess is enabled, validate that end time doesn't exceed limitVisitorHours from start
        if (limitVisitorAccess && limitVisitorHours > 0) {
            val diffMs = end.timeInMillis - start.timeInMillis
            // Integer division drops fractions, so the 4h 0m 59s span from the time picker example
            // counts as 4 hours and is accepted with a limit of 4.
            val diffHours = diffMs / (1000 * 60 * 60)
            if (diffHours > limitVisitorHours) {
                showError(getString(R.string.visitor_access_restricted, limitVisitorHours))
                return false
            }
        }

        return true
    }

    /**
     * Reads the fields again rather than reusing the values from validation; nothing can change in
     * between because both run in the same click handler.
     */
    private fun saveGuest() {
        val name = editName.text.toString().trim()
        val email = editEmail.text.toString().trim()
        val phone = getPhoneDigits()

        // These !! uses depend on validateInput having returned true just before this call.
        val start = startDate!!
        val end = endDate!!

        val startDateStr: String
        val endDateStr: String

        // Whole-day mode snaps the times again here because edit mode can load keyholder dates
        // with other times of day. Milliseconds are left as they are, but apiDateFormat does not
        // print them.
        if (limitVisitorAccess) {
            // Use selected times as-is
            startDateStr = apiDateFormat.format(start.time)
            endDateStr = apiDateFormat.format(end.time)
        } else {
            // Default to 00:00:00 for start date and 23:59:59 for end date
            val modifiedStart = Calendar.getInstance()
            modifiedStart.time = start.time
            modifiedStart.set(Calendar.HOUR_OF_DAY, 0)
            modifiedStart.set(Calendar.MINUTE, 0)
            modifiedStart.set(Calendar.SECOND, 0)

            val modifiedEnd = Calendar.getInstance()
            modifiedEnd.time = end.time
            modifiedEnd.set(Calendar.HOUR_OF_DAY, 23)
            modifiedEnd.set(Calendar.MINUTE, 59)
            modifiedEnd.set(Calendar.SECOND, 59)

            startDateStr = apiDateFormat.format(modifiedStart.time)
            endDateStr = apiDateFormat.format(modifiedEnd.time)
        }

        // Set schedule params based on limitVisitorAccess setting
        val is24hrs: Boolean
        val isCustomSchedule: Boolean
        val isLimitVisitorAccess: Boolean
        val recurrenceType: String

        // The four values change together. Keep each mode's set consistent, since addVisitor
        // receives all of them.
        if (limitVisitorAccess) {
            // Limited visitor access: hourly recurrence with custom schedule type
            is24hrs = false
            isCustomSchedule = true
            isLimitVisitorAccess = true
            recurrenceType = "hourly"
        } else {
            // 24/7 recurrence
            is24hrs = true
            isCustomSchedule = false
            isLimitVisitorAccess = false
            recurrenceType = "24/7"
        }

        // UnitUserId is only sent when updating, null for add
        val unitUserId = if (isEditMode) existingKeyholder?.getUnitUserId() else null

        Logger.d(
            TAG,
            "${if (isEditMode) "Updating" else "Saving"} guest: name=$name, email=$email, phone=$phone"
        )
        Logger.d(TAG, "Access period: $startDateStr to $endDateStr")
        Logger.d(
            TAG,
            "Schedule params: is24Hrs=$is24hrs, isCustomSchedule=$isCustomSchedule, isLimitVisitorAccess=$isLimitVisitorAccess, recurrenceType=$recurrenceType"
        )
        if (isEditMode) {
            Logger.d(TAG, "UnitUserId: $unitUserId")
        }

        // Disabling the button and showing the overlay block a second submit. Only the failure
        // paths turn the button back on; success and revocation leave the screen.
        btnSaveGuest.isEnabled = false
        showLoading()

        // The two network calls run one after the other on the IO dispatcher, and results come
        // back to the main thread. An exception from either call lands in the catch block and
        // shows the generic error.
        activityScope.launch {
            try {
                // Check if user still has active access before sending request
                val accessCheckResult = withContext(Dispatchers.IO) {
                    HomeIQSDK.getWebServiceProvider()
                        .checkUserHasUnitAccess(this@AddKeyholderActivity)
                }

                // hideLoading runs here before the dialog appears and again in finally; a second
                // call just clears and hides again.
                if (!accessCheckResult.isUserActive) {
                    Logger.d(TAG, "User access revoked - aborting save operation")
                    hideLoading()
                    showAccessRevokedDialog(accessCheckResult.displayMessage)
                    return@launch
                }

                val result = withContext(Dispatchers.IO) {
                    HomeIQSDK.getWebServiceProvider().addVisitor(
                        this@AddKeyholderActivity,
                        name,
                        email,
                        phone,
                        startDateStr,
                        endDateStr,
                        is24hrs,
                        isCustomSchedule,
                        isLimitVisitorAccess,
                        recurrenceType,
                        unitUserId
                    )
                }

                if (result.success) {
                    val action = if (isEditMode) "updated" else "added"
                    Logger.d(TAG, "Guest $action successfully")
                    showSuccessDialog()
                } else {
                    // A non-empty server message is shown as is. Otherwise the mode-specific
                    // generic error is used.
                    val errorMessage = result.message.ifEmpty {
                        getString(if (isEditMode) R.string.error_updating_guest else R.string.error_adding_guest)
                    }
                    val action = if (isEditMode) "update" else "add"
                    Logger.e(TAG, "Failed to $action guest: ${result.message}")
                    showError(errorMessage)
                    btnSaveGuest.isEnabled = true
                }
            } catch (e: Exception) {
                val action = if (isEditMode) "updating" else "adding"
                Logger.e(TAG, "Error $action guest: ${e.message}")
                val errorMsg =
                    getString(if (isEditMode) R.string.error_updating_guest else R.string.error_adding_guest)
                showError(errorMsg)
                btnSaveGuest.isEnabled = true
            } finally {
                // Runs on every path, including the early return for revoked access.
                hideLoading()
            }
        }
    }

    /**
     * The overlay covers the form while a save is in flight.
     */
    private fun showLoading() {
        loadingContainer.visibility = View.VISIBLE
        imgLoadingArc.startAnimation(rotateAnimation)
    }

    private fun hideLoading() {
        imgLoadingArc.clearAnimation()
        loadingContainer.visibility = View.GONE
    }

    /**
     * Returns early when the activity is finishing, so no dialog is attached to a closing window.
     * setCancelable(false) makes OK the only way out, so the result is set before the screen
     * closes.
     */
    private fun showSuccessDialog() {
        if (isFinishing) {
            return
        }

        val message = if (isEditMode) {
            getString(R.string.guest_updated_success)
        } else {
            getString(R.string.guest_added_success)
        }
        val resultCode = if (isEditMode) RESULT_UPDATED else RESULT_ADDED

        // If the dialog cannot be built or shown, the result is still set and the screen finishes,
        // so the caller always learns of the success.
        try {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.guest_added_success_title))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    try {
                        // The IllegalArgumentException catch lets setResult and finish run even
                        // when dismiss fails.
                        if (!isFinishing) {
                            dialog.dismiss()
                        }
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                    setResult(resultCode)
                    finish()
                }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing success dialog: ${e.message}")
            setResult(resultCode)
            finish()
        }
    }

    /**
     * Only informs the user and does not change state. If the dialog fails, the error is logged
     * and the user sees nothing.
     */
    private fun showError(message: String) {
        if (isFinishing) {
            return
        }

        try {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    try {
                        if (!isFinishing) {
                            dialog.dismiss()
                        }
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing dialog: ${e.message}")
        }
    }

    /**
     * An empty server message falls back to the built-in text. The shutdown runs from the OK
     * button or, if the dialog fails, from the catch block. When the activity is already
     * finishing, the method returns without triggering the shutdown.
     */
    private fun showAccessRevokedDialog(message: String) {
        if (isFinishing) {
            return
        }

        val displayMessage = message.ifEmpty { getString(R.string.access_revoked_message) }

        try {
            AlertDialog.Builder(this)
                .setMessage(displayMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    try {
                        if (!isFinishing) {
                            dialog.dismiss()
                        }
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                    // Runs after the dismiss attempt, whether or not dismiss threw.
                    InactivityManager.triggerAccessRevokedShutdown()
                }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing access revoked dialog: ${e.message}")
            // Fallback - still trigger the shutdown
            InactivityManager.triggerAccessRevokedShutdown()
        }
    }
}
