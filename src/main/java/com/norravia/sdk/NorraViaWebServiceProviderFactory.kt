package com.norravia.sdk

import com.norravia.sdk.homeiqrc.webservices.HomeIQRCWebServiceProvider

/**
 * Factory for creating [NorraViaWebServiceProvider] instances based on [HostApp].
 *
 * Uses a registry pattern so new host apps can be added without modifying
 * [HomeIQSDK.initialize].
 *
 * ## Adding a new host app
 *
 * 1. Add a new value to [HostApp]
 * 2. Implement [NorraViaWebServiceProvider] for your host app
 * 3. Register it (before [HomeIQSDK.initialize] is called):
 *    ```kotlin
 *    NorraViaWebServiceProviderFactory.register(HostApp.QUICK_PASS) {
 *        MyWebServiceProvider()
 *    }
 *    ```
 */
object NorraViaWebServiceProviderFactory {

    private val registry = mutableMapOf<HostApp, () -> NorraViaWebServiceProvider>()

    /**
     * Runs on first access of the object, so RENTCAFE_RESIDENT is registered before any register()
     * or create() call. Registering it again replaces this default.
     */
    init {
        register(HostApp.RENTCAFE_RESIDENT) { HomeIQRCWebServiceProvider() }
    }

    /**
     * Register a provider factory for a [HostApp] value.
     *
     * @param hostApp The host app to register the provider for
     * @param factory A factory lambda that creates the provider instance
     */
    @JvmStatic
    fun register(hostApp: HostApp, factory: () -> NorraViaWebServiceProvider) {
        // A later registration for the same HostApp overwrites the earlier one.
        registry[hostApp] = factory
    }

    /**
     * Create a [NorraViaWebServiceProvider] for the given [HostApp].
     *
     * @param hostApp The host app requesting a provider
     * @throws IllegalArgumentException if no provider is registered for the given [HostApp]
     */
    @JvmStatic
    fun create(hostApp: HostApp): NorraViaWebServiceProvider {
        // Each call builds a new provider instance. QUICK_PASS has no default entry, so it throws
        // here until it is registered.
        return registry[hostApp]?.invoke()
            ?: throw IllegalArgumentException(
                "No NorraViaWebServiceProvider registered for: $hostApp. " +
                "Register via NorraViaWebServiceProviderFactory.register() before calling initialize()."
            )
    }
}
