package com.norravia.sdk.homeiqrc.classes

import java.io.Serializable

/**
 * Data class for keyholder passes - stores both August and Brivo credentials
 */
data class BLEPassData(
    val hublessLock: String = "",
    val brivoPass: String = ""
) : Serializable {

    /**
     * Check if this pass has August credentials
     */
    fun hasAugustCredentials(): Boolean {
        return hublessLock.isNotEmpty()
    }

    /**
     * Check if this pass has Brivo credentials
     */
    fun hasBrivoCredentials(): Boolean {
        return brivoPass.isNotEmpty()
    }

    /**
     * Check if this pass has any credentials
     */
    fun hasAnyCredentials(): Boolean {
        return hasAugustCredentials() || hasBrivoCredentials()
    }
}
