/*
 * Lists host lock protocols; Gson maps the "GNP", "N" and "S" names.
 */
package com.tallevo.provisioning.firmwareUpdates.models

import com.google.gson.annotations.SerializedName

enum class HostLockProtocol {
    UNKNOWN,
    @SerializedName("GNP") GNP,
    @SerializedName("N") N,
    @SerializedName("S") S
}
