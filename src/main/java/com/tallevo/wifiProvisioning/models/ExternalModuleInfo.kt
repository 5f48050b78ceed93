/*
 * Pairs a lock id with its nullable module type, serial number and enrolled status.
 */
package com.tallevo.wifiProvisioning.models

data class ExternalModuleInfo(
  val moduleType: SupportedModuleType?,
  val lockId: String,
  val serialNumber: String?,
  val enrolledStatus: Boolean?
)
