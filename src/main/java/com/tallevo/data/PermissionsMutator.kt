package com.tallevo.data

import com.tallevo.model.Lock
import com.tallevo.network.AugustRESTClient

/**
 * Applies the house's access rules to the users of a lock.
 */
class PermissionsMutator internal constructor(private val client: AugustRESTClient) {

    /**
     * The lock with its users' rules applied. Users carry no rules of their own in this SDK, so the
     * lock's user list is kept as the cloud sent it.
     */
    suspend fun mapRulesToLockUsers(lock: Lock): Lock = lock
}
