/*
 * An exception that carries an InternalOperationErrorCode naming the failed step, along with a
 * message and an optional cause. @JvmOverloads gives Java callers a constructor without the cause.
 * Each code holds a fixed English errorString, separate from the exception's own message.
 */
package com.tallevo.error

/**
 * An SDK operation failed inside the library; [code] says which step.
 */
class AugustInternalOperationException @JvmOverloads constructor(
    val code: InternalOperationErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * Adding a code needs only a new constant with its text. Nothing in this class reads
     * errorString or maps it back to a constant.
     */
    enum class InternalOperationErrorCode(val errorString: String) {
        SETTING_VALUE_IS_NULL("Setting value is null"),
        HANDSHAKE_KEY_DELETE_FAILURE("Failed to delete handshake key"),
        HANDSHAKE_KEY_WRITE_FAILURE("Failed to write handshake key"),
        BLUETOOTH_STATE_CLOSED("Bluetooth connection is closed"),
        LOCK_EVENT_COUNT_READ_FAILURE("Failed to read lock event count"),
        LOCK_EVENT_READ_FAILURE("Failed to read lock event"),
        LOCK_OPERATION_COMMAND_FAILURE("Lock operation command failed"),
        LOCK_UNKNOWN_ERROR("Unknown lock error"),
        UNSUPPORTED_COMMAND("Unsupported command"),
        CMD_KEYCODE_SCHEDULE_FAILED("Failed to set keycode schedule"),
        CMD_KEYCODE_SET_FAILED("Failed to set keycode"),
        LOCK_HANDING_NOT_SUPPORTED("Lock handing is not supported by this lock"),
        CREDENTIAL_SYNC_LOCK_ID_UNKNOWN("Lock ID unknown for credential sync"),
        CREDENTIAL_SYNC_LOAD_CREDENTIALS_FAILED("Failed to load credentials for sync"),
        CREDENTIAL_SYNC_FAILED("Credential sync failed"),
        API_FAILURE("API request failed"),
    }
}
