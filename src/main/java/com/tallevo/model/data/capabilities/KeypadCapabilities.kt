/*
 * Describes a keypad's credential, firmware and lockout capabilities as a Capabilities subtype,
 * and derives PIN length bounds clamped to a usable range.
 */
package com.tallevo.model.data.capabilities

import kotlin.math.max

data class KeypadCapabilities(
    val supportsPinCodes: Boolean,
    val supportsKeyTags: Boolean,
    val supportsFingerprintCredential: Boolean,
    val rawPinLengthMin: Int,
    val rawPinLengthMax: Int,
    val usesSlots: Boolean,
    val isStandAlone: Boolean,
    val settingsVersion: String,
    val alexaModelName: String?,
    val supportsDoorbellButtonPush: Boolean,
    val otaVersion: Int,
    val supportsFirmwareDowngrade: Boolean,
    val attemptsAllowedUntilDisabled: Int

) : Capabilities() {

    /**
     * A negative raw minimum becomes 0: -1 gives 0, while 4 stays 4.
     */
    val pinLengthMin: Int
        get() = max(rawPinLengthMin, 0)

    /**
     * Never below pinLengthMin: raw max -2 with min 4 gives 4, and raw max 8 with min 4 gives 8.
     */
    val pinLengthMax: Int
        get() = max(max(0, rawPinLengthMax), pinLengthMin)
}
