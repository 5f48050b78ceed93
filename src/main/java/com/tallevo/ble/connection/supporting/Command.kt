package com.tallevo.ble.connection.supporting

import com.tallevo.ble.configurators.Parameter
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.MasterCodeCredential
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.model.supporting.position.DoorPosition
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.proto.JovianOtaProtocol
import java.nio.ByteBuffer

/**
 * This is the base class for all commands that can be sent from inside the SDK to the connected lock.
 */
sealed class Command {
    /**
     * Commands without data are objects, so one shared instance is used for every send and
     * compares equal by identity.
     */
    object GetStatus : Command()

    object GetModuleInfo : Command()

    object GetExternalModuleSerialNumber : Command()

    class GetTelemetry(val value: String): Command()

    object Lock : Command()

    object Unlock : Command()

    object Unlatch : Command()

    object CommitMagnetometerCalibration : Command()

    class CalibrateMagnetometer(
        val lockPosition: LockPosition,
        val doorPosition: DoorPosition,
        val manual: Boolean
    ) : Command()

    object ResetMagnetometer : Command()

    object TurnOffAutoLock : Command()

    object GetAutoLockDuration : Command()

    /**
     * As a data class, two requests with the same duration are equal.
     */
    data class SetAutoLockDuration(val autoLockDuration: Int) : Command()

    object GetNumLockEvents : Command()

    object GetLockEvent : Command()

    object UnityHostFactoryReset : Command()

    data class FactoryResetDefault(val factoryResetParam: Int): Command()

    class DeleteHandshakeKey(val slot: Int) : Command()

    /**
     * This is a plain class, so two instances with the same bytes and slot are still unequal. The
     * array is held as passed, and later writes to it show here.
     */
    class WriteHandshakeKey(val bytes: ByteArray, val slot: Int) : Command()

    /**
     * The star projection accepts a Parameter of any value type, so this command cannot check the
     * value's type itself.
     */
    class GetDoorState(val parameter: Parameter<*>) : Command()

    class GetSetting(val parameter: Parameter<*>) : Command()

    class SetSetting(val parameter: Parameter<*>) : Command()

    class SetSettingBackgroundSync(val name: String, val value: Long) : Command()

    class GetMasterCode(val slot: Int) : Command()

    class SetRTC(val time: Long) : Command()

    class AdjustTimeZone(val timeZoneOffsets: TimeZoneOffsets): Command()

    /**
     * Wraps an arbitrary non-null value as a command.
     */
    class LoopBack<T : Any>(val value: T): Command()

    /**
     * Deprecated: This api will be removed in a future release.  Please use 'CommitCredential(credential)' instead.
     */
    @Deprecated(
        "This api will be removed in a future release.  Please use 'CommitCredential(credential)' instead.",
        ReplaceWith("CommitCredential(credential)", "com.tallevo.model.credentials.Credential")
    )
    /**
     * Every credential command implements CredentialProvider, so handlers can read the credential
     * without matching on each subtype.
     */
    class CommitEntryCode(override val credential: Credential) : Command(), CredentialProvider

    /**
     * Commits a single credential.
     */
    class CommitCredential(override val credential: Credential) : Command(), CredentialProvider

    /**
     * Deprecated: This api will be removed in a future release.  Please use 'DeleteAllPinCredentials(credential)' instead.
     */
    @Deprecated(
        "This api will be removed in a future release.  Please use 'DeleteAllPinCredentials(credential)' instead.",
        ReplaceWith("DeleteAllPinCredentials(credential)")
    )
    object DeleteAllEntryCodes : Command()

    /**
     * Deletes all pin credentials from the lock.
     */
    object DeleteAllPinCredentials: Command()

    /**
     * Deprecated: This api will be removed in a future release.  Please use 'DeleteCredential(credential)' instead.
     */
    @Deprecated(
        "This api will be removed in a future release.  Please use 'DeleteCredential(credential)' instead.",
        ReplaceWith("DeleteCredential(credential)", "com.tallevo.model.credentials.Credential")
    )
    class DeleteEntryCode constructor(override val credential: Credential): Command(), CredentialProvider

    /**
     * Deletes a single credential.
     */
    class DeleteCredential constructor(override val credential: Credential): Command(), CredentialProvider

    /**
     * Deprecated: This api will be removed in a future release.  Please use 'SetCredential(credential)' instead.
     */
    @Deprecated(
        "This api will be removed in a future release.  Please use 'SetCredential(credential)' instead.",
        ReplaceWith("setCredential(credential)", "com.tallevo.model.credentials.Credential")
    )
    class SetEntryCode constructor(override val credential: Credential): Command(), CredentialProvider

    /**
     * Sets or updates a credential that has a schedule.
     */
    class SetCredentialSchedule constructor(override val credential: Credential): Command(), CredentialProvider

    /**
     * Deprecated: This api will be removed in a future release.  Please use 'SetCredentialSchedule(credential)' instead.
     */
    @Deprecated(
        "This api will be removed in a future release.  Please use 'SetCredentialSchedule(credential)' instead.",
        ReplaceWith("setCredentialSchedule(credential)", "com.tallevo.model.credentials.Credential")
    )
    class SetEntryCodeSchedule constructor(override val credential: Credential): Command(), CredentialProvider

    /**
     * Sets or updates a credential.
     */
    class SetCredential constructor(override val credential: Credential): Command(), CredentialProvider

    /**
     * Sets the master code from MasterCodeCredential
     */
    class SetMasterCodeCredential constructor(val masterCodeCredential: MasterCodeCredential): Command()

    /**
     * Schedules the master code from MasterCodeCredential
     */
    class ScheduleMasterCodeCredential constructor(val masterCodeCredential: MasterCodeCredential): Command()

    /**
     * Commits the master code from MasterCodeCredential
     */
    class CommitMasterCodeCredential constructor(val masterCodeCredential: MasterCodeCredential): Command()

    /**
     * Turns Homekit advertising off on the lock.
     */
    object DisableHomeKitAdvertising: Command()

    /**
     * Sends a NoOp to the lock.
     */
    object NoOp : Command()

    /**
     * With no arguments, every ReSyncOperation runs in enum declaration order, and the wrapped
     * command is LoopBack(Unit), which carries no payload. CommandWrapper exposes that inner
     * command through the overridden property.
     */
    class ReSync(
        internal val operations: Array<ReSyncOperation> = ReSyncOperation.values(),
        override val command: Command = LoopBack(Unit)
    ): Command(), CommandWrapper {
        /**
         * values() returns constants in declaration order, so reordering them changes the default
         * ReSync order, and any new constant joins the default set.
         */
        enum class ReSyncOperation {
            OFFLINE_KEYS,
            CREDENTIALS,
            TIME,
            UNITY_HOST_LOCK_INFO
        }
    }

    /**
     * Requests the Unity firmware versions.
     */
    object SendUnityFwVersionsCommand : Command()

    /**
    * Command to write wifi credentials.
    */
    class SendWifiCredentials (
        val ssid: String?,
        val password: String?,
        val lockCapabilitiesResponse: LockCapabilitiesResponse
    ): Command()

    /**
     * Sends a Z-Wave command value.
     */
    class SendZWaveCommand(val zWaveCommand: Int): Command()

    /**
     * Requests lock info from the unity host.
     */
    object SendGetUnityHostLockInfo: Command()


    data class sendJovianCommandAndWait(val protocolCommand: JovianOtaProtocol.Commands): Command()

    /**
     * ByteBuffer equality and hashCode use only the remaining bytes, so moving the buffer's
     * position changes whether two of these compare equal and breaks their use as hash keys.
     */
    data class sendJovianCommandWithBytePayload(val protocolCommand: JovianOtaProtocol.Commands, val payload: ByteBuffer): Command()

    /**
     * Same ByteBuffer rule applies: equals and hashCode follow the buffer's current position and
     * limit.
     */
    data class sendJovianPayload(val payload: ByteBuffer): Command()

    // Set an ad hoc parameter
    data class SendSetParam(val param: String, val value: Int): Command()

    /**
     * The fields match SendSetParam, but data-class equality also compares the class, so the two
     * are never equal.
     */
    data class SendSetParamAndWait(val param: String, val value: Int): Command()


    private companion object {
        private const val TAG = "Command"
    }
}
