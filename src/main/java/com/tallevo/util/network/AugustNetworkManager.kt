/*
 * Reads the active network's state from ConnectivityManager: whether there is one, and whether it
 * declares internet capability. The property and the method both compute a fresh result on each
 * read, and nothing is cached.
 */
package com.tallevo.util.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tells whether the device has a network and can reach the internet through it.
 */
class AugustNetworkManager(private val context: Context) {

    data class NetworkDetails(
        val isAvailable: Boolean,
        val canAcceptOutboundTraffic: Boolean,
    )

    /**
     * Renames the getter for Java callers, because its default name, getActiveNetworkDetails,
     * would clash with the method below.
     */
    @get:JvmName("currentNetworkDetails")
    val activeNetworkDetails: NetworkDetails
        get() = getActiveNetworkDetails()

    fun getActiveNetworkDetails(): NetworkDetails {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetworkDetails(isAvailable = false, canAcceptOutboundTraffic = false)
        val network = manager.activeNetwork
            ?: return NetworkDetails(isAvailable = false, canAcceptOutboundTraffic = false)
        // A network with no capabilities record still counts as available, but not as able to send
        // outbound traffic.
        val capabilities = manager.getNetworkCapabilities(network)
            ?: return NetworkDetails(isAvailable = true, canAcceptOutboundTraffic = false)
        // NET_CAPABILITY_INTERNET says the network is meant to reach the internet, not that access
        // has been validated.
        return NetworkDetails(
            isAvailable = true,
            canAcceptOutboundTraffic = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
        )
    }
}
