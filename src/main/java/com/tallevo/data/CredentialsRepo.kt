package com.tallevo.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.MutableCredentialImpl
import com.tallevo.model.supporting.credentials.StateCommand
import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import com.tallevo.model.supporting.credentials.schedule.ScheduleType
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTClient
import com.tallevo.util.parseAsJodaTime

/**
 * Credentials (PINs, fingerprints, ...) of a lock as the cloud keeps them.
 *
 * The cloud lists a lock's credentials grouped by state: {"created":[...],"loaded":[...],...};
 * each credential has id, userId, pin, slot, type, firstName, lastName, state, accessType,
 * accessTimes, accessRecurrence, schedule, createdAt, updatedAt, loadedDate, unverified and
 * hasRFID2FACode.
 */
class CredentialsRepo internal constructor(private val client: AugustRESTClient) {

    suspend fun getCredentials(
        lockId: String,
        type: Credential.Type? = null,
    ): AuResult<Map<Credential.State, List<Credential>>> =
        when (val result = client.getCredentials(lockId, type?.value)) {
            is AuResult.Failure -> AuResult.Failure(result.error)
            is AuResult.Success -> try {
                val byState = linkedMapOf<Credential.State, List<Credential>>()
                for ((key, value) in result.value.entrySet()) {
                    val state = Credential.State.from(key) ?: continue
                    byState[state] = value.asJsonArray.map { parseCredential(it.asJsonObject, lockId, state) }
                }
                AuResult.Success(byState)
            } catch (e: RuntimeException) {
                AuResult.Failure(e)
            }
        }

    /** Asks the cloud for a new credential (with a fresh PIN and slot) for the user. */
    suspend fun generateCredential(lockId: String, userId: String, type: Credential.Type): AuResult<Credential> {
        val body = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("type", type.value)
        }
        return parsed(lockId, client.generateCredential(lockId, body))
    }

    /** Creates a user without an account and a PIN credential for them on the lock. */
    suspend fun createUnverifiedUserPinTypeCredential(user: User, lock: Lock): AuResult<Credential> {
        val lockId = lock.id ?: return AuResult.Failure(IllegalArgumentException("Lock id is null"))
        val body = JsonObject().apply {
            addProperty("firstName", user.firstName)
            addProperty("lastName", user.lastName)
            addProperty("type", Credential.Type.Pin.value)
        }
        return parsed(lockId, client.createUnverifiedUserCredential(lockId, body))
    }

    /** Tells the cloud what was done to the credential on the lock. */
    suspend fun setCredentialStateForLock(lock: Lock, credential: Credential, stateCommand: StateCommand): AuResult<*> {
        val lockId = lock.id ?: credential.lockId
        val body = JsonObject().apply {
            addProperty("userId", credential.userId)
            addProperty("pin", credential.pin)
            addProperty("slot", credential.slot)
            addProperty("type", credential.type?.value)
            credential.accessSchedule.addToJsonObject(this)
        }
        return client.setCredentialState(lockId, credential.id, stateCommand.value, body)
    }

    /**
     * The lock with its credentials attached to its users: entry codes are kept on the lock by
     * state, and only those of the lock's users (or without a user) are kept.
     */
    fun mapCredentialsToLockUsers(lock: Lock): Lock {
        val userIds = lock.users?.mapNotNull { it.id }?.toSet() ?: return lock
        lock.entryCodes = lock.entryCodes.mapValues { (_, credentials) ->
            credentials.filter { it.userId.isEmpty() || it.userId in userIds }
        }
        return lock
    }

    private fun parsed(lockId: String, result: AuResult<JsonObject>): AuResult<Credential> = when (result) {
        is AuResult.Failure -> AuResult.Failure(result.error)
        is AuResult.Success -> try {
            AuResult.Success(parseCredential(result.value, lockId, null))
        } catch (e: RuntimeException) {
            AuResult.Failure(e)
        }
    }

    private fun parseCredential(json: JsonObject, lockId: String, listedState: Credential.State?): Credential {
        val accessType = json.text("accessType")
        val scheduleType = ScheduleType.entries.firstOrNull { it.value.equals(accessType, ignoreCase = true) }
        val schedule = if (scheduleType == null) {
            AccessSchedule.ALWAYS
        } else {
            AccessSchedule(scheduleType.name, json.text("accessTimes"), json.text("accessRecurrence"), json.text("schedule"))
        }
        return MutableCredentialImpl(
            id = json.text("id") ?: json.text("_id") ?: "",
            lockId = json.text("lockId") ?: lockId,
            userId = json.text("userId") ?: "",
            pin = json.text("pin"),
            slot = json.get("slot")?.takeIf { !it.isJsonNull }?.asInt ?: -1,
            type = Credential.Type.from(json.text("type")),
            firstName = json.text("firstName") ?: "",
            lastName = json.text("lastName") ?: "",
            state = Credential.State.from(json.text("state")) ?: listedState,
            accessSchedule = schedule,
            createdAt = json.text("createdAt")?.parseAsJodaTime(),
            updatedAt = json.text("updatedAt")?.parseAsJodaTime(),
            loadedDate = json.text("loadedDate")?.parseAsJodaTime(),
            unverified = json.get("unverified")?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
            hasRFID2FACode = json.get("hasRFID2FACode")?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
        )
    }

    private fun JsonObject.text(name: String): String? {
        val element: JsonElement = get(name) ?: return null
        return if (element.isJsonNull) null else element.asString
    }
}
