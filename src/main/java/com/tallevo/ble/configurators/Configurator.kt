/*
 * Both calls suspend and hand back a Parameter wrapped in AuResult, so a failed read or write can
 * come back as a value.
 */
package com.tallevo.ble.configurators

import com.tallevo.network.AuResult

/**
 * Reads and writes lock settings.
 */
interface Configurator {
    suspend fun read(setting: Parameter<*>): AuResult<Parameter<*>>

    suspend fun write(setting: Parameter<*>): AuResult<Parameter<*>>
}
