/*
 * Shows the keyholders returned by the SDK's web service provider, narrows them by a search box,
 * and opens detail or add screens, including an add flow prefilled from a picked contact. onCreate
 * reads the visitor settings from the intent, binds views, registers with InactivityManager and
 * starts the first load. loadKeyholders fetches on the IO dispatcher, and
 * parseAndDisplayKeyholders turns the JSON into allKeyholders. filterKeyholders then derives
 * filteredKeyholders and pushes it to the adapter. Child screens report back through result codes
 * that trigger a reload, while an inactivity timeout or revoked access closes this screen, the
 * latter after showing a banner for 5 seconds.
 */
package com.norravia.sdk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norravia.sdk.homeiqrc.adapters.KeyholderAdapter
import com.norravia.sdk.homeiqrc.classes.Keyholder
import com.norravia.sdk.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Access Management Activity - Manage keyholders.
 * 
 * This screen is where users:
 * - View all current keyholders
 * - Add new keyholders
 * - View keyholder profiles and manage their access
 */
class AccessManagementActivity : AppCompatActivity(), KeyholderAdapter.KeyholderClickListener, InactivityManager.InactivityTimeoutListener {

    /**
     * The request codes tell the two child screens apart in onActivityResult, and the public extra
     * keys are the names callers must use when building the launching intent.
     */
    companion object {
        private const val TAG = "AccessManagementActivity"
        private const val REQUEST_KEYHOLDER_DETAIL = 1001
        private const val REQUEST_ADD_KEYHOLDER = 1002

        // Intent extras
        const val EXTRA_THEME = "THEME"
        /**
         * Each key is read once in onCreate, and a missing extra falls back to null, false, false
         * and 0 respectively.
         */
        const val EXTRA_PROPERTY_TIMEZONE = "PROPERTY_TIMEZONE"
        const val EXTRA_DISABLE_GRANT_VISITOR_ACCESS = "DISABLE_GRANT_VISITOR_ACCESS"
        const val EXTRA_LIMIT_VISITOR_ACCESS = "LIMIT_VISITOR_ACCESS"
        const val EXTRA_LIMIT_VISITOR_HOURS = "LIMIT_VISITOR_HOURS"
    }

    // Visitor settings from property
    private var propertyTimezone: String? = null
    /**
     * These values are not interpreted here except disableGrantVisitorAccess, which hides the Add
     * New tab; all of them are otherwise forwarded to the detail and add screens.
     */
    private var disableGrantVisitorAccess: Boolean = false
    private var limitVisitorAccess: Boolean = false
    private var limitVisitorHours: Int = 0

    // UI Elements
    private lateinit var backButton: LinearLayout
    private lateinit var btnRefresh: ImageButton
    private lateinit var accessRevokedBanner: LinearLayout
    private lateinit var txtAccessRevokedMessage: TextView
    private lateinit var tabCurrentKeyholders: TextView
    private lateinit var tabAddNew: TextView
    private lateinit var tabIndicator: View
    private lateinit var searchEditText: EditText
    private lateinit var loadingContainer: FrameLayout
    private lateinit var imgLoadingArc: ImageView
    private lateinit var emptyStateText: TextView
    private lateinit var recyclerKeyholders: RecyclerView

    /**
     * The animation is loaded on the first showLoading call and then reused for every later load.
     */
    private val rotateAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.rotate_loading)
    }

    // Data
    private var allKeyholders: List<Keyholder> = emptyList()
    /**
     * allKeyholders holds the last parsed server list, and filteredKeyholders is the subset that
     * matches the current search text; the adapter always shows filteredKeyholders.
     */
    private var filteredKeyholders: List<Keyholder> = emptyList()
    /**
     * Assigned in setupRecyclerView, so any filter or parse before that call would throw an
     * uninitialized-property error.
     */
    private lateinit var keyholderAdapter: KeyholderAdapter
    
    // Coroutine Scope
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window styling is applied before super.onCreate and setContentView.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_management)

        // Extract visitor settings from intent
        propertyTimezone = intent.getStringExtra(EXTRA_PROPERTY_TIMEZONE)
        // The extras must be read before initViews, because initViews decides from
        // disableGrantVisitorAccess whether the Add New tab is hidden.
        disableGrantVisitorAccess = intent.getBooleanExtra(EXTRA_DISABLE_GRANT_VISITOR_ACCESS, false)
        limitVisitorAccess = intent.getBooleanExtra(EXTRA_LIMIT_VISITOR_ACCESS, false)
        limitVisitorHours = intent.getIntExtra(EXTRA_LIMIT_VISITOR_HOURS, 0)

        Logger.d(TAG, "Visitor settings - propertyTimezone: $propertyTimezone, " +
                "disableGrantVisitorAccess: $disableGrantVisitorAccess, " +
                "limitVisitorAccess: $limitVisitorAccess, limitVisitorHours: $limitVisitorHours")

        // initViews has to run first because the setup calls below dereference its lateinit views,
        // and setupRecyclerView must precede loadKeyholders because parsing pushes data into
        // keyholderAdapter.
        initViews()
        setupClickListeners()
        setupRecyclerView()
        setupSearch()

        // Enable inactivity timeout
        InactivityManager.addSecondaryListener(this)

        // Load keyholders from API
        loadKeyholders()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering keeps InactivityManager from calling back into a destroyed activity.
        InactivityManager.removeSecondaryListener(this)
        // Cancelling the scope stops pending load coroutines, so they cannot update views after
        // destruction.
        activityScope.cancel()
    }

    /**
     * The revoked flag is checked on every return to the foreground, including when a child screen
     * closes, so a revocation that happened elsewhere still closes this screen.
     */
    override fun onResume() {
        super.onResume()
        // Check for access revoked flag
        if (InactivityManager.isAccessRevoked) {
            Logger.d(TAG, "Access revoked flag detected in onResume - showing banner and finishing")
            showAccessRevokedBanner()
            return
        }
    }

    /**
     * With the default empty message the string resource text is used. The banner stays visible
     * until the delayed finish fires 5000 ms later on the main looper.
     */
    private fun showAccessRevokedBanner(displayMessage: String = "") {
        // Set the message - use passed message, or fallback to default
        if (displayMessage.isNotEmpty()) {
            txtAccessRevokedMessage.text = displayMessage
        } else {
            txtAccessRevokedMessage.text = getString(R.string.access_revoked_message)
        }
        
        // Show the static banner (no countdown)
        accessRevokedBanner.visibility = View.VISIBLE
        Logger.d(TAG, "Showing access revoked banner with message: ${txtAccessRevokedMessage.text}")
        
        // Auto-close after 5 seconds so user can see the message
        Handler(Looper.getMainLooper()).postDelayed({
            // The isFinishing check skips the call when the screen is already closing, for example
            // after the user pressed back during the 5 second wait.
            if (!isFinishing) {
                finish()
            }
        }, 5000)
    }

    // ========== Inactivity Management ==========

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key event restarts the shared inactivity countdown.
        InactivityManager.resetTimer()
    }

    /**
     * Called by InactivityManager. The revoked branch posts the banner to the UI thread because it
     * writes to views, while the plain timeout branch just finishes.
     */
    override fun onInactivityTimeout() {
        if (InactivityManager.isAccessRevoked) {
            Logger.d(TAG, "Access revoked - showing banner before finishing")
            runOnUiThread { showAccessRevokedBanner() }
            return
        }
        Logger.d(TAG, "Inactivity timeout - finishing activity")
        finish()
    }

    private fun applyTheme() {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_YES gives dark mode and
        // therefore dark status bar icons turned off.
        val currentNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        val isDarkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES

        // Content is laid out inside the system bars rather than drawn under them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = !isDarkMode
        }
        window.statusBarColor = ContextCompat.getColor(this, R.color.ble_locks_background)
    }

    private fun initViews() {
        backButton = findViewById(R.id.backButton)
        btnRefresh = findViewById(R.id.btnRefresh)
        tabCurrentKeyholders = findViewById(R.id.tabCurrentKeyholders)
        tabAddNew = findViewById(R.id.tabAddNew)
        tabIndicator = findViewById(R.id.tabIndicator)
        searchEditText = findViewById(R.id.searchEditText)
        loadingContainer = findViewById(R.id.loadingContainer)
        imgLoadingArc = findViewById(R.id.imgLoadingArc)
        emptyStateText = findViewById(R.id.emptyStateText)
        recyclerKeyholders = findViewById(R.id.recyclerKeyholders)
        accessRevokedBanner = findViewById(R.id.accessRevokedBanner)
        txtAccessRevokedMessage = findViewById(R.id.txtAccessRevokedMessage)

        // Hide "Add New" tab if visitor access is disabled
        if (disableGrantVisitorAccess) {
            // Once the tab is GONE it cannot be tapped, so openAddKeyholder becomes unreachable
            // from the UI.
            tabAddNew.visibility = View.GONE
        }
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }

        btnRefresh.setOnClickListener {
            // Each tap runs the full load again, including the spinner and a fresh parse.
            loadKeyholders()
        }

        // Tab switching - "Current Keyholders" is active by default
        tabCurrentKeyholders.setOnClickListener {
            // Already on this tab
        }

        // Add New tab opens the add keyholder source dialog
        tabAddNew.setOnClickListener {
            openAddKeyholder()
        }
    }

    private fun setupRecyclerView() {
        // The adapter starts empty, and filterKeyholders or the parse paths supply data later
        // through updateData.
        keyholderAdapter = KeyholderAdapter(emptyList(), this)
        recyclerKeyholders.layoutManager = LinearLayoutManager(this)
        recyclerKeyholders.adapter = keyholderAdapter
    }

    private fun setupSearch() {
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit refilters the whole list, and a null Editable counts as an empty
                // query, which shows everything.
                filterKeyholders(s?.toString() ?: "")
            }
        })
    }

    private fun filterKeyholders(query: String) {
        filteredKeyholders = if (query.isEmpty()) {
            allKeyholders
        } else {
            allKeyholders.filter { keyholder ->
                keyholder.name?.contains(query, ignoreCase = true) == true ||
                keyholder.email?.contains(query, ignoreCase = true) == true ||
                keyholder.type?.contains(query, ignoreCase = true) == true
            }
        }
        keyholderAdapter.updateData(filteredKeyholders)
        // Runs after every filter so the empty-state text tracks the visible list.
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // The empty text only appears once loading is hidden, so it does not flash during a fetch.
        // loadKeyholders hides loading in its finally block before calling this again.
        if (filteredKeyholders.isEmpty() && loadingContainer.visibility != View.VISIBLE) {
            emptyStateText.visibility = View.VISIBLE
            recyclerKeyholders.visibility = View.GONE
        } else {
            emptyStateText.visibility = View.GONE
            recyclerKeyholders.visibility = View.VISIBLE
        }
    }

    /**
     * The count comes from allKeyholders, not the filtered list, so with 12 loaded and a search
     * showing 3, the tab still shows 12.
     */
    private fun updateTabCount() {
        // Update the Current Keyholders tab with count
        tabCurrentKeyholders.text = getString(R.string.current_keyholders, allKeyholders.size)
    }

    /**
     * Shows the spinner, fetches on the IO dispatcher, parses or reports an error on the main
     * thread, and always ends by hiding the spinner and recomputing the empty state.
     */
    private fun loadKeyholders() {
        Logger.d(TAG, "Loading keyholders...")
        
        // Show loading state
        showLoading()
        // The empty text is hidden explicitly because updateEmptyState is not called until the
        // load finishes.
        emptyStateText.visibility = View.GONE

        activityScope.launch {
            try {
                // The network call runs off the main thread. The result carries success,
                // keyholdersJson and errorMessage.
                val result = withContext(Dispatchers.IO) {
                    HomeIQSDK.getWebServiceProvider().getKeyholders(this@AccessManagementActivity)
                }

                if (result.success) {
                    Logger.d(TAG, "Keyholders loaded successfully")
                    parseAndDisplayKeyholders(result.keyholdersJson)
                } else {
                    Logger.e(TAG, "Failed to load keyholders: ${result.errorMessage}")
                    // A blank server message falls back to the generic loading-error string.
                    showError(result.errorMessage.ifEmpty { getString(R.string.error_loading_keyholders) })
                }
            } catch (e: Exception) {
                // Any exception from the fetch or the parse dispatch ends up here and shows only
                // the generic message.
                Logger.e(TAG, "Error loading keyholders: ${e.message}")
                showError(getString(R.string.error_loading_keyholders))
            } finally {
                // The finally block runs on the success, failure and exception paths alike, so the
                // spinner never stays on. Hiding it first lets updateEmptyState judge the list
                // correctly.
                hideLoading()
                updateEmptyState()
            }
        }
    }

    private fun showLoading() {
        loadingContainer.visibility = View.VISIBLE
        imgLoadingArc.startAnimation(rotateAnimation)
    }

    private fun hideLoading() {
        imgLoadingArc.clearAnimation()
        loadingContainer.visibility = View.GONE
    }

    /**
     * Expects an object with a "Keyholders" array, which Gson maps into Keyholder items. For
     * example, {"Keyholders":[{..},{..}]} yields 2 items. An empty string, a missing or non-array
     * key, or malformed JSON each leaves the list empty with the tab count at 0.
     */
    private fun parseAndDisplayKeyholders(json: String) {
        try {
            if (json.isEmpty()) {
                allKeyholders = emptyList()
                filteredKeyholders = emptyList()
                keyholderAdapter.updateData(emptyList())
                updateTabCount()
                return
            }

            // Parse JSON - API returns {"Keyholders": [...]}
            val jsonObject = JSONObject(json)
            // optJSONArray returns null when the key is absent or not an array, which sends
            // control to the empty branch instead of throwing.
            val keyholdersArray = jsonObject.optJSONArray("Keyholders")

            if (keyholdersArray != null) {
                val listType = object : TypeToken<List<Keyholder>>() {}.type
                val gson = Gson()
                // The array is serialized back to text so that Gson can map it with the
                // List<Keyholder> type token.
                val keyholders: List<Keyholder> = gson.fromJson(keyholdersArray.toString(), listType)
                
                allKeyholders = keyholders
                filteredKeyholders = keyholders
                Logger.d(TAG, "Parsed ${keyholders.size} keyholders")
                // Reapplying the current search text keeps the user's filter after a refresh. It
                // also pushes the data to the adapter and replaces the unfiltered assignment made
                // just above.
                filterKeyholders(searchEditText.text?.toString() ?: "")
                updateTabCount()
            } else {
                // No Keyholders array found, show an empty list
                allKeyholders = emptyList()
                filteredKeyholders = emptyList()
                // The empty branches update the adapter directly, and the empty-state text is then
                // shown by loadKeyholders' finally block.
                keyholderAdapter.updateData(emptyList())
                updateTabCount()
            }
        } catch (e: Exception) {
            // On a parse failure the list is cleared silently; no dialog is shown from here.
            Logger.e(TAG, "Error parsing keyholders JSON: ${e.message}")
            allKeyholders = emptyList()
            filteredKeyholders = emptyList()
            keyholderAdapter.updateData(emptyList())
            updateTabCount()
        }
    }

    /**
     * Shows a non-cancelable dialog that only an OK tap closes. It is skipped when the activity is
     * finishing, and builder or show failures are logged instead of crashing.
     */
    private fun showError(message: String) {
        if (isFinishing) return
        try {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    try {
                        // The dismiss call is guarded because the dialog's window may already be
                        // detached when the activity is closing.
                        if (!isFinishing) dialog.dismiss()
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing dialog: ${e.message}")
        }
    }

    // ========== Keyholder Click Handler ==========

    override fun onKeyholderClicked(keyholder: Keyholder, position: Int) {
        Logger.d(TAG, "Keyholder clicked: ${keyholder.name}")
        
        // Open keyholder detail activity
        val theme = intent.getStringExtra(EXTRA_THEME)
        // The theme extra is forwarded as received, together with all four visitor settings.
        val detailIntent = KeyholderDetailActivity.newIntent(
            this, 
            keyholder, 
            theme, 
            propertyTimezone,
            disableGrantVisitorAccess,
            limitVisitorAccess,
            limitVisitorHours
        )
        // The screen's result code is handled in onActivityResult under REQUEST_KEYHOLDER_DETAIL.
        startActivityForResult(detailIntent, REQUEST_KEYHOLDER_DETAIL)
    }

    // ========== Add Keyholder Action ==========

    private fun openAddKeyholder() {
        Logger.d(TAG, "Add New tapped - showing source selection dialog")
        showAddKeyholderSourceDialog()
    }

    /**
     * Index 0 is manual entry and index 1 is contacts. A checked index of -1 leaves nothing
     * preselected, and a selection dismisses the dialog at once, before launching.
     */
    private fun showAddKeyholderSourceDialog() {
        if (isFinishing) return

        val options = arrayOf<CharSequence>(
            getString(R.string.add_keyholder_manual_entry),
            getString(R.string.add_keyholder_from_contacts)
        )

        try {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_keyholder_source_title))
                .setSingleChoiceItems(options, -1) { dialog, which ->
                    dialog.dismiss()
                    when (which) {
                        0 -> launchAddKeyholderManual()
                        1 -> launchContactPicker()
                    }
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing source dialog: ${e.message}")
        }
    }

    private fun launchAddKeyholderManual() {
        Logger.d(TAG, "Opening Add Keyholder - manual entry")
        val theme = intent.getStringExtra(EXTRA_THEME)
        // Unlike the detail screen, the add screen receives no disableGrantVisitorAccess value.
        val addIntent = AddKeyholderActivity.newIntent(
            this,
            theme,
            propertyTimezone,
            limitVisitorAccess,
            limitVisitorHours
        )
        startActivityForResult(addIntent, REQUEST_ADD_KEYHOLDER)
    }

    private fun launchAddKeyholderWithContact(name: String, phone: String, email: String) {
        Logger.d(TAG, "Opening Add Keyholder - from contact: name=$name, phone=$phone, email=$email")
        val theme = intent.getStringExtra(EXTRA_THEME)
        val addIntent = AddKeyholderActivity.newIntent(
            this,
            theme,
            propertyTimezone,
            limitVisitorAccess,
            limitVisitorHours
        ).apply {
            // These keys prefill the add screen. Any of the three values may be an empty string
            // when the contact lacks that field.
            putExtra("CONTACT_NAME", name)
            putExtra("CONTACT_PHONE", phone)
            putExtra("CONTACT_EMAIL", email)
        }
        startActivityForResult(addIntent, REQUEST_ADD_KEYHOLDER)
    }

    // ========== Contact Picker ==========

    private val contactPickerLauncher = registerForActivityResult(
        ActivityResultContracts.PickContact()
    ) { contactUri: Uri? ->
        if (contactUri != null) {
            // Only a non-null Uri leads to the contact reads; a cancelled picker changes nothing.
            handleContactSelected(contactUri)
        }
        // If null, user cancelled the picker — do nothing
    }

    /**
     * Both launchers are registered as property initializers, before onCreate. If permission is
     * granted, the picker opens. A denial after this screen's own request, with no rationale to
     * show, is treated as permanent and offers the settings dialog. Any other denial shows an
     * error.
     */
    private val contactsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            contactPickerLauncher.launch(null)
        } else if (hasRequestedContactsPermission
            && !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
        ) {
            // User permanently denied — show settings dialog
            showContactsPermissionSettingsDialog()
        } else {
            // Soft denial — just show error
            showError(getString(R.string.contacts_permission_required))
        }
    }

    /**
     * Set just before the permission request, so the callback only treats a denial as permanent
     * when this screen actually asked; the value lives only in memory.
     */
    private var hasRequestedContactsPermission = false

    /**
     * With READ_CONTACTS already granted the picker opens directly; otherwise the permission
     * request runs first and its callback opens the picker.
     */
    private fun launchContactPicker() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            contactPickerLauncher.launch(null)
        } else {
            hasRequestedContactsPermission = true
            contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    /**
     * Reads the contact in three queries: first the id and display name from the picked Uri, then
     * the phone and email rows filtered by that id. Only the first row of each query is used, and
     * any exception shows the generic contact error.
     */
    private fun handleContactSelected(contactUri: Uri) {
        try {
            // 1. Query contact name and ID
            var contactId = ""
            var contactName = ""
            contentResolver.query(
                contactUri,
                arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                    contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
                }
            }

            // Without an id the phone and email lookups cannot be filtered, so the flow stops
            // here.
            if (contactId.isEmpty()) {
                Logger.e(TAG, "Failed to read contact ID")
                showError(getString(R.string.error_reading_contact))
                return
            }

            // 2. Query phone number
            var phone = ""
            // The id is bound through the ? placeholder rather than concatenated into the
            // selection.
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                arrayOf(contactId), null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first phone row is taken when the contact has several, and a
                    // missing number stays "".
                    phone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""
                }
            }

            // 3. Query email
            var email = ""
            contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS),
                "${ContactsContract.CommonDataKinds.Email.CONTACT_ID} = ?",
                arrayOf(contactId), null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS)) ?: ""
                }
            }

            // 4. Strip phone to digits only, take last 10 digits
            val phoneLast10 = normalizePhoneDigits(phone)

            Logger.d(TAG, "Contact selected: name=$contactName, phone=$phoneLast10, email=$email")
            launchAddKeyholderWithContact(contactName, phoneLast10, email)

        } catch (e: Exception) {
            Logger.e(TAG, "Error reading contact: ${e.message}")
            showError(getString(R.string.error_reading_contact))
        }
    }

    // Keeps digits only and returns at most the last 10 of them
    private fun normalizePhoneDigits(rawPhone: String): String {
        // Non-digits are removed, then at most the last 10 digits are kept. For example, "+1 (555)
        // 123-4567" gives "15551234567" and then "5551234567", "12-34" gives "1234", and "" stays
        // "".
        return rawPhone.replace("[^0-9]".toRegex(), "").takeLast(10)
    }

    /**
     * The positive button opens this app's system details page, built from a package: Uri, where
     * the user can grant the permission by hand.
     */
    private fun showContactsPermissionSettingsDialog() {
        if (isFinishing) return
        try {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.contacts_permission_settings))
                .setPositiveButton(getString(R.string.open_settings)) { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(intent)
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing permission settings dialog: ${e.message}")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result codes 100 and 103 from the detail screen and 101 from the add screen trigger a
        // reload. Every other code, including a plain cancel, leaves the list as it is.
        super.onActivityResult(requestCode, resultCode, data)
        
        when (requestCode) {
            REQUEST_KEYHOLDER_DETAIL -> {
                // Reload keyholders list for result codes 100 and 103
                when (resultCode) {
                    100, 103 -> loadKeyholders()
                }
            }
            REQUEST_ADD_KEYHOLDER -> {
                // Reload keyholders list for result code 101
                if (resultCode == 101) {
                    loadKeyholders()
                }
            }
        }
    }
}
