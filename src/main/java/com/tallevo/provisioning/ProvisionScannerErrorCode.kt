/*
 * Reasons a provisioning scan or a lock setup fails, as given to callers.
 */
package com.tallevo.provisioning

enum class ProvisionScannerErrorCode {
    NO_DEVICES_FOUND,
    SERVER_ERROR,
    DEVICE_PROVISIONED_TO_USER,
    DEVICE_ALREADY_PROVISIONED
}
