/*
 * Sealed result with three outcomes that a when expression can match exhaustively.
 */
package com.tallevo.provisioning

import com.tallevo.model.data.LockInfoResponse

sealed class ProvisioningManagerResult {
    data class Success(val lockInfoResponse: LockInfoResponse) : ProvisioningManagerResult()
    data class SuccessWithRssiMap(val lockIdRssiMap: Map<String, Int>) : ProvisioningManagerResult()
    /**
     * Failure carries only an error code, not an exception.
     */
    data class Failure(val errorCode: ProvisionScannerErrorCode) : ProvisioningManagerResult()
}
