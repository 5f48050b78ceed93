/*
 * Runs fingerprint enrolment on the given dispatcher. The cloud generates a fingerprint
 * credential, then the lock connection runs set, schedule and commit commands in that order, and
 * finally the cloud is told the credential is loaded. Any failure returns early as
 * AuResult.Failure. When a lock step fails, a delete for the credential is sent first.
 */
package com.tallevo.data.fingerPrint

import com.tallevo.Log
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.CredentialsRepo
import com.tallevo.model.Lock
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.network.AuResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Enrols a fingerprint for a user on a lock with a built-in fingerprint reader: the cloud hands
 * out the credential and slot, the lock is told to set, schedule and commit it, and the cloud is
 * told it is loaded.
 */
class Register400FingerPrintManager(
    private val lock: Lock,
    private val credentialsRepo: CredentialsRepo,
    private val userID: String,
    private val lockConnection: LockConnection,
    private val dispatcher: CoroutineDispatcher,
) {

    suspend fun registerFingerprint(): AuResult<Credential> = withContext(dispatcher) {
        // A lock without an id fails before any cloud or lock call is made.
        val lockId = lock.id ?: return@withContext AuResult.Failure(IllegalArgumentException("Lock id is null"))
        val credential = when (val generated = credentialsRepo.generateCredential(lockId, userID, Credential.Type.Fingerprint)) {
            is AuResult.Success -> generated.value
            is AuResult.Failure -> return@withContext AuResult.Failure(generated.error)
        }
        for (command in listOf(
            Command.SetCredential(credential),
            Command.SetCredentialSchedule(credential),
            Command.CommitCredential(credential),
        )) {
            val result = lockConnection.executeRegister400BioFingerprintCommands(command)
            if (result is AuResult.Failure) {
                Log.e(TAG, "Fingerprint step $command failed", result.error)
                // Rolls back the partly written credential. The delete's own result is ignored,
                // and the failed step's error is what the caller gets.
                lockConnection.executeRegister400BioFingerprintCommands(Command.DeleteCredential(credential))
                return@withContext AuResult.Failure(result.error)
            }
        }
        // The cloud is updated only after all three lock steps succeed. If this call fails, no
        // delete is sent, so the credential stays committed on the lock while the caller gets the
        // cloud's error.
        when (val stored = credentialsRepo.setCredentialStateForLock(lock, credential, StateCommand.LOAD)) {
            is AuResult.Success -> AuResult.Success(credential)
            is AuResult.Failure -> AuResult.Failure(stored.error)
        }
    }

    private companion object {
        private const val TAG = "Register400FingerPrint"
    }
}
