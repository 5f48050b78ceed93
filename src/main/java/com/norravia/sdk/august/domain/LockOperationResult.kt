package com.norravia.sdk.august.domain

/**
 * Result object for lock operation
 *
 * It does not contain any status code, the outcome is wrapped around a message
 *
 * @param <T> - a progress object that may be null -> only represents outcome of a call, probably not even required
 */
class LockOperationResult<T>(
  var progressObject: T?,
  var isFailed: Boolean,
  var message: String
) {
  /**
   * Check isFailed to learn the outcome, because progressObject can be null on success as well as
   * failure.
   */
  companion object {
    /**
     * Factory method to create a successful object with result object, usually null
     *
     * @param progressObject create a progress object
     * @param message user friendly message
     * @param <T> type
     * @return object
     */
    fun <T> successful(progressObject: T?, message: String): LockOperationResult<T> {
      // A successful result may still carry a null progressObject.
      return LockOperationResult(progressObject, false, message)
    }

    /**
     * Factory create a failed result with user friendly message
     *
     * @param message user friendly message
     * @param <T> type unused
     * @return object
     */
    fun <T> failed(message: String): LockOperationResult<T> {
      // Failures never carry a progress object, so only the message explains what went wrong.
      return LockOperationResult(null, true, message)
    }
  }
}
