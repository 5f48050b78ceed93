package com.tallevo.wifiProvisioning.models.managers

import com.tallevo.network.AuResult

/**
 * Describes the actions that the Z-wave module supports
 *
 */
interface IZWaveModuleManager {
    /**
     * Both include and exclude take the timeout in seconds, defaulting to 30.
     */
    suspend fun include(timeoutSeconds: Int = 30): AuResult<Unit>

    suspend fun exclude(timeoutSeconds: Int = 30): AuResult<Unit>

    suspend fun isEnrolled(): AuResult<Boolean>
}
