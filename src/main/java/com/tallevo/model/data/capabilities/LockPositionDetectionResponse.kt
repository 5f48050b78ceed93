package com.tallevo.model.data.capabilities

/** How the lock senses the bolt position. */
enum class LockPositionDetectionResponse {
    MECHANICAL_ENCODER,
    MAGNETOMETER,
}
