package com.norravia.sdk

/**
 * Supported host apps that the SDK integrates with.
 *
 * Providers for these values are registered in [NorraViaWebServiceProviderFactory].
 */
enum class HostApp {
    /**
     * RentCafe Resident app.
     */
    RENTCAFE_RESIDENT,

    /**
     * QuickPass host app.
     */
    QUICK_PASS
}
