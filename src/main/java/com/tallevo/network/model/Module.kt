package com.tallevo.network.model

import com.google.gson.JsonObject

/**
 * A lock's smart module as the server records it.
 */
data class Module(val status: Status) {

    enum class Status {
        ENROLLED,
        PENDING,
        UNENROLLED
    }

    fun toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("status", status.name)
    }
}
