/*
 * Two-way sealed result: a String-to-Int map on success, an error code otherwise.
 */
package com.tallevo.provisioning

sealed class ProvisioningScannerWithRssiResult {
    data class Success(val lockRssiMap: Map<String, Int>) : ProvisioningScannerWithRssiResult()
    data class Failure(val errorCode: ProvisionScannerErrorCode) : ProvisioningScannerWithRssiResult()
}
