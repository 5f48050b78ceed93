/*
 * Shows one keyholder's details and lets the user resend a PIN, revoke access or open an edit
 * screen. onCreate reads the keyholder and property settings from the launching intent, binds the
 * views, wires the buttons and fills them in once through populateData. populateData uses
 * calculateKeyholderStatus and isRevokePendingState to decide which messages and buttons appear.
 * The resend and revoke flows run on activityScope: they first check on an IO thread that the user
 * still has unit access, then call the web service, then update the views on the main thread. The
 * outcome goes back to the caller through RESULT_REVOKED or RESULT_UPDATED.
 */
package com.norravia.sdk

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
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
 * Keyholder Detail Activity
 */
class KeyholderDetailActivity : AppCompatActivity(),
    InactivityManager.InactivityTimeoutListener {

    /**
     * These view fields are bound in initViews, so nothing may read them before onCreate calls it.
     */
    private lateinit var backButton: LinearLayout
    private lateinit var btnEdit: ImageButton
    private lateinit var txtKeyholderName: TextView
    private lateinit var txtKeyholderTypeIndicator: TextView
    private lateinit var txtStatusMessage: TextView
    private lateinit var editName: EditText
    private lateinit var editEmail: EditText
    private lateinit var editPhoneNumber: EditText
    private lateinit var txtTimeZone: TextView
    private lateinit var radioGroupSchedule: RadioGroup
    private lateinit var radio24x7: RadioButton
    private lateinit var radioCustomSchedule: RadioButton
    private lateinit var txtAccessFrom: TextView
    private lateinit var txtAccessTo: TextView
    private lateinit var layoutAccessFrom: LinearLayout
    private lateinit var layoutAccessTo: LinearLayout
    private lateinit var iconCalendarFrom: View
    private lateinit var iconCalendarTo: View
    private lateinit var layoutVisitorRestrictionInfo: LinearLayout
    private lateinit var txtVisitorRestrictionInfo: TextView
    private lateinit var loadingContainer: FrameLayout
    private lateinit var imgLoadingArc: ImageView
    private lateinit var btnResendPin: Button
    private lateinit var btnRevokeAccess: Button
    private lateinit var layoutRevokePendingWarning: LinearLayout
    private lateinit var imgRevokePendingWarning: ImageView

    // Animation
    private val rotateAnimation: Animation by lazy {
        // The animation is loaded the first time showLoading runs, by which point the activity has
        // a Context.
        AnimationUtils.loadAnimation(this, R.anim.rotate_loading)
    }

    /**
     * Coroutines start on the main thread so they can touch views directly. SupervisorJob keeps
     * one failed launch from cancelling the others. onDestroy cancels the whole scope, so no work
     * continues after the screen is gone.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * This is set once in onCreate from EXTRA_KEYHOLDER and is never replaced afterwards.
     */
    private lateinit var keyholder: Keyholder
    /**
     * If this is null or empty, calculateKeyholderStatus falls back to the device's default time
     * zone.
     */
    private var propertyTimezone: String? = null
    /**
     * These three values come from the intent extras and only affect which buttons and restriction
     * text updateButtonVisibility shows. limitVisitorHours counts only when it is above zero.
     */
    private var disableGrantVisitorAccess: Boolean = false
    private var limitVisitorAccess: Boolean = false
    private var limitVisitorHours: Int = 0

    /**
     * applyTheme runs before super.onCreate and setContentView, so the status bar is styled before
     * any content is laid out.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply status bar styling
        applyTheme()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyholder_detail)

        // Get keyholder data from intent
        @Suppress("DEPRECATION")
        keyholder = (intent.getSerializableExtra(EXTRA_KEYHOLDER) as? Keyholder) ?: run {
            // A missing extra, or one that is not a Keyholder, ends the screen here. The early
            // return skips view setup and listener registration, and a finish() inside onCreate
            // means onResume is never reached.
            Logger.e(TAG, "No keyholder data provided")
            finish()
            return
        }
        // Extras that are absent keep their defaults: a null time zone, false for both flags and 0
        // hours.
        propertyTimezone = intent.getStringExtra(EXTRA_PROPERTY_TIMEZONE)
        disableGrantVisitorAccess = intent.getBooleanExtra(EXTRA_DISABLE_GRANT_VISITOR_ACCESS, false)
        limitVisitorAccess = intent.getBooleanExtra(EXTRA_LIMIT_VISITOR_ACCESS, false)
        limitVisitorHours = intent.getIntExtra(EXTRA_LIMIT_VISITOR_HOURS, 0)

        // initViews must run before the other two calls, because both of them use the bound views.
        initViews()
        setupClickListeners()
        populateData()

        // Register as secondary/listener for inactivity timeout
        InactivityManager.addSecondaryListener(this)
    }

    /**
     * This undoes the two registrations made in onCreate. Cancelling the scope stops any resend or
     * revoke request that is still running.
     */
    override fun onDestroy() {
        super.onDestroy()

        // UNREGISTER from secondary inactivity tracking
        InactivityManager.removeSecondaryListener(this)

        // Cancel coroutine scope to clean up all pending operations
        activityScope.cancel()
    }

    /**
     * A revoked-access flag can be set while this screen is in the background, so it is checked
     * each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        // Check if access was revoked
        if (InactivityManager.isAccessRevoked) {
            Logger.d(TAG, "Access revoked flag detected in onResume - finishing activity")
            finish()
        }
    }

    /**
     * Every touch or key event resets the shared inactivity timer, so this screen counts as
     * activity for InactivityManager.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        InactivityManager.resetTimer()
    }

    /**
     * Called through the listener registered in onCreate; the screen simply closes.
     */
    override fun onInactivityTimeout() {
        Logger.d(TAG, "Inactivity timeout - finishing activity")
        finish()
    }

    /**
     * Dark mode is read from the current configuration. Status bar icons are light on a dark theme
     * and dark on a light theme.
     */
    private fun applyTheme() {
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDarkTheme = nightModeFlags == Configuration.UI_MODE_NIGHT_YES

        // Set status bar color to match SDK theme
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = !isDarkTheme
        }
        // The status bar colour is fixed to the SDK background colour whichever theme is active.
        window.statusBarColor = ContextCompat.getColor(this, R.color.ble_locks_background)
    }

    private fun initViews() {
        backButton = findViewById(R.id.backButton)
        btnEdit = findViewById(R.id.btnEdit)
        txtKeyholderName = findViewById(R.id.txtKeyholderName)
        txtKeyholderTypeIndicator = findViewById(R.id.txtKeyholderTypeIndicator)
        txtStatusMessage = findViewById(R.id.txtStatusMessage)
        editName = findViewById(R.id.editName)
        editEmail = findViewById(R.id.editEmail)
        editPhoneNumber = findViewById(R.id.editPhoneNumber)
        txtTimeZone = findViewById(R.id.txtTimeZone)
        radioGroupSchedule = findViewById(R.id.radioGroupSchedule)
        radio24x7 = findViewById(R.id.radio24x7)
        radioCustomSchedule = findViewById(R.id.radioCustomSchedule)
        txtAccessFrom = findViewById(R.id.txtAccessFrom)
        txtAccessTo = findViewById(R.id.txtAccessTo)
        layoutAccessFrom = findViewById(R.id.layoutAccessFrom)
        layoutAccessTo = findViewById(R.id.layoutAccessTo)
        iconCalendarFrom = findViewById(R.id.iconCalendarFrom)
        iconCalendarTo = findViewById(R.id.iconCalendarTo)
        layoutVisitorRestrictionInfo = findViewById(R.id.layoutVisitorRestrictionInfo)
        txtVisitorRestrictionInfo = findViewById(R.id.txtVisitorRestrictionInfo)
        loadingContainer = findViewById(R.id.loadingContainer)
        imgLoadingArc = findViewById(R.id.imgLoadingArc)
        btnResendPin = findViewById(R.id.btnResendPin)
        btnRevokeAccess = findViewById(R.id.btnRevokeAccess)
        layoutRevokePendingWarning = findViewById(R.id.layoutRevokePendingWarning)
        imgRevokePendingWarning = findViewById(R.id.imgRevokePendingWarning)

        // Set warning icon to yellow tint
        imgRevokePendingWarning.setColorFilter(Color.parseColor("#F9A825"))

        // Hide visitor restriction info by default (will be shown if applicable)
        layoutVisitorRestrictionInfo.visibility = View.GONE
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }

        // The theme is read again from this screen's own intent because it is not stored in a
        // field.
        btnEdit.setOnClickListener {
            // Get theme from original intent
            val theme = intent.getStringExtra(EXTRA_THEME)

            // Launch AddKeyholderActivity in edit mode
            val editIntent = AddKeyholderActivity.newIntent(
                this,
                keyholder,
                theme,
                propertyTimezone,
                limitVisitorAccess,
                limitVisitorHours
            )
            // The result comes back through editKeyholderLauncher, which closes this screen only
            // for one specific result code.
            editKeyholderLauncher.launch(editIntent)
        }

        btnResendPin.setOnClickListener {
            resendPin()
        }

        btnRevokeAccess.setOnClickListener {
            showRevokeConfirmationDialog()
        }
    }

    /**
     * Fills every field once from the keyholder. Null text values become "Unknown", "This
     * keyholder", an empty string or "-", depending on the field.
     */
    private fun populateData() {
        // Set name
        txtKeyholderName.text = keyholder.name ?: "Unknown"

        // Check if this is an employee (for masking contact info)
        val isEmployee = keyholder.type?.equals("Employee", ignoreCase = true) == true

        // Set user type indicator
        val userType = keyholder.type
        // A blank type hides the bracketed indicator instead of showing "()".
        if (!userType.isNullOrBlank()) {
            txtKeyholderTypeIndicator.text = "($userType)"
            txtKeyholderTypeIndicator.visibility = View.VISIBLE
        } else {
            txtKeyholderTypeIndicator.visibility = View.GONE
        }

        // Calculate and set status message
        val calculatedStatus = calculateKeyholderStatus()
        // "past" and "future" get their own messages. Any other status, including the "active"
        // fallback used when status cannot be worked out, shows the active message.
        txtStatusMessage.text = when (calculatedStatus) {
            "past" -> getString(R.string.status_key_expired, keyholder.name ?: "This keyholder")
            "future" -> getString(R.string.status_key_future, keyholder.name ?: "This keyholder")
            else -> getString(R.string.status_key_active, keyholder.name ?: "This keyholder")
        }

        // Set name
        editName.setText(keyholder.name ?: "")

        // Set email - show masked version for employees if empty
        editEmail.setText(formatEmailForDisplay(keyholder.email, isEmployee))

        // Set phone number - show masked version for employees if empty
        editPhoneNumber.setText(formatPhoneNumberForDisplay(keyholder.phoneNumber, isEmployee))

        // Set timezone
        txtTimeZone.text = getString(R.string.property_time_zone, keyholder.timeZone ?: "Unknown")

        // Format dates from ISO format to local readable format (M/d/yyyy h:mm a)
        val localFormatter = SimpleDateFormat("M/d/yyyy h:mm a", Locale.US)
        // Both formatters use the device's default time zone, so the displayed wall-clock time
        // matches the stored text, e.g. T14:30:00 is shown as 2:30 PM. parse(String) ignores text
        // after the seconds, so a trailing zone suffix does not cause an error.
        val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

        // Start and end are parsed separately, so a bad start date does not stop the end date from
        // being shown.
        try {
            val startDateStr = keyholder.startDate
            if (startDateStr != null) {
                val date = isoFormatter.parse(startDateStr)
                // If parsing fails, the raw stored string is shown rather than leaving the field
                // empty.
                txtAccessFrom.text = if (date != null) localFormatter.format(date) else startDateStr
            } else {
                txtAccessFrom.text = "-"
            }
        } catch (e: Exception) {
            // Same raw-string fallback when parse throws.
            txtAccessFrom.text = keyholder.startDate ?: "-"
        }

        try {
            val endDateStr = keyholder.endDate
            if (endDateStr != null) {
                val date = isoFormatter.parse(endDateStr)
                txtAccessTo.text = if (date != null) localFormatter.format(date) else endDateStr
            } else {
                txtAccessTo.text = "-"
            }
        } catch (e: Exception) {
            txtAccessTo.text = keyholder.endDate ?: "-"
        }

        // Show/hide buttons based on user type and status
        updateButtonVisibility(calculatedStatus)
    }

    /**
     * The edit, revoke and resend buttons appear together or not at all. All four conditions must
     * hold: the type is Visitor (any case), visitor granting is not disabled, no revoke is
     * pending, and the status is not "past".
     */
    private fun updateButtonVisibility(calculatedStatus: String) {
        val isVisitor = keyholder.type?.equals("Visitor", ignoreCase = true) == true
        val isPastStatus = calculatedStatus == "past"

        // Check for revoke pending state
        val isRevokePending = isRevokePendingState()

        // Show/hide revoke pending warning
        layoutRevokePendingWarning.visibility = if (isRevokePending) View.VISIBLE else View.GONE

        // Visitor-specific buttons: show only if:
        // - grantVisitorAccess is enabled (not disabled)
        // - Not in revoke pending state
        // - Not in past status
        // - User is a visitor
        val showVisitorButtons = isVisitor &&
                !disableGrantVisitorAccess &&
                !isRevokePending &&
                !isPastStatus

        // Non-visitors never see these buttons, whatever the flags say.
        btnEdit.visibility = if (showVisitorButtons) View.VISIBLE else View.GONE
        btnRevokeAccess.visibility = if (showVisitorButtons) View.VISIBLE else View.GONE
        btnResendPin.visibility = if (showVisitorButtons) View.VISIBLE else View.GONE

        // Show visitor access restriction info if enabled
        if (isVisitor && limitVisitorAccess && limitVisitorHours > 0) {
            // The restriction text appears only for visitors, when the limit flag is on and the
            // hour count is above zero.
            layoutVisitorRestrictionInfo.visibility = View.VISIBLE
            txtVisitorRestrictionInfo.text = getString(R.string.visitor_access_restricted, limitVisitorHours)
        } else {
            layoutVisitorRestrictionInfo.visibility = View.GONE
        }
    }

    /**
     * Check if keyholder is in "revoke pending" state.
     */
    private fun isRevokePendingState(): Boolean {
        val action = keyholder.action
        val requestStatus = keyholder.requestStatus

        // Both the singular and plural action names count, compared without regard to case.
        val isDeleteAction = action?.equals("DeleteReservations", ignoreCase = true) == true ||
                action?.equals("DeleteReservation", ignoreCase = true) == true
        val isPending = requestStatus?.equals("Pending", ignoreCase = true) == true

        return isDeleteAction && isPending
    }

    /**
     * Returns "past", "future" or "active". Stored times are read as wall-clock times in the
     * property's time zone and compared with the current instant.
     */
    private fun calculateKeyholderStatus(): String {
        val startDateStr = keyholder.startDate
        val endDateStr = keyholder.endDate

        // If no dates, consider active
        if (startDateStr.isNullOrEmpty() && endDateStr.isNullOrEmpty()) {
            // A keyholder with neither date is treated as always active.
            return "active"
        }

        try {
            // Get current time in property timezone if available
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad zone
            // string shifts the comparison instead of raising an error.
            val timeZone = if (!propertyTimezone.isNullOrEmpty()) {
                TimeZone.getTimeZone(propertyTimezone)
            } else {
                TimeZone.getDefault()
            }
            dateFormat.timeZone = timeZone

            // This gives the current instant. The time zone passed in does not change the moment
            // itself, only how the stored strings are interpreted above.
            val now = Calendar.getInstance(timeZone).time

            val startDate = if (!startDateStr.isNullOrEmpty()) dateFormat.parse(startDateStr) else null
            val endDate = if (!endDateStr.isNullOrEmpty()) dateFormat.parse(endDateStr) else null

            // The end date is checked first. For example, with an end of 18:00 and the property
            // clock at 18:05, the result is "past" even if the start date is still in the future.
            return when {
                endDate != null && now.after(endDate) -> "past"
                startDate != null && now.before(startDate) -> "future"
                else -> "active"
            }
        } catch (e: Exception) {
            // Any parse failure is logged and treated as active, so the visitor buttons can still
            // appear.
            Logger.e(TAG, "Error calculating keyholder status: ${e.message}")
            return "active"
        }
    }

    /**
     * Requires a non-empty unitUserId. Without one, an error dialog is shown and no request is
     * made.
     */
    private fun resendPin() {
        // Get unitUserId from keyholder
        val unitUserId = keyholder.unitUserId
        if (unitUserId.isNullOrEmpty()) {
            showError(getString(R.string.error_missing_unit_user_id))
            return
        }

        // Disable button and show loading state
        btnResendPin.isEnabled = false
        // The button is disabled while the request runs, which stops repeat taps from starting a
        // second request.
        btnResendPin.text = getString(R.string.resending_pin)

        // Show full-screen loading
        showLoading()

        // The work runs on activityScope. Each network call moves to an IO thread, and view
        // updates happen back on the main thread.
        activityScope.launch {
            try {
                // Check if user still has access before proceeding
                val accessCheckResult = withContext(Dispatchers.IO) {
                    // The user's own access to the unit is checked before any action is sent.
                    HomeIQSDK.getWebServiceProvider().checkUserHasUnitAccess(this@KeyholderDetailActivity)
                }

                // If access is gone, the button is restored and the access-revoked dialog takes
                // over; it ends in the shutdown trigger.
                if (!accessCheckResult.isUserActive) {
                    Logger.d(TAG, "User access revoked - aborting resend PIN operation")
                    hideLoading()
                    btnResendPin.isEnabled = true
                    btnResendPin.text = getString(R.string.resend_pin)
                    showAccessRevokedDialog(accessCheckResult.displayMessage)
                    return@launch
                }

                // Call WebServiceProvider method
                val result = withContext(Dispatchers.IO) {
                    // The IO call here returns a result object with success and message fields;
                    // failures are reported through it rather than thrown.
                    HomeIQSDK.getWebServiceProvider().resendPin(this@KeyholderDetailActivity, unitUserId)
                }

                if (result.success) {
                    Logger.d(TAG, "Resend PIN successful")
                    hideLoading()
                    showResendPinSuccessDialog()
                } else {
                    Logger.e(TAG, "Failed to resend PIN: ${result.message}")
                    hideLoading()
                    // An empty server message falls back to the generic resend error text.
                    showError(result.message.ifEmpty { getString(R.string.error_resending_pin) })
                }

                // Re-enable button and restore text
                btnResendPin.isEnabled = true
                // The button is restored on both success and failure, because this screen stays
                // open after a resend.
                btnResendPin.text = getString(R.string.resend_pin)

            } catch (e: Exception) {
                // Any exception, including one thrown by either IO call, ends up here and restores
                // the button in the same way.
                Logger.e(TAG, "Error resending PIN: ${e.message}")
                hideLoading()
                showError(getString(R.string.error_resending_pin))

                // Re-enable button and restore text
                btnResendPin.isEnabled = true
                btnResendPin.text = getString(R.string.resend_pin)
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it or pressing back; only OK closes it.
     * Nothing is shown if the activity is already finishing.
     */
    private fun showResendPinSuccessDialog() {
        // Check if activity is finishing before showing dialog
        if (isFinishing) return

        try {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.resend_pin_success))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    try {
                        // Dismissal is skipped while finishing, and an IllegalArgumentException
                        // from dismiss is caught and printed.
                        if (!isFinishing) {
                            dialog.dismiss()
                        }
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing success dialog: ${e.message}")
        }
    }

    /**
     * Nothing is sent until the user confirms; Cancel only closes the dialog.
     */
    private fun showRevokeConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.revoke_access_title))
            .setMessage(getString(R.string.revoke_access_confirmation, keyholder.name ?: "this keyholder"))
            .setPositiveButton(getString(R.string.revoke)) { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed before the revoke starts, so the loading overlay shows
                // on its own.
                revokeAccess()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Follows the same guard, access check and IO pattern as resendPin, but success closes the
     * screen instead of restoring the button.
     */
    private fun revokeAccess() {
        // Get unitUserId from keyholder
        val unitUserId = keyholder.unitUserId
        if (unitUserId.isNullOrEmpty()) {
            showError(getString(R.string.error_missing_unit_user_id))
            return
        }

        // Disable button and show loading state
        btnRevokeAccess.isEnabled = false
        btnRevokeAccess.text = getString(R.string.revoking)

        // Show full-screen loading
        showLoading()

        activityScope.launch {
            try {
                // Check if user still has access before proceeding
                val accessCheckResult = withContext(Dispatchers.IO) {
                    HomeIQSDK.getWebServiceProvider().checkUserHasUnitAccess(this@KeyholderDetailActivity)
                }

                if (!accessCheckResult.isUserActive) {
                    Logger.d(TAG, "User access revoked - aborting revoke operation")
                    hideLoading()
                    btnRevokeAccess.isEnabled = true
                    btnRevokeAccess.text = getString(R.string.revoke_access)
                    showAccessRevokedDialog(accessCheckResult.displayMessage)
                    return@launch
                }

                // Call WebServiceProvider.revokeVisitor
                val result = withContext(Dispatchers.IO) {
                    HomeIQSDK.getWebServiceProvider().revokeVisitor(this@KeyholderDetailActivity, unitUserId)
                }

                // On success the button stays disabled, because the success dialog then finishes
                // the activity.
                if (result.success) {
                    Logger.d(TAG, "Access revoked successfully")

                    // Stop loading and show success dialog
                    hideLoading()
                    showRevokeSuccessDialog()
                } else {
                    Logger.e(TAG, "Failed to revoke access: ${result.message}")
                    hideLoading()
                    // An empty server message falls back to the generic revoke error text.
                    showError(result.message.ifEmpty { getString(R.string.error_revoking_access) })

                    // Re-enable button and restore text
                    btnRevokeAccess.isEnabled = true
                    btnRevokeAccess.text = getString(R.string.revoke_access)
                }

            } catch (e: Exception) {
                Logger.e(TAG, "Error revoking access: ${e.message}")
                hideLoading()
                showError(getString(R.string.error_revoking_access))

                // Re-enable button and restore text
                btnRevokeAccess.isEnabled = true
                btnRevokeAccess.text = getString(R.string.revoke_access)
            }
        }
    }

    /**
     * Show full-screen loading with arc spinner
     */
    private fun showLoading() {
        // The overlay is made visible and its arc keeps spinning until hideLoading clears the
        // animation.
        loadingContainer.visibility = View.VISIBLE
        imgLoadingArc.startAnimation(rotateAnimation)
    }

    /**
     * Hide full-screen loading
     */
    private fun hideLoading() {
        // The animation is cleared before hiding, so the spinner does not keep running on a hidden
        // view.
        imgLoadingArc.clearAnimation()
        loadingContainer.visibility = View.GONE
    }

    /**
     * Show success dialog after revoking access and set result
     */
    private fun showRevokeSuccessDialog() {
        // Check if activity is finishing before showing dialog
        if (isFinishing) return

        try {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.access_revoked_success))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    try {
                        if (!isFinishing) {
                            dialog.dismiss()
                        }
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                    // Set result and close
                    setResult(RESULT_REVOKED)
                    // Setting RESULT_REVOKED before finish() is what tells the caller the
                    // keyholder is gone.
                    finish()
                }
                .show()
        } catch (e: Exception) {
            // If the dialog cannot be shown, the result is still set and the screen still closes,
            // so the caller learns of the revoke either way.
            Logger.e(TAG, "Error showing success dialog: ${e.message}")
            // If dialog fails, still set result and finish
            setResult(RESULT_REVOKED)
            finish()
        }
    }

    /**
     * Format email for display in detail view.
     * - If email has value, show it
     * - If email is empty and employee, show mask (*****@*****)
     * - If email is empty and not employee, show empty
     */
    private fun formatEmailForDisplay(email: String?, isEmployee: Boolean): String {
        // A value that is not blank is returned unchanged. The mask is used only for employees who
        // have no email.
        if (!email.isNullOrBlank()) {
            return email
        }
        // No email - show mask for employees, empty for others
        return if (isEmployee) "*****@*****" else ""
    }

    /**
     * Format phone number for display in detail view.
     * - If phone has value, show it (formatted if it is exactly 10 digits)
     * - If phone is empty and employee, show mask ((***) ***-****)
     * - If phone is empty and not employee, show empty
     */
    private fun formatPhoneNumberForDisplay(phoneNumber: String?, isEmployee: Boolean): String {
        // A non-blank value is kept. If it is exactly 10 digits it is grouped, e.g. 5551234567
        // becomes (555) 123-4567. Any other value, such as 11 digits or one containing dashes, is
        // returned as it is.
        if (!phoneNumber.isNullOrBlank()) {
            // If it's 10 numeric digits, format as (XXX) XXX-XXXX
            if (phoneNumber.length == 10 && phoneNumber.all { it.isDigit() }) {
                // substring(6) takes the last four digits.
                return "(${phoneNumber.substring(0, 3)}) ${phoneNumber.substring(3, 6)}-${phoneNumber.substring(6)}"
            }
            return phoneNumber
        }
        // No phone - show mask for employees, empty for others
        return if (isEmployee) "(***) ***-****" else ""
    }

    /**
     * Unlike the other dialogs, this one can be cancelled and has no side effect beyond closing.
     */
    private fun showError(message: String) {
        // Check if activity is finishing before showing dialog
        if (isFinishing) return

        try {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing dialog: ${e.message}")
        }
    }

    /**
     * If the access check says the user is no longer active, this dialog is shown. Whether it is
     * shown or fails to show, the shutdown is triggered.
     */
    private fun showAccessRevokedDialog(displayMessage: String) {
        if (isFinishing) return
        // An empty server message falls back to the built-in access-revoked text.
        val message = displayMessage.ifEmpty { getString(R.string.access_revoked_message) }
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
                    // The shutdown is triggered after the dismiss attempt, even if that attempt
                    // threw.
                    InactivityManager.triggerAccessRevokedShutdown()
                }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing access revoked dialog: ${e.message}")
            // The shutdown still happens if the dialog cannot be built or shown.
            InactivityManager.triggerAccessRevokedShutdown()
        }
    }

    // Activity result launcher for edit keyholder
    private val editKeyholderLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == 102) {
            // Keyholder was updated, propagate result and close
            setResult(RESULT_UPDATED)
            // This runs only when the edit screen returns code 102. Cancelling, or any other code,
            // leaves this screen open and sets no result.
            finish()
        }
    }

    /**
     * The extra keys here must match what onCreate reads. Build intents with newIntent instead of
     * setting the keys by hand.
     */
    companion object {
        private const val TAG = "KeyholderDetailActivity"
        const val EXTRA_KEYHOLDER = "KEYHOLDER"
        const val EXTRA_THEME = "THEME"
        const val EXTRA_PROPERTY_TIMEZONE = "PROPERTY_TIMEZONE"
        const val EXTRA_DISABLE_GRANT_VISITOR_ACCESS = "DISABLE_GRANT_VISITOR_ACCESS"
        const val EXTRA_LIMIT_VISITOR_ACCESS = "LIMIT_VISITOR_ACCESS"
        const val EXTRA_LIMIT_VISITOR_HOURS = "LIMIT_VISITOR_HOURS"

        // Result codes
        const val RESULT_REVOKED = 100
        /**
         * RESULT_REVOKED means access was revoked, and RESULT_UPDATED means the edit screen
         * reported a change.
         */
        const val RESULT_UPDATED = 103

        /**
         * The defaults give the same values onCreate uses when an extra is missing.
         */
        fun newIntent(
            context: Context,
            keyholder: Keyholder,
            theme: String?,
            propertyTimezone: String? = null,
            disableGrantVisitorAccess: Boolean = false,
            limitVisitorAccess: Boolean = false,
            limitVisitorHours: Int = 0
        ): Intent {
            return Intent(context, KeyholderDetailActivity::class.java).apply {
                // The keyholder is stored as a Serializable extra, which matches the
                // getSerializableExtra read in onCreate.
                putExtra(EXTRA_KEYHOLDER, keyholder)
                putExtra(EXTRA_THEME, theme)
                putExtra(EXTRA_PROPERTY_TIMEZONE, propertyTimezone)
                putExtra(EXTRA_DISABLE_GRANT_VISITOR_ACCESS, disableGrantVisitorAccess)
                putExtra(EXTRA_LIMIT_VISITOR_ACCESS, limitVisitorAccess)
                putExtra(EXTRA_LIMIT_VISITOR_HOURS, limitVisitorHours)
            }
        }
    }
}
