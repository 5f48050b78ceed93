package com.norravia.sdk.august.usecase

import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.LockLogSynchronizer
import com.tallevo.model.credentials.Credential
import com.tallevo.network.AuResult
import com.norravia.sdk.august.domain.LockOperationResult

/**
 * Stateless; each call works only on the connection passed in.
 */
object CloudLockSyncronizer {
  /**
   * Syncs the credentials stored in the cloud to the lock
   * @param connection lock connection
   */
  suspend fun syncCloudCredentialsToLock(connection: Connection): LockOperationResult<Map<Credential.State, List<Credential>>> {
    val synchronizer = CredentialsSynchronizer(connection)
    val result = synchronizer.sync()
    var lockResult: LockOperationResult<Map<Credential.State, List<Credential>>>? = null

    if (result is AuResult.Success) {
      // The success value is used as the lock's credentials grouped by state.
      val mappedData = result.value as Map<Credential.State,List<Credential>>
      lockResult = LockOperationResult.successful(mappedData, "The lock was successfully synced")
    } else {
      if (result is AuResult.Failure) {
        val errorText = result.error.message
        // TODO break this out into boolean that can be interpreted later
        if (errorText.isNullOrBlank()) {
          lockResult = LockOperationResult.failed("Unknown error syncing the lock: " + if (connection.lock.id == null) "lock does not know it's id" else connection.lock.id)
        } else {
          val message = errorText
          lockResult = LockOperationResult.failed(message)
        }
      }
    }
    // Only Success and Failure assign lockResult; any other result throws instead of returning.
    return lockResult ?: throw UninitializedPropertyAccessException("lateinit property lockResetResult has not been initialized")
  }

  /**
   * Uploads previous lock log events that happened while offline to the cloud
   *
   * @param connection lock connection
   */
  suspend fun syncEventLogsToCloud(connection: Connection): LockOperationResult<*> {
    try {
      val synchronizer = LockLogSynchronizer(connection)
      synchronizer.uploadLockEvents()
    } catch (e: Exception) {
      return LockOperationResult.failed<Any>("Failed to sync event logs")
    }
    // Success carries no progress object, only the message.
    return LockOperationResult.successful<Any>(null, "Synced event logs")
  }
}
