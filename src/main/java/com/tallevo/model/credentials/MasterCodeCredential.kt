/*
 * Bundles a master code with its type and slot; start, end and pinAccessTypes are nullable and
 * take defaults when omitted.
 */
package com.tallevo.model.credentials

data class MasterCodeCredential(
        val masterCode: String,
        val type: Credential.Type,
        val slot: Int,
        val start: Int? = 0,
        val end: Int? = 0,
        val pinAccessTypes: Int? = 128)
