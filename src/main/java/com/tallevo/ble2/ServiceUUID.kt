package com.tallevo.ble2

import java.util.UUID

/**
 * The GATT services and characteristics used to talk to one kind of lock.
 */
class ServiceUUID(val servicePairs: List<ServicePair>) {

    enum class ServiceType {
        WRITE,
        READ,
        SECURE_WRITE,
        SECURE_READ,
        OTA_COMM,
        OTA_DATA,
    }

    /** One characteristic of one service, with the role it plays. */
    class ServicePair(
        val service: UUID,
        val characteristic: UUID,
        val serviceType: ServiceType,
    ) {
        override fun equals(other: Any?): Boolean =
            other is ServicePair && other.service == service && other.characteristic == characteristic &&
                other.serviceType == serviceType

        override fun hashCode(): Int = (service.hashCode() * 31 + characteristic.hashCode()) * 31 + serviceType.hashCode()

        override fun toString(): String = "ServicePair($serviceType, $service/$characteristic)"
    }

    /** The pair for [serviceType]; throws when this set has none. */
    fun getService(serviceType: ServiceType): ServicePair =
        servicePairs.firstOrNull { it.serviceType == serviceType }
            ?: throw NoSuchElementException("No $serviceType characteristic in $this")

    override fun toString(): String = "ServiceUUID($servicePairs)"

    companion object {
        /** The lock's command service. */
        val LOCK_SERVICE: UUID = UUID.fromString("6c6f636b-0000-4000-8000-000000000000")

        /** The lock's firmware-update service. */
        val OTA_SERVICE: UUID = UUID.fromString("6c6f636b-0000-4000-8000-0000000000f0")

        /** Characteristics of a lock. */
        @JvmField
        val LOCK = ServiceUUID(
            listOf(
                ServicePair(LOCK_SERVICE, UUID.fromString("6c6f636b-0000-4000-8000-000000000001"), ServiceType.WRITE),
                ServicePair(LOCK_SERVICE, UUID.fromString("6c6f636b-0000-4000-8000-000000000002"), ServiceType.READ),
                ServicePair(LOCK_SERVICE, UUID.fromString("6c6f636b-0000-4000-8000-000000000003"), ServiceType.SECURE_WRITE),
                ServicePair(LOCK_SERVICE, UUID.fromString("6c6f636b-0000-4000-8000-000000000004"), ServiceType.SECURE_READ),
                ServicePair(OTA_SERVICE, UUID.fromString("6c6f636b-0000-4000-8000-0000000000f1"), ServiceType.OTA_COMM),
                ServicePair(OTA_SERVICE, UUID.fromString("6c6f636b-0000-4000-8000-0000000000f2"), ServiceType.OTA_DATA),
            ),
        )
    }
}
