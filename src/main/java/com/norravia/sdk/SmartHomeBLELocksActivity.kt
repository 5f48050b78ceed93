/*
 * Shows the BLE locks passed in the launching intent and carries out lock, unlock, state-fetch and
 * sync requests through TalleVo, one batch at a time. Each suspend wrapper starts a TalleVo call
 * and waits on a CompletableDeferred that a callback object completes. isAugustOperationInProgress
 * and the paused inactivity timer keep a second batch from starting while one runs. Two bound
 * polling services report back through listener methods: one drives the sync banner and auto-sync,
 * the other the access-revoked shutdown. onCreate reads the extras and loads favorites before
 * building the views, and lock work is possible only after the SDK initialization callback reports
 * success.
 */
package com.norravia.sdk

import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norravia.sdk.august.domain.AugustCallback
import com.norravia.sdk.august.usecase.TalleVo
import com.norravia.sdk.homeiqrc.adapters.BLELockAdapter
import com.norravia.sdk.homeiqrc.classes.BLELockData
import com.norravia.sdk.homeiqrc.classes.BLEPassData
import com.norravia.sdk.homeiqrc.classes.SmartHomeData
import com.norravia.sdk.homeiqrc.constants.BLEDeviceAction
import com.norravia.sdk.homeiqrc.data.BLEFavoritesTable
import com.norravia.sdk.homeiqrc.data.SmartHomeDataTable
import com.norravia.sdk.homeiqrc.services.BLESyncCheckService
import com.norravia.sdk.homeiqrc.services.RCUserAccessCheckService
import com.norravia.sdk.homeiqrc.utils.Common
import com.norravia.sdk.utils.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * The SDK's main screen: lists the BLE locks handed over by [HomeIQSDK.startBLELocksActivity],
 * locks and unlocks them through [TalleVo], syncs them, keeps favorites, shows the access PIN and
 * opens Access Management. It is the primary inactivity listener and binds both polling services.
 */
class SmartHomeBLELocksActivity : AppCompatActivity(),
    BLELockAdapter.BLELockClickListener,
    InactivityManager.InactivityTimeoutListener,
    BLESyncCheckService.BLESyncCheckListener,
    RCUserAccessCheckService.RCUserAccessCheckListener {

    /**
     * Outcome of one lock operation as reported by its callback.
     */
    data class LockOperationResult(val success: Boolean, val message: String)

    companion object {
        private const val TAG = "SmartHomeBLELocksActivity"
        /**
         * Shown in place of the access PIN until the PIN row is tapped, and shown again on the
         * next tap.
         */
        private const val PIN_MASK = "****"
    }

    /**
     * Assigned in initViews, so reading it before onCreate reaches that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lockAdapter: BLELockAdapter

    /**
     * True while a BLE operation runs; only one connection exists per process, so others wait.
     */
    var isAugustOperationInProgress: Boolean = false

    /**
     * Filled from the BLE_LOCKS extra, and the same list object is handed to BLELockAdapter in
     * initViews.
     */
    private var locks: ArrayList<BLELockData> = ArrayList()
    private var blePass: BLEPassData? = null
    private var propertyTimezone: String? = null
    private var disableAutoSync = false
    private var disableGrantVisitorAccess = false
    private var limitVisitorAccess = false
    private var limitVisitorHours = 0
    /**
     * Set only by the initialization callback in initializeLockSdk. While it is false, every lock
     * action starts initialization instead of a BLE operation.
     */
    private var isLockSdkReady = false
    /**
     * Re-armed whenever a poll reports that no sync is required, and cleared when auto-sync
     * starts. Auto-sync therefore runs at most once for each stretch in which a sync is required.
     */
    private var isAutoSyncPending = true
    private var showFavoritesOnly = false
    private var isPinShown = false

    private lateinit var recyclerLocks: RecyclerView
    private lateinit var emptyStateText: TextView
    private lateinit var tabAll: TextView
    private lateinit var tabFavorites: TextView
    private lateinit var syncRequiredBanner: LinearLayout
    private lateinit var txtSyncBannerMessage: TextView
    private lateinit var accessRevokedBanner: LinearLayout
    private lateinit var txtAccessRevokedMessage: TextView
    private lateinit var rowShowPin: LinearLayout
    private lateinit var txtPinValue: TextView

    /**
     * Child coroutines run on the main thread. SupervisorJob keeps one failing child from
     * cancelling the others, and onDestroy cancels them all.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Kept open for the activity's lifetime and closed in onDestroy. If opening fails it stays
     * null, and favorite toggles then change only the adapter.
     */
    private var favoritesTable: BLEFavoritesTable? = null
    private var syncCheckService: BLESyncCheckService? = null
    private var accessCheckService: RCUserAccessCheckService? = null

    /**
     * The listener is set before polling starts, so the first result has somewhere to go. If the
     * binder is not a LocalBinder, the reference stays null and no polling starts.
     */
    private val syncServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            syncCheckService = (binder as? BLESyncCheckService.LocalBinder)?.service?.also {
                it.setListener(this@SmartHomeBLELocksActivity)
                it.startPolling()
            }
        }

        // Clearing the reference makes later stopPolling and checkNow calls no-ops.
        override fun onServiceDisconnected(name: ComponentName?) {
            syncCheckService = null
        }
    }

    /**
     * Same pattern as the sync connection, but for the user-access service, whose results arrive
     * in onUserAccessCheckResult.
     */
    private val accessServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            accessCheckService = (binder as? RCUserAccessCheckService.LocalBinder)?.service?.also {
                it.setListener(this@SmartHomeBLELocksActivity)
                it.startPolling()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            accessCheckService = null
        }
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing THEME extra means dark, and any value other than "dark" (case ignored) gives
        // the light theme. The theme has to be set before super.onCreate and setContentView so the
        // layout inflates with it.
        val theme = intent.getStringExtra("THEME") ?: "dark"
        setTheme(
            if (theme.equals("dark", ignoreCase = true)) R.style.Theme_HomeIQSDK_BLELocks_Dark
            else R.style.Theme_HomeIQSDK_BLELocks
        )
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.ble_locks_background)
        setContentView(R.layout.activity_smart_home_ble_locks)

        // The safe cast only checks for ArrayList at runtime, because the element type is erased.
        // A missing or differently typed extra gives an empty list.
        locks = (intent.getSerializableExtra("BLE_LOCKS") as? ArrayList<BLELockData>) ?: ArrayList()
        blePass = intent.getSerializableExtra("BLE_PASS") as? BLEPassData
        propertyTimezone = intent.getStringExtra("PROPERTY_TIMEZONE")
        disableAutoSync = intent.getBooleanExtra("DISABLE_AUTO_SYNC", false)
        disableGrantVisitorAccess = intent.getBooleanExtra("DISABLE_GRANT_VISITOR_ACCESS", false)
        limitVisitorAccess = intent.getBooleanExtra("LIMIT_VISITOR_ACCESS", false)
        limitVisitorHours = intent.getIntExtra("LIMIT_VISITOR_HOURS", 0)

        // Favorites load first so each lock's isFavorite is already set when initViews builds the
        // adapter and applies the initial tab.
        loadFavorites()
        initViews()

        // A missing INACTIVITY_TIMEOUT_SECONDS extra passes 0 to InactivityManager.
        InactivityManager.setTimeoutSeconds(intent.getIntExtra("INACTIVITY_TIMEOUT_SECONDS", 0))
        // Makes this activity the receiver of onInactivityTimeout.
        InactivityManager.setPrimaryListener(this)
        InactivityManager.startTimer()

        // BIND_AUTO_CREATE starts each service if it is not running. Polling begins only once the
        // connection callbacks fire.
        bindService(Intent(this, BLESyncCheckService::class.java), syncServiceConnection, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, RCUserAccessCheckService::class.java), accessServiceConnection, Context.BIND_AUTO_CREATE)

        // All three start asynchronously or may return early. initializeLockSdk shows an
        // information dialog and stops when the pass, Bluetooth or the credentials are unusable.
        fetchBatteryData()
        registerDevice()
        initializeLockSdk()
    }

    override fun onResume() {
        super.onResume()
        // The revoked flag lives in InactivityManager, so it can be set while another screen is in
        // front. Checking it on each resume closes this screen once the user comes back.
        if (InactivityManager.isAccessRevoked) {
            Logger.d(TAG, "Access revoked flag detected in onResume - closing")
            closeConnectionsAndFinish()
        }
    }

    override fun onDestroy() {
        // Polling stops before unbinding. unbindService throws IllegalArgumentException for a
        // connection that is not bound, and that exception is logged and skipped for each
        // connection.
        super.onDestroy()
        syncCheckService?.stopPolling()
        accessCheckService?.stopPolling()
        listOf(syncServiceConnection, accessServiceConnection).forEach { connection ->
            try {
                unbindService(connection)
            } catch (e: IllegalArgumentException) {
                Logger.e(TAG, "Error unbinding service: ${e.message}")
            }
        }
        InactivityManager.stopTimer()
        favoritesTable?.close()
        activityScope.cancel()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Any touch or key event restarts the inactivity countdown.
        InactivityManager.resetTimer()
    }

    private fun initViews() {
        recyclerLocks = findViewById(R.id.recyclerLocks)
        emptyStateText = findViewById(R.id.emptyStateText)
        tabAll = findViewById(R.id.tabAll)
        tabFavorites = findViewById(R.id.tabFavorites)
        syncRequiredBanner = findViewById(R.id.syncRequiredBanner)
        txtSyncBannerMessage = findViewById(R.id.txtSyncBannerMessage)
        accessRevokedBanner = findViewById(R.id.accessRevokedBanner)
        txtAccessRevokedMessage = findViewById(R.id.txtAccessRevokedMessage)
        rowShowPin = findViewById(R.id.rowShowPin)
        txtPinValue = findViewById(R.id.txtPinValue)

        lockAdapter = BLELockAdapter(locks, this)
        recyclerLocks.layoutManager = LinearLayoutManager(this)
        recyclerLocks.adapter = lockAdapter

        findViewById<LinearLayout>(R.id.backButton).setOnClickListener { closeConnectionsAndFinish() }
        // Routes back presses through closeConnectionsAndFinish, so BLE connections are closed
        // before the activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = closeConnectionsAndFinish()
        })
        findViewById<ImageButton>(R.id.btnRefresh).setOnClickListener { refreshAllLockStates() }
        tabAll.setOnClickListener { selectTab(false) }
        tabFavorites.setOnClickListener { selectTab(true) }
        syncRequiredBanner.setOnClickListener { syncAllLocks() }
        findViewById<LinearLayout>(R.id.rowAccessManagement).setOnClickListener { openAccessManagement() }

        // The PIN comes from the first lock whose accessPin is non-empty. For pins "", "1234",
        // "5678" it is "1234". With none, the PIN row is hidden.
        val pin = locks.firstOrNull { it.accessPin.isNotEmpty() }?.accessPin
        if (pin == null) {
            rowShowPin.visibility = View.GONE
        } else {
            txtPinValue.text = PIN_MASK
            rowShowPin.setOnClickListener { togglePin(pin) }
        }
        // Opens on the All tab, which also sets the empty-state view for the starting list.
        selectTab(false)
    }

    // ========== Tabs, favorites, PIN ==========

    private fun selectTab(favoritesOnly: Boolean) {
        showFavoritesOnly = favoritesOnly
        styleTab(tabAll, !favoritesOnly)
        styleTab(tabFavorites, favoritesOnly)
        // The empty-state check runs after the adapter's filter changes, because itemCount is read
        // from the adapter.
        lockAdapter.setShowFavoritesOnly(favoritesOnly)
        updateEmptyState()
    }

    private fun styleTab(tab: TextView, selected: Boolean) {
        tab.setBackgroundResource(if (selected) R.drawable.bg_tab_selected else R.drawable.bg_tab_unselected)
        tab.setTextColor(
            ContextCompat.getColor(
                this,
                if (selected) R.color.ble_locks_tab_selected_text else R.color.ble_locks_text_secondary
            )
        )
    }

    private fun updateEmptyState() {
        // When the adapter has no items, the text depends on the tab: no_favorites on the
        // Favorites tab, no_locks_found otherwise.
        if (lockAdapter.itemCount == 0) {
            emptyStateText.text = getString(if (showFavoritesOnly) R.string.no_favorites else R.string.no_locks_found)
            emptyStateText.visibility = View.VISIBLE
            recyclerLocks.visibility = View.GONE
        } else {
            emptyStateText.visibility = View.GONE
            recyclerLocks.visibility = View.VISIBLE
        }
    }

    /**
     * May be null. It is passed as is to every favorites table read and write.
     */
    private fun favoritesOwnerId(): String? = HomeIQSDK.getConfig().pmuserexresxrefid

    private fun loadFavorites() {
        try {
            // The database name comes from the configured web service URL through
            // Common.getDynamicDatabaseName.
            val table = BLEFavoritesTable(this, Common.getDynamicDatabaseName(HomeIQSDK.getConfig().webServiceUrl, null))
            table.open()
            favoritesTable = table
            val favoriteIds = table.getAllFavoriteIds(favoritesOwnerId())
            // A lock is marked favorite when its deviceId appears among the stored ids for this
            // owner, and unmarked otherwise.
            locks.forEach { it.isFavorite = favoriteIds.contains(it.deviceId) }
        } catch (e: Exception) {
            // Any failure is only logged, and the locks keep the isFavorite values they arrived
            // with.
            Logger.e(TAG, "Error loading favorites: ${e.message}")
        }
    }

    override fun onFavoriteClicked(lock: BLELockData, position: Int) {
        // The table write follows lock.isFavorite as it stands after toggleFavorite, so the stored
        // value matches the new state shown.
        lockAdapter.toggleFavorite(lock.deviceId)
        favoritesTable?.let { table ->
            if (lock.isFavorite) table.addFavorite(lock.deviceId, favoritesOwnerId())
            else table.removeFavorite(lock.deviceId, favoritesOwnerId())
        }
        updateEmptyState()
    }

    private fun togglePin(pin: String) {
        // Each reveal puts the PIN on the clipboard and shows a toast. Masking again changes only
        // the text.
        isPinShown = !isPinShown
        if (isPinShown) {
            txtPinValue.text = pin
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.show_pin), pin))
            Toast.makeText(this, getString(R.string.pin_copied), Toast.LENGTH_SHORT).show()
        } else {
            txtPinValue.text = PIN_MASK
        }
    }

    private fun openAccessManagement() {
        startActivity(Intent(this, AccessManagementActivity::class.java).apply {
            // Passes the raw THEME extra, which may be null, not the "dark" default applied in
            // onCreate.
            putExtra(AccessManagementActivity.EXTRA_THEME, intent.getStringExtra("THEME"))
            putExtra(AccessManagementActivity.EXTRA_PROPERTY_TIMEZONE, propertyTimezone)
            putExtra(AccessManagementActivity.EXTRA_DISABLE_GRANT_VISITOR_ACCESS, disableGrantVisitorAccess)
            putExtra(AccessManagementActivity.EXTRA_LIMIT_VISITOR_ACCESS, limitVisitorAccess)
            putExtra(AccessManagementActivity.EXTRA_LIMIT_VISITOR_HOURS, limitVisitorHours)
        })
    }

    // ========== Lock SDK and battery ==========

    private fun fetchBatteryData() {
        activityScope.launch {
            try {
                // Device data is fetched on the IO dispatcher, and the result is handled back on
                // the main thread. Battery levels are keyed by upper-cased hubLessLockId, so
                // "ab12" becomes "AB12".
                val result = withContext(Dispatchers.IO) { SmartHomeBLELocksActivityFetchDeviceData(this@SmartHomeBLELocksActivity).run() }
                if (result.success) {
                    lockAdapter.updateAllBatteryData(result.lockData.associate { it.hubLessLockId.uppercase() to it.batteryPercentage })
                } else {
                    Logger.e(TAG, "Failed to fetch device data: ${result.errorMessage}")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Error fetching device data: ${e.message}")
            }
        }
    }

    /**
     * Registers this device's key with the push token once per unit (again when the token
     * changes); the key, the token and the time of registering are kept in SmartHomeDataTable.
     */
    private fun registerDevice() {
        val config = HomeIQSDK.getConfig()
        // A null notification token is treated as an empty string, both for registering and for
        // comparing with the stored token.
        val token = config.notificationToken ?: ""
        // Database and network work run on the IO dispatcher. The table is closed in finally,
        // including on the early return.
        activityScope.launch(Dispatchers.IO) {
            val table = SmartHomeDataTable(this@SmartHomeBLELocksActivity, Common.getDynamicDatabaseName(config.webServiceUrl, null))
            try {
                table.open()
                val data = table.getSmartHomeDataByPmuserexresxrefid(config.pmuserexresxrefid) ?: SmartHomeData()
                // Registration is skipped when a timestamp exists and the stored token equals the
                // current one. A changed token, or no earlier success, registers again.
                if (data.lastRegisterTimestamp > 0 && data.apnToken == token) return@launch
                // The device key is created once and then reused for every later registration of
                // this owner.
                if (data.deviceKey.isEmpty()) data.deviceKey = UUID.randomUUID().toString()
                val result = HomeIQSDK.getWebServiceProvider().registerUser(this@SmartHomeBLELocksActivity, data.deviceKey, token)
                // The token and timestamp are stored only on success, so a failed attempt is
                // retried the next time the activity is created.
                if (result.success) {
                    data.apnToken = token
                    data.lastRegisterTimestamp = System.currentTimeMillis()
                    table.insertOrUpdateSmartHomeData(data, config.pmuserexresxrefid)
                } else {
                    Logger.e(TAG, "Failed to register device: ${result.message}")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Error registering device: ${e.message}")
            } finally {
                table.close()
            }
        }
    }

    /**
     * False when there is no BluetoothManager or adapter, when Bluetooth is off, or when reading
     * the state throws SecurityException.
     */
    private fun isBluetoothEnabled(): Boolean = try {
        (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled == true
    } catch (e: SecurityException) {
        false
    }

    private fun showPassInfo(messageRes: Int) {
        showInformationDialog(getString(R.string.pass_info_title), getString(messageRes))
    }

    /**
     * The pass's hublessLock carries the lock cloud credentials as JSON:
     * {"ApiRoot", "ApiKey", "PubKey" (optional), "AccessToken"}.
     */
    private fun initializeLockSdk() {
        // Checks run in a fixed order: pass present with credentials, Bluetooth on, then readable
        // JSON. The first failure shows its dialog and stops.
        val pass = blePass
        if (pass == null || !pass.hasAugustCredentials()) {
            showPassInfo(R.string.pass_info_ble_pass_not_available)
            return
        }
        if (!isBluetoothEnabled()) {
            showPassInfo(R.string.pass_info_ble_not_enabled)
            return
        }
        val credentials = try {
            JSONObject(pass.hublessLock)
        } catch (e: Exception) {
            Logger.e(TAG, "Unreadable BLE pass: ${e.message}")
            showPassInfo(R.string.pass_info_ble_pass_not_available)
            return
        }
        // optString returns "" for absent keys, and an empty PubKey is passed as null. The boolean
        // argument is true for the dev, QA and UAT builds.
        TalleVo.initializeSdk(
            credentials.optString("ApiRoot"),
            credentials.optString("ApiKey"),
            credentials.optString("PubKey").ifEmpty { null },
            credentials.optString("AccessToken"),
            this,
            Common.IS_DEV || Common.IS_QA || Common.IS_UAT,
            object : AugustCallback {
                override fun onOperationUpdate(message: String) {
                    Logger.d(TAG, "Lock SDK: $message")
                }

                override fun onOperationComplete(success: Boolean, data: String?, message: String) {
                    Logger.d(TAG, "Lock SDK initialization - success: $success, message: $message, detail: $data")
                    runOnUiThread {
                        // Only the change from not ready to ready triggers the first state fetch.
                        // A repeated success does not fetch again, and a failure clears readiness
                        // and shows the SDK's message.
                        val wasReady = isLockSdkReady
                        isLockSdkReady = success
                        if (success && !wasReady) {
                            // If another batch is already running, runLockOperation drops this
                            // initial fetch.
                            runLockOperation {
                                val errors = fetchAllLockStates()
                                if (errors.isNotEmpty()) SmartHomeBLELocksActivityFetchAllLockStates(this@SmartHomeBLELocksActivity, errors).run()
                            }
                        } else if (!success) {
                            showInformationDialog(getString(R.string.error_lock_operation), message)
                        }
                    }
                }
            }
        )
    }

    /**
     * Runs one batch of BLE work when no other runs; the inactivity timer is paused meanwhile.
     */
    private fun runLockOperation(block: suspend () -> Unit) {
        // A call made while a batch runs is dropped, not queued. The flag is set on the main
        // thread before launching, so a second tap in the same frame is also rejected.
        if (isAugustOperationInProgress) return
        isAugustOperationInProgress = true
        InactivityManager.pauseTimer()
        activityScope.launch {
            try {
                block()
            } finally {
                isAugustOperationInProgress = false
                InactivityManager.resumeTimer()
            }
        }
    }

    // ========== Lock operations ==========

    override fun onLockClicked(lock: BLELockData, position: Int) {
        if (isAugustOperationInProgress) return
        // Without a ready SDK, the tap only starts initialization, and the user has to tap again
        // once it succeeds.
        if (!isLockSdkReady) {
            initializeLockSdk()
            return
        }
        // The flag and the paused timer are set here directly. Clearing them happens outside this
        // method, not in a finally block as in runLockOperation.
        isAugustOperationInProgress = true
        InactivityManager.pauseTimer()
        activityScope.launch { performLockToggleFlow(lock) }
    }

    suspend fun fetchLockState(lock: BLELockData): LockOperationResult {
        SmartHomeBLELocksActivityFetchLockStateUi(lock, this).run()
        // The callback completes this deferred. The coroutine waits without blocking the main
        // thread until then, or until the scope is cancelled.
        val deferred = CompletableDeferred<LockOperationResult>()
        TalleVo.fetchLockState(lock.hubLessLockId, SmartHomeBLELocksActivityFetchLockStateCallback(lock, this, deferred))
        return deferred.await()
    }

    suspend fun performToggle(lock: BLELockData): LockOperationResult {
        // The direction is captured before the UI helper runs. A lock shown as locked is unlocked,
        // and any other lock is locked.
        val isUnlocking = lock.isLocked
        SmartHomeBLELocksActivityPerformToggleUi(lock, this).run()
        val deferred = CompletableDeferred<LockOperationResult>()
        val callback = SmartHomeBLELocksActivityPerformToggleCallback(isUnlocking, lock, this, deferred)
        if (isUnlocking) TalleVo.unlockLock(lock.hubLessLockId, callback) else TalleVo.lockLock(lock.hubLessLockId, callback)
        val result = deferred.await()
        if (result.success) {
            // A toast appears only on success. A failed result is just returned to the caller.
            Toast.makeText(this, getString(if (isUnlocking) R.string.success_unlock else R.string.success_lock), Toast.LENGTH_SHORT).show()
        }
        return result
    }

    private suspend fun syncLock(lock: BLELockData): LockOperationResult {
        markLockSyncing(lock)
        val deferred = CompletableDeferred<LockOperationResult>()
        // The property timezone is passed to the sync call and may be null when the extra was
        // missing.
        TalleVo.syncLock(lock.hubLessLockId, propertyTimezone, SyncLockCallback(lock, this, deferred))
        return deferred.await()
    }

    /**
     * mapNotNull is inline, so each suspend call finishes before the next lock starts, giving one
     * BLE operation at a time. Three locks with the second failing on an empty message give one
     * pair: the second lock's name with the error_fetch_state text.
     */
    private suspend fun fetchAllLockStates(): List<Pair<String, String>> =
        locks.mapNotNull { lock ->
            val result = fetchLockState(lock)
            if (result.success) null else lock.deviceName to result.message.ifEmpty { getString(R.string.error_fetch_state) }
        }

    private suspend fun syncLocks(toSync: List<BLELockData>): List<Pair<String, String>> {
        val errors = toSync.mapNotNull { lock ->
            val result = syncLock(lock)
            if (result.success) null else lock.deviceName to result.message.ifEmpty { getString(R.string.error_sync_lock) }
        }
        // Only a fully successful pass hides the banner and asks the service to check again. An
        // empty list counts as success, while battery data is refetched either way.
        if (errors.isEmpty()) {
            syncRequiredBanner.visibility = View.GONE
            syncCheckService?.checkNow()
        }
        fetchBatteryData()
        return errors
    }

    private fun refreshAllLockStates() {
        if (!isLockSdkReady) {
            initializeLockSdk()
            return
        }
        // Battery data is fetched even when runLockOperation then drops the state refresh because
        // another batch is running.
        fetchBatteryData()
        runLockOperation {
            val errors = fetchAllLockStates()
            if (errors.isNotEmpty()) showRefreshErrorDialog(errors)
        }
    }

    private fun syncAllLocks() {
        if (!isLockSdkReady) {
            initializeLockSdk()
            return
        }
        runLockOperation {
            // Every lock is synced, including those flagged isNotFound, unlike auto-sync.
            val errors = syncLocks(locks)
            if (errors.isNotEmpty()) showSyncErrorDialog(errors)
        }
    }

    private fun autoSyncLocks() {
        runLockOperation {
            val fetchErrors = fetchAllLockStates()
            // Locks already flagged isNotFound when the fetch pass ends are left out of the sync.
            // Fetch errors come first in the combined list, then sync errors.
            val syncErrors = syncLocks(locks.filter { !it.isNotFound })
            val allErrors = fetchErrors + syncErrors
            if (allErrors.isNotEmpty()) SmartHomeBLELocksActivityPerformAutoSyncWithFetchFirst(this, allErrors).run()
        }
    }

    // ========== Dialogs ==========

    fun showLockOperationErrorDialog(operationName: String, errors: List<Pair<String, String?>>) {
        // The title comes from the operation name: "Fetch" or "Refresh" use the fetch text, "Sync"
        // or "Auto-sync" the sync text, and any other name the generic lock-operation text.
        val title = getString(
            when (operationName) {
                "Fetch", "Refresh" -> R.string.error_fetch_state
                "Sync", "Auto-sync" -> R.string.error_sync_lock
                else -> R.string.error_lock_operation
            }
        )
        // One line per lock, and a null error falls back to the generic text. ("Front Door", null)
        // gives "Front Door: " followed by the error_lock_operation string.
        val message = errors.joinToString("\n") { (name, error) ->
            "$name: ${error ?: getString(R.string.error_lock_operation)}"
        }
        runOnUiThread {
            // No dialog is shown once the activity is finishing, and a failure to show one is only
            // logged.
            if (isFinishing) return@runOnUiThread
            try {
                AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                    .show()
            } catch (e: Exception) {
                Logger.e(TAG, "Error showing $operationName error dialog: ${e.message}")
            }
        }
    }

    fun showInformationDialog(title: String, message: String) {
        // Posting to the UI thread lets lock SDK callbacks on other threads call this method.
        runOnUiThread {
            Common.createWarningDialog(this, title, message, getString(R.string.ok), null, null, null)
        }
    }

    // ========== BLE event logging ==========

    fun buildStatusMessageJson(deviceId: String, actionName: String, status: String, message: String): String =
        JSONObject()
            .put("DeviceId", deviceId)
            .put("Action", actionName)
            .put("Status", status)
            .put("Message", message)
            .toString()

    private fun logEvent(lock: BLELockData, action: BLEDeviceAction, success: Boolean, message: String) {
        // The four public log methods differ only in the BLEDeviceAction passed here.
        SmartHomeBLELocksActivityLogBLEEvent(success, this, lock.deviceId, action, message).run()
    }

    fun logLockEvent(lock: BLELockData, success: Boolean, message: String) =
        logEvent(lock, BLEDeviceAction.LOCK, success, message)

    fun logUnlockEvent(lock: BLELockData, success: Boolean, message: String) =
        logEvent(lock, BLEDeviceAction.UNLOCK, success, message)

    fun logSyncEvent(lock: BLELockData, success: Boolean, message: String) =
        logEvent(lock, BLEDeviceAction.SYNC, success, message)

    fun logLockStateEvent(lock: BLELockData, success: Boolean, message: String) =
        logEvent(lock, BLEDeviceAction.LOCK_STATE, success, message)

    // ========== Polling services and inactivity ==========

    override fun onSyncCheckResult(isSyncRequired: Boolean, displayMessage: String) {
        // A "not required" result hides the banner and re-arms auto-sync for the next time a sync
        // is required.
        if (!isSyncRequired) {
            syncRequiredBanner.visibility = View.GONE
            isAutoSyncPending = true
            return
        }
        // An empty message from the service falls back to the ble_sync_required_message text.
        txtSyncBannerMessage.text = displayMessage.ifEmpty { getString(R.string.ble_sync_required_message) }
        syncRequiredBanner.visibility = View.VISIBLE
        // If auto-sync is disabled, the banner only waits for a tap. If the SDK is not ready or a
        // batch is running, the pending flag stays set and the next poll tries again.
        if (!disableAutoSync && isAutoSyncPending && isLockSdkReady && !isAugustOperationInProgress) {
            isAutoSyncPending = false
            autoSyncLocks()
        }
    }

    override fun onSyncCheckError(errorMessage: String) {
        Logger.e(TAG, "BLE sync check failed: $errorMessage")
    }

    override fun onUserAccessCheckResult(isUserActive: Boolean, displayMessage: String) {
        // Active users, or a screen already finishing, need nothing. Polling stops first so the
        // denial is handled once.
        if (isUserActive || isFinishing) return
        accessCheckService?.stopPolling()
        // The flag is set before the dialog, so onResume and closeConnectionsAndFinish see it even
        // if the dialog never completes.
        InactivityManager.setAccessRevokedFlag()
        val message = displayMessage.ifEmpty { getString(R.string.access_denied_message) }
        txtAccessRevokedMessage.text = message
        accessRevokedBanner.visibility = View.VISIBLE
        // The dialog cannot be cancelled, so OK is the only way out. If the dialog cannot be
        // shown, shutdown is triggered at once.
        try {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.access_denied_title))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok)) { _, _ -> InactivityManager.triggerAccessRevokedShutdown() }
                .show()
        } catch (e: Exception) {
            Logger.e(TAG, "Error showing access denied dialog: ${e.message}")
            InactivityManager.triggerAccessRevokedShutdown()
        }
    }

    override fun onUserAccessCheckError(errorMessage: String) {
        Logger.e(TAG, "User access check failed: $errorMessage")
    }

    override fun onInactivityTimeout() {
        Logger.d(TAG, "Inactivity timeout or access revoked - closing")
        // This uses the same path as the back button: close the lock connections, then finish.
        closeConnectionsAndFinish()
    }

    private fun closeConnectionsAndFinish() {
        // When access was revoked, the result code is set before finishing so the launching screen
        // receives RESULT_ACCESS_REVOKED.
        if (InactivityManager.isAccessRevoked) setResult(InactivityManager.RESULT_ACCESS_REVOKED)
        activityScope.launch {
            // Failure to close connections is only logged, and the finishing helper runs either
            // way.
            try {
                withContext(Dispatchers.IO) { TalleVo.closeAllConnections() }
            } catch (e: Exception) {
                Logger.e(TAG, "Error closing lock connections: ${e.message}")
            }
            SmartHomeBLELocksActivityCloseConnectionsAndFinish(this@SmartHomeBLELocksActivity).run()
        }
    }
}
