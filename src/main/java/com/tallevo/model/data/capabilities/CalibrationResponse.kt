/*
 * Gson maps each JSON calibration string to a mode; UNKNOWN matches only its own name.
 */
package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class CalibrationResponse {
    @SerializedName("singleTurn") SINGLE_TURN,
    @SerializedName("automatic") AUTOMATIC_CALIBRATION,
    @SerializedName("multiTurn") MULTI_TURN,
    UNKNOWN
}
