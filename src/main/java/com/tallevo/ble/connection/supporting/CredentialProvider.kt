package com.tallevo.ble.connection.supporting

import com.tallevo.model.credentials.Credential

/**
 * A command that acts on one credential.
 */
interface CredentialProvider {
    val credential: Credential
}
