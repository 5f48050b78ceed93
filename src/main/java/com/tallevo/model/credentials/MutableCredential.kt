/*
 * Re-declares the editable Credential properties as var so a credential can be filled in before
 * sending; the timestamps, loadedDate and unverified stay read-only.
 */
package com.tallevo.model.credentials

import com.tallevo.model.supporting.credentials.schedule.AccessSchedule

/**
 * A credential whose fields can be changed before it is sent.
 */
interface MutableCredential : Credential {
    override var id: String
    override var lockId: String
    override var userId: String
    override var pin: String?
    override var slot: Int
    override var type: Credential.Type?
    override var firstName: String
    override var lastName: String
    override var state: Credential.State?
    override var accessSchedule: AccessSchedule
    override var hasRFID2FACode: Boolean
}
