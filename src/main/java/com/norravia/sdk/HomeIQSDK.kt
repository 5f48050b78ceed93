package com.norravia.sdk

import android.content.Context
import android.content.Intent
import com.norravia.sdk.homeiqrc.classes.BLELockData
import com.norravia.sdk.homeiqrc.classes.BLEPassData
import com.norravia.sdk.homeiqrc.utils.Common
import com.norravia.sdk.utils.Logger
import java.io.Serializable

/**
 * NorraVia Smart Home SDK - Main entry point.
 *
 * Initialize via [initialize], then use [startBLELocksActivity] to launch the lock screen.
 *
 * Usage (Java):
 * ```java
 * HomeIQSDK.startBLELocksActivity(context, blelocks, blepass, timezone);
 * ```
 *
 * Usage (Kotlin):
 * ```kotlin
 * HomeIQSDK.startBLELocksActivity(context, blelocks, blepass, timezone)
 * ```
 */
object HomeIQSDK {
    private const val TAG = "HomeIQSDK"

    private var configValue: HomeIQSDKConfig? = null
    private var providerValue: NorraViaWebServiceProvider? = null

    /**
     * Get the current SDK configuration.
     * @throws IllegalStateException if not initialized
     */
    @JvmStatic
    fun getConfig(): HomeIQSDKConfig {
        return configValue ?: throw IllegalStateException(
            "HomeIQSDK not initialized. Call initialize() first."
        )
    }

    /**
     * Get the web service provider.
     * @throws IllegalStateException if not initialized
     */
    @JvmStatic
    fun getWebServiceProvider(): NorraViaWebServiceProvider {
        return providerValue ?: throw IllegalStateException(
            "HomeIQSDK not initialized. Call initialize() first."
        )
    }

    /**
     * Initialize the SDK.
     *
     * Resolves the web service provider from the config's [HostApp] via
     * [NorraViaWebServiceProviderFactory], then initializes the SDK.
     *
     * @param config SDK configuration
     */
    @JvmStatic
    fun initialize(config: HomeIQSDKConfig) {
        // Throws IllegalArgumentException when no factory is registered for config.hostApp.
        // Nothing is stored then, so any earlier configuration stays in effect.
        val provider = NorraViaWebServiceProviderFactory.create(config.hostApp)
        initializeWithWSProvider(config, provider)
    }

    /**
     * Initialize the SDK with a specific provider.
     *
     * @param config SDK configuration
     * @param provider The web service provider to use
     */
    @Deprecated(
        message = "Use initialize(config) with auto-resolution for production code",
        replaceWith = ReplaceWith("initialize(config)")
    )
    /**
     * Uses the given provider as is. The registry is not consulted, so config.hostApp is not
     * checked against it.
     */
    @JvmStatic
    fun initialize(config: HomeIQSDKConfig, provider: NorraViaWebServiceProvider) {
        initializeWithWSProvider(config, provider)
    }

    private fun initializeWithWSProvider(config: HomeIQSDKConfig, provider: NorraViaWebServiceProvider) {
        // Both fields are stored before onInitialize runs, so getConfig() and
        // getWebServiceProvider() already succeed inside it. If onInitialize throws,
        // isInitialized() still returns true.
        this.configValue = config
        this.providerValue = provider

        // Update environment flags based on config
        Common.setEnvironmentFlags(config.environment)
        provider.onInitialize(config)

        Logger.d(TAG, "HomeIQSDK initialized with environment: ${config.environment}, hostApp: ${config.hostApp}")
    }

    /**
     * Check if SDK is initialized.
     */
    @JvmStatic
    fun isInitialized(): Boolean = configValue != null && providerValue != null

    /**
     * Start the BLE locks activity.
     *
     * @param context Calling activity context
     * @param bleLocks List of BLELockData objects
     * @param blePass Optional BLEPassData
     * @param propertyTimezone Property timezone (e.g., "America/Los_Angeles")
     * @param disableAutoSync If true, disables automatic BLE lock sync
     * @param disableGrantVisitorAccess If true, disables granting visitor access from the SDK
     * @param limitVisitorAccess If true, visitor access is limited
     * @param limitVisitorHours Hours for visitor access limit
     * @param inactivityTimeoutSeconds Inactivity timeout in seconds (0 = use default 120s)
     */
    @JvmStatic
    @JvmOverloads
    fun startBLELocksActivity(
        context: Context,
        bleLocks: ArrayList<BLELockData>,
        blePass: BLEPassData?,
        propertyTimezone: String?,
        disableAutoSync: Boolean = false,
        disableGrantVisitorAccess: Boolean = false,
        limitVisitorAccess: Boolean = false,
        limitVisitorHours: Int = 0,
        inactivityTimeoutSeconds: Int = 0
    ) {
        if (!isInitialized()) {
            throw IllegalStateException("HomeIQSDK not initialized. Call initialize() first.")
        }
        // Cannot fail, because isInitialized() above already required configValue to be non-null.
        val config = configValue!!

        val intent = Intent(context, SmartHomeBLELocksActivity::class.java).apply {
            // The casts pick the Serializable overload of putExtra. The blePass cast throws
            // ClassCastException if the object isn't Serializable, while null travels as a null
            // extra.
            putExtra("BLE_LOCKS", bleLocks as Serializable)
            putExtra("BLE_PASS", blePass as Serializable?)
            putExtra("THEME", config.theme)
            putExtra("ENVIRONMENT", config.environment)
            putExtra("PROPERTY_TIMEZONE", propertyTimezone)
            putExtra("DISABLE_AUTO_SYNC", disableAutoSync)
            putExtra("DISABLE_GRANT_VISITOR_ACCESS", disableGrantVisitorAccess)
            putExtra("LIMIT_VISITOR_ACCESS", limitVisitorAccess)
            putExtra("LIMIT_VISITOR_HOURS", limitVisitorHours)
            // Passed unchanged, including 0 or negatives. InactivityManager.setTimeoutSeconds maps
            // any value <= 0 to its 120-second default.
            putExtra("INACTIVITY_TIMEOUT_SECONDS", inactivityTimeoutSeconds)
        }

        // No FLAG_ACTIVITY_NEW_TASK is set, so context should be an Activity. Android refuses this
        // start from a non-activity context without that flag.
        context.startActivity(intent)

        Logger.d(TAG, "Launching SmartHomeBLELocksActivity with ${bleLocks.size} locks")
    }
}
