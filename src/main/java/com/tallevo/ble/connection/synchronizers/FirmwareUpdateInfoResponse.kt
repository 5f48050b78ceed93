/*
 * Gson-mapped firmware update reply: a nullable list of entries, each holding a version read from
 * the "version" key, a chip and a git hash.
 */
package com.tallevo.ble.connection.synchronizers

import com.google.gson.annotations.SerializedName

class FirmwareUpdateInfoResponse {
    var updateInfo: List<FirmwareUpdateInfo>? = null

    class FirmwareUpdateInfo {
        @SerializedName("version")
        var updateFwVersion: String? = null
        var chip: String? = null
        var githash: String? = null
    }
}
