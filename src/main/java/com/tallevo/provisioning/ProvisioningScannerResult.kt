package com.tallevo.provisioning

/**
 * Outcome of a provisioning scan: the nearby lock ids, or why none can be provisioned.
 */
sealed class ProvisioningScannerResult {
    data class Success(val availableLockIds: List<String>) : ProvisioningScannerResult()
    data class Failure(val errorCode: ProvisionScannerErrorCode) : ProvisioningScannerResult()
}
