package com.tallevo.ble.connection.decorators.models

/**
 * Access level of the offline key a connection was opened with; lower ordinal means more
 * privileged.
 */
enum class OfflineKeyAccessLevel {
    Admin,
    Normal,
}
