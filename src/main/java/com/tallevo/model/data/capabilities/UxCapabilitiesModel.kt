/*
 * Carries two nullable UX capability flags for a lock.
 */
package com.tallevo.model.data.capabilities

data class UxCapabilitiesModel(
    val supportsAutoHandingLock: Boolean?,
    val hasDoorPositionSensor: Boolean?,
)
