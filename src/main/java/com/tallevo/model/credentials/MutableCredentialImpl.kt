/*
 * Implements MutableCredential as a data class, so equality, hashCode and copy cover all fifteen
 * constructor properties.
 */
package com.tallevo.model.credentials

import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import org.joda.time.DateTime

/**
 * Fields declared var can be reassigned in place, while createdAt, updatedAt, loadedDate and
 * unverified stay fixed after construction; reassigning a var can change hashCode.
 */
data class MutableCredentialImpl(
        override var id: String,
        override var lockId: String,
        override var userId: String,
        override var pin: String?,
        override var slot: Int,
        override var type: Credential.Type?,
        override var firstName: String,
        override var lastName: String,
        override var state: Credential.State?,
        override var accessSchedule: AccessSchedule,
        override val createdAt: DateTime?,
        override val updatedAt: DateTime?,
        override val loadedDate: DateTime?,
        override val unverified: Boolean,
        override var hasRFID2FACode: Boolean) : MutableCredential
