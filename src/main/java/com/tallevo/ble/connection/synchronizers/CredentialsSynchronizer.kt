/*
 * Keeps a lock's credentials in step between the server and the lock itself. Each change (create,
 * load, update, delete, enable, disable) first sends commands to the lock through the connection,
 * then records the new state on the server through the credentials repository, and finally returns
 * the server's full credential map grouped by state. sync drives the same methods in bulk: it
 * fetches the server map, acts on each pending state and sorts every credential into a synced or a
 * failed map. The lock step always comes before the server step, so a lock failure leaves the
 * server untouched.
 */
package com.tallevo.ble.connection.synchronizers

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.data.CredentialsRepo
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.User
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.model.supporting.credentials.schedule.ScheduleType
import com.tallevo.network.AuResult
import com.tallevo.network.getOrThrow
import com.tallevo.util.LockUtil
import com.tallevo.util.deepIsEmpty

/**
 * Works against one lock connection for its whole life; the lock's id is read from that connection
 * on every call, not cached.
 */
class CredentialsSynchronizer(
    private val mLockConnection: Connection,
) {

    /**
     * Taken from the application-wide August object at construction, so all synchronizers share
     * one repository.
     */
    private val mCredentialsRepo: CredentialsRepo = August.credentialsRepo

    /* Public Methods */

    suspend fun create(user: User): AuResult<Map<Credential.State, List<Credential>>> {
        // A lock id is needed only for the verified-user path below, but it is checked first so
        // both paths fail the same way on an unknown lock.
        val lockId = mLockConnection.lock.id
        if (lockId == null) {
            return AuResult.Failure(Error("Lock ID required to create entry code"))
        }

        Log.d(TAG, "Generating entry code for lock")

        val id = user.id
        // Without a user id the server cannot generate a credential for the user, so an unverified
        // user and its pin credential are created together instead.
        if (id == null) {
            val result = mCredentialsRepo.createUnverifiedUserPinTypeCredential(user, mLockConnection.lock)
            val credential = when (result) {
                is AuResult.Success -> result.value
                is AuResult.Failure -> {
                    Log.e(TAG, "Unable to create unverified user for credential")
                    return AuResult.Failure(result.error)
                }
            }
            Log.d(TAG, "Successfully created unverified user for credential")
            // Both paths finish by loading the new credential onto the lock and marking it LOAD on
            // the server, so a successful create returns the refreshed map.
            return load(credential)
        }

        // Generate entry code
        val generateCredentialResult = mCredentialsRepo.generateCredential(lockId, id, Credential.Type.Pin)
        val credential = when (generateCredentialResult) {
            is AuResult.Success -> generateCredentialResult.value
            is AuResult.Failure -> {
                Log.e(TAG, "Unable to generate credential")
                return AuResult.Failure(generateCredentialResult.error)
            }
        }

        Log.d(TAG, "Successfully generated entry code")

        return load(credential)
    }

    /**
     * Sends set, then schedule, then commit, stopping at the first failed command. The commit
     * result is returned whether it failed or not, so the caller sees the last command's outcome.
     */
    private suspend fun pushCredentialToLock(credential: Credential): AuResult<*> {
        // Push entry code to lock
        Log.d(TAG, "Setting credential: $credential")
        val setCredentialResult = mLockConnection.send(Command.SetCredential(credential))
        if (setCredentialResult is AuResult.Failure) {
            Log.e(TAG, "Unable to set credential: $credential")
            return setCredentialResult
        }
        Log.d(TAG, "Successfully set credential: $credential. Setting credential schedule.")

        // A credential whose schedule type is Unknown skips the schedule command and goes straight
        // from set to commit.
        if (credential.accessSchedule.type == ScheduleType.Unknown) {
            Log.d(TAG, "Schedule not set for credential")
        } else {
            val setScheduleResult = mLockConnection.send(Command.SetCredentialSchedule(credential))
            if (setScheduleResult is AuResult.Failure) {
                Log.e(TAG, "Unable to set entry code schedule: ${credential.accessSchedule}")
                return setScheduleResult
            }
            Log.d(TAG, "Successfully set credential schedule: ${credential.accessSchedule}. Committing credential.")
        }

        // Commit entry code
        val commitAccessCodeResult = mLockConnection.send(Command.CommitCredential(credential))
        if (commitAccessCodeResult is AuResult.Failure) {
            Log.e(TAG, "Unable to commit credential: $credential")
        } else {
            Log.d(TAG, "Successfully committed entry code to lock")
        }

        return commitAccessCodeResult
    }

    /**
     * Also used by create, by non-atomic updates and by sync for CREATED and ENABLING credentials.
     */
    suspend fun load(credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return updateCredentialState(credential, StateCommand.LOAD)
    }

    /**
     * Picks a lock-side strategy from the lock's capabilities. For example, atomic pins with entry
     * code slots just push the credential again. Atomic pins without slots first re-send the
     * credential already loaded in that slot. Non-atomic locks delete the old pin and load the new
     * one.
     */
    suspend fun update(credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        val lockId = mLockConnection.lock.id
        if (lockId == null) {
            Log.e(TAG, "Lock Id For the Lock is null")
            return AuResult.Failure(Error("Lock Id For the Lock is null"))
        }
        // If the capabilities response is null, the update fails before anything is sent to the
        // lock.
        val lockCapabilities = LockUtil.getLockCapabilities(lockId).lockCapabilitiesResponse
        if (lockCapabilities == null) {
            Log.e(TAG, "No Lock Capabilities response")
            return AuResult.Failure(Error("No Lock Capabilities response"))
        }
        // A null supportsAtomicPins is treated like false and takes the delete-then-load branch.
        if (lockCapabilities.supportsAtomicPins == true) {
            return if (lockCapabilities.entryCodeSlots == true) {
                // lock supports atomic pins
                // lock supports entry code slots
                updateCredentialState(credential, StateCommand.UPDATE)
            } else {
                try {
                    // If no LOADED credential shares the new one's slot, nothing extra is sent and
                    // the update goes ahead directly.
                    oldCredentials(lockId, credential)?.let {
                        // getOrThrow turns a failed send into an exception, which the catch below
                        // turns back into a Failure, so updateCredentialState is then skipped.
                        mLockConnection.send(Command.SetCredential(it)).getOrThrow()
                    }
                    updateCredentialState(credential, StateCommand.UPDATE)
                } catch (error: Exception) {
                    AuResult.Failure(error)
                }
            }
        } else {
            // Each failure here, including a repository failure inside oldCredentials, is thrown
            // and returned as a Failure.
            return try {
                val oldCredential = oldCredentials(lockId, credential)
                if (oldCredential != null) {
                    updateCredentialNonAtomicPin(oldCredential, credential).getOrThrow()
                    // updateCredentialNonAtomicPin has already recorded DELETE for the old
                    // credential and LOAD for the new one on the server; this then records UPDATE
                    // and refetches the map.
                    getSynchronizedCredentialMap(credential, StateCommand.UPDATE)
                } else {
                    // No old pin in the slot, so the new credential is loaded as a fresh one
                    // before the server is told UPDATE.
                    load(credential).getOrThrow() // create new pin
                    getSynchronizedCredentialMap(credential, StateCommand.UPDATE)
                }
            } catch (error: Exception) {
                AuResult.Failure(error)
            }
        }
    }

    /**
     * Returns the first LOADED credential of the same type whose slot equals the new credential's
     * slot, or null if there is no LOADED list or no match. A repository failure is thrown, not
     * returned.
     */
    private suspend fun oldCredentials(lockId: String, newCredential: Credential): Credential? {
        val credentialType = newCredential.type
        val oldCredentialList = mCredentialsRepo.getCredentials(lockId, credentialType).getOrThrow()[Credential.State.LOADED]
        if (oldCredentialList != null) {
            for (pin in oldCredentialList) {
                if (pin.slot == newCredential.slot) {
                    return pin
                }
            }
        }
        return null
    }

    /**
     * Deletes first, then loads. A delete failure is wrapped in a new Error carrying its text, a
     * load failure is returned as it is, and on success the map from the delete step is returned.
     */
    private suspend fun updateCredentialNonAtomicPin(oldCredential: Credential, newCredential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        val deleteForUpdate = delete(oldCredential)
        if (deleteForUpdate is AuResult.Success) {
            val delete = deleteForUpdate.value
            val loadForUpdate = load(newCredential)
            if (loadForUpdate is AuResult.Failure) {
                return loadForUpdate
            }
        }
        if (deleteForUpdate is AuResult.Failure) {
            val error = deleteForUpdate.error
            return AuResult.Failure(Error("Error Updating Credential for Non Atomic Pin due to " + error))
        }
        return deleteForUpdate
    }

    /**
     * delete, disable and enable only choose a StateCommand; disable and enable push the whole
     * credential just as load does.
     */
    suspend fun delete(credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return updateCredentialState(credential, StateCommand.DELETE)
    }
    suspend fun disable(credential: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return updateCredentialState(credential, StateCommand.DISABLE)
    }
    suspend fun enable(entryCode: Credential): AuResult<Map<Credential.State, List<Credential>>> {
        return updateCredentialState(entryCode, StateCommand.ENABLE)
    }

    /**
     * Lock first, then server. Any lock-side failure returns here before the server is updated, so
     * the server state only changes after the lock accepted the command.
     */
    private suspend fun updateCredentialState(credential: Credential, stateCommand: StateCommand): AuResult<Map<Credential.State, List<Credential>>> {
        Log.d(TAG, "Updating Credential State [state=$stateCommand, [state=$stateCommand, lockId=" + mLockConnection.lock.id + "]")

        try {
            when(stateCommand) {
                StateCommand.LOAD, StateCommand.UPDATE, StateCommand.ENABLE, StateCommand.DISABLE -> {
                    pushCredentialToLock(credential).getOrThrow()
                }
                StateCommand.DELETE -> {
                    mLockConnection.send(Command.DeleteCredential(credential)).getOrThrow()
                }
                // Shouldn't be possible to get any other stateCommand
                else -> throw IllegalArgumentException("State Command $stateCommand is not a supported option here.")
            }
        } catch(t: Exception) {
            Log.i(TAG, "Failed to update the credential on the lock [state=$stateCommand, lockId=" + mLockConnection.lock.id + "]", t)
            return AuResult.Failure(t)
        }
        return getSynchronizedCredentialMap(credential, stateCommand)
    }

    /**
     * Writes the command's state to the server, then fetches every credential of the lock, so the
     * result covers the whole lock and not just this credential.
     */
    private suspend fun getSynchronizedCredentialMap(credential: Credential, stateCommand: StateCommand): AuResult<Map<Credential.State, List<Credential>>> {
        try {
            // Update the entry code on the server.
            mCredentialsRepo.setCredentialStateForLock(
                mLockConnection.lock, credential, stateCommand).getOrThrow()
            // A null lock id throws here; as an Exception it is caught below and returned as a
            // Failure.
            val lockId = mLockConnection.lock.id!!
            val credentials = mCredentialsRepo.getCredentials(lockId).getOrThrow()
            Log.i(TAG, "Successfully updated the credential on the server [state=$stateCommand, lockId=" + mLockConnection.lock.id + "]")
            return AuResult.Success(credentials)
        } catch (t2: Exception) {
            Log.i(TAG, "Failed to updated the credential on the server [state=$stateCommand, lockId=" + mLockConnection.lock.id + "]", t2)
            return AuResult.Failure(t2)
        }
    }

    /**
     * Synchronizes all credentials to/from the lock.
     *
     * @return the map of synchronized credentials.
     */
    suspend fun sync(): AuResult<Map<Credential.State, List<Credential>>> {
        // Without a lock id nothing can be fetched, so the sync fails with its own error code
        // before any lock traffic.
        val lockId = mLockConnection.lock.id
        if (lockId == null) {
            val message = "Lock ID required to sync credentials"
            Log.e(TAG, message)
            return AuResult.Failure(AugustInternalOperationException(
                AugustInternalOperationException.InternalOperationErrorCode.CREDENTIAL_SYNC_LOCK_ID_UNKNOWN,
                message
            ))
        }

        // Get all credentials from server
        val credentialsResult = mCredentialsRepo.getCredentials(lockId)
        val credentials = when (credentialsResult) {
            is AuResult.Success -> credentialsResult.value
            is AuResult.Failure -> {
                val message = "Unable to retrieve credentials from server for lock $lockId"
                Log.e(TAG, message, credentialsResult.error)
                return AuResult.Failure(AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.CREDENTIAL_SYNC_LOAD_CREDENTIALS_FAILED,
                    message,
                    credentialsResult.error
                ))
            }
        }

        // syncedCredentials holds where each credential ended up; notSyncedCredentials keeps
        // failed credentials under their original state.
        val (syncedCredentials, notSyncedCredentials) = syncCredentialsInternal(credentials)

        // Only non-empty failed buckets are logged, since every state has a bucket even when
        // nothing failed.
        if (Log.enabled) {
            for ((state, value) in syncedCredentials) {
                Log.i(TAG, "Updated: $state=$value")
            }
            for ((state, value) in notSyncedCredentials) {
                if (value.isNotEmpty()) {
                    Log.e(TAG, "Not Synced: $state=$value")
                }
            }
        }
        // A single failed credential in any state makes the whole sync a CREDENTIAL_SYNC_FAILED
        // Failure, and the synced map is not returned.
        return if (notSyncedCredentials.deepIsEmpty()) {
            Log.i(TAG, "Credentials Sync Successful")
            AuResult.Success(syncedCredentials)
        } else {
            val message = "Failed to sync credentials"
            Log.e(TAG, message)
            AuResult.Failure(AugustInternalOperationException(
                AugustInternalOperationException.InternalOperationErrorCode.CREDENTIAL_SYNC_FAILED,
                message
            ))
        }
    }

    /* Private Methods */

    private suspend fun syncCredentialsInternal(credentialsResult: Map<Credential.State, List<Credential>>)
        : Pair<Map<Credential.State, List<Credential>>, Map<Credential.State, List<Credential>>> {
            // Every state gets an empty list up front, so the !! and ?. lookups below always find
            // a bucket.
            val updatedMap = linkedMapOf<Credential.State, MutableList<Credential>>()
        for (state in Credential.State.values()) {
            updatedMap[state] = ArrayList(0)
        }

            val failedMap = linkedMapOf<Credential.State, MutableList<Credential>>()
        for (state in Credential.State.values()) {
            failedMap[state] = ArrayList(0)
        }

        // Credentials are handled one at a time in the order the server map gives them, and one
        // failure does not stop the rest.
        for ((state, value) in credentialsResult) {
            when (state) {
                // A CREATED or ENABLING credential that loads moves to the LOADED bucket. For
                // example, a CREATED pin whose set command fails stays under CREATED in failedMap.
                Credential.State.CREATED, Credential.State.ENABLING -> {

                    for (credential in value) {
                        Log.d(TAG, "Loading credential: $credential")
                        val loadResult = load(credential)
                        if (loadResult is AuResult.Success) {
                            Log.v(TAG, "Loaded: state=$state, lockId=" + mLockConnection.lock.id + "")
                            updatedMap[Credential.State.LOADED]?.add(credential)
                        } else if (loadResult is AuResult.Failure) {
                            Log.e(TAG, "Load Failed Due to , $loadResult.error")
                            failedMap[state]?.add(credential)
                        }
                    }
                }
                // Success moves the credential under LOADED, just as for loads.
                Credential.State.UPDATING -> {
                    for (credential in value) {
                        Log.d(TAG, "Updating credential: $credential")
                        val updateResult = update(credential)
                        if (updateResult is AuResult.Success) {
                            Log.d(TAG, "Updated: state=$state, lockId=" + mLockConnection.lock.id + "")
                            updatedMap[Credential.State.LOADED]?.add(credential)
                        } else if (updateResult is AuResult.Failure) {
                            Log.e(TAG, "Updating Credential Failed: due to $updateResult.error")
                            failedMap[state]?.add(credential)
                        }
                    }
                }
                // A deleted credential stays under DELETING in the synced map instead of being
                // dropped.
                Credential.State.DELETING -> {
                    for (credential in value) {
                        Log.d(TAG, "Deleting credential: $credential")
                        val deleteResult = delete(credential)
                        if (deleteResult is AuResult.Success) {
                            val delete = deleteResult.value
                            Log.v(TAG, "Deleted: state=$state, lockId=" + mLockConnection.lock.id + "")
                            updatedMap[state]!!.add(credential)
                        } else if (deleteResult is AuResult.Failure) {
                            val error = deleteResult.error
                            Log.e(TAG, "Delete Failed: state=$state, lockId=" + mLockConnection.lock.id + "", error)
                            failedMap[state]!!.add(credential)
                        }
                    }
                }
                // Should not need to do anything for the remaining states.
                else -> {

                    for (credential in value) {
                        Log.v(TAG, "Skipped: state=$state, lockId=" + mLockConnection.lock.id + "")
                        updatedMap[state]!!.add(credential)
                    }
                }
            }
        }

        // The first map is what sync returns on success; the second decides whether sync succeeds.
        return Pair(updatedMap, failedMap)
    }

    private companion object {
        private const val TAG = "CredentialsSynchronizer"
    }
}
