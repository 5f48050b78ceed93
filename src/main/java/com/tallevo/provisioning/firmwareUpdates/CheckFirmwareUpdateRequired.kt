/*
 * Works out whether a lock needs a firmware update. It first checks that every chipset named in
 * the capabilities response is known. It then gathers the current firmware version of each
 * chipset: the primary comes from a BLE read, and the others come from cached lock info or from
 * the Unity host lock over the connection. Finally it sends a chipset-name to version map to the
 * remote repository and turns the reply into a result. checkForFwUpdates is the entry point; the
 * private helpers run in the order it calls them, and the unityHostLockVersions property is
 * written along the non-standalone path and by the retry loop.
 */
package com.tallevo.provisioning.firmwareUpdates

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.LockInfo
import com.tallevo.ble2.PeripheralInfoCache
import com.tallevo.model.data.capabilities.LockCapabilitiesResponse
import com.tallevo.network.AuResult
import com.tallevo.network.getOrElse
import com.tallevo.provisioning.firmwareUpdates.models.ChipsetFirmwareVersion
import com.tallevo.provisioning.firmwareUpdates.models.UnityHostLockVersions
import com.tallevo.provisioning.firmwareUpdates.models.toFirmwareVersion
import kotlinx.coroutines.delay
import org.json.JSONObject
import unnamed.Chipset
import unnamed.ChipsetIndex

/**
 * Each instance serves one lock, identified by lockId, and reads all of its chipset rules from the
 * capabilities response passed in.
 */
class CheckFirmwareUpdateRequired(
        val lockConnection: Connection,
        private val lockId: String,
        private val lockCapabilitiesResponse : LockCapabilitiesResponse

) {

    /**
     * Left null until the non-standalone branch stores a host lock reply, and reset to null when
     * the retry loop reaches its last attempt.
     */
    var unityHostLockVersions : UnityHostLockVersions? = null

    suspend fun checkForFwUpdates(): AuResult<out CheckFWUpdateRequiredResult> {

        // An unknown chipset name makes this throw rather than return a Failure, so callers must
        // catch it.
        if (!checkChipsetValidity()){
            throw Throwable("Invalid ChipSetType: We cannot Proceed with the Firmware Update Process ")
        }

        val currentFwVersionMap: MutableMap<ChipsetIndex, ChipsetFirmwareVersion> = mutableMapOf()

        // The version read over BLE is always recorded as the primary chipset's version.
        val bleFwVersion = AugustBluetoothManager.getInstance().readBleVersionFromLock()

        // The cached LockInfo supplies the ARM and Z-Wave versions used for the non-primary
        // chipsets.
        val lockInfo = PeripheralInfoCache.getInstance().getLockInfo(lockId)

        // Relies on the validity check above; an unknown index key would still throw a
        // NullPointerException inside the conversion.
        val chipsetMap = convertToChipSetMap()

        // The assignment makes the let block yield Unit, so the elvis branch runs only when there
        // is no PRIMARY entry.
        chipsetMap[ChipsetIndex.PRIMARY]?.let {

            currentFwVersionMap[ChipsetIndex.PRIMARY]= ChipsetFirmwareVersion(it,bleFwVersion.toFirmwareVersion())

        }?: return AuResult.Failure(
                Throwable(
                        "Error UpdatingFW : LockCapabilities Primary Chip Version does not exist"
                )
        )


        val secondaryChipSetType = chipsetMap[ChipsetIndex.SECONDARY]
        val tertiaryChipSetType = chipsetMap[ChipsetIndex.TERTIARY]

        // This map only ever holds SECONDARY and TERTIARY keys, so merging it cannot overwrite the
        // primary version.
        val otherTwoMap = syncNonPrimaryChipsets(lockInfo,secondaryChipSetType,tertiaryChipSetType)

        for((index,chipsetversion) in otherTwoMap){

            currentFwVersionMap[index] = chipsetversion
        }

        val lockModel = lockConnection.lock

        val serial = lockModel.serial

        // A missing serial is treated like a supported one; only the three listed prefixes are
        // refused without asking the server.
        return if (serial == null) {
            checkFwUpdateNeededAPi(currentFwVersionMap)
        } else if (
                (serial.startsWith("L1F")) ||
                (serial.startsWith("L1G")) ||
                (serial.startsWith("L2F"))
        ) {
            AuResult.Failure(Throwable("Unsupported Lock Serial Numbers"))
        } else {
            checkFwUpdateNeededAPi(currentFwVersionMap)
        }
    }

    private suspend fun checkFwUpdateNeededAPi(
            currentFwVersionMap: Map<ChipsetIndex, ChipsetFirmwareVersion>,
    ): AuResult<out CheckFWUpdateRequiredResult> {

        // The keys are chipset names, so if two indices carry the same chipset, the one iterated
        // last supplies the single entry.
        val fwHashMap: MutableMap<String, String> = mutableMapOf()

        for ((_, chipSetAndVersion) in currentFwVersionMap) {

            fwHashMap[chipSetAndVersion.chipset.chipsetName] =
                    chipSetAndVersion.currentFirmwareVersion.value

        }

        Log.d(TAG, "FW Versions Map is ${fwHashMap}")

        // Maps the server reply to a result: an empty updateInfo means already up to date, a null
        // one is a failure, and a non-empty one means an update is required. The empty check comes
        // first because a null list does not satisfy it.
        return when (val firmwareUpdateResponse = August.remoteRepo.checkForFirmwareUpdates(lockId, fwHashMap)) {

            is AuResult.Success -> {

                if (firmwareUpdateResponse.value.updateInfo?.isEmpty() == true) {
                    AuResult.Success(CheckFWUpdateRequiredResult.FirmwareAlreadyUpdated)
                } else if (firmwareUpdateResponse.value.updateInfo == null) {
                    AuResult.Failure(Error("Error: Checking FwUpdate APi call returned no update info"))
                } else {

                    AuResult.Success(
                            CheckFWUpdateRequiredResult.FirmwareUpdateRequired(firmwareUpdateResponse.value.updateInfo!!)
                    )

                }

            }

            is AuResult.Failure -> {

                // Keeps the repository's error only as text in the message of a new Error.
                val error = Error("Error: Checking FwUpdate APi call failed due to ${firmwareUpdateResponse.error}")
                AuResult.Failure(
                        error
                )

            }

        }

    }

    /**
     * Rules run in order of precedence. A YALE_ST1/YALE_ST2 pair or the GNP host lock case returns
     * at once. Otherwise SECONDARY may be set by the Z-Wave rule, then by concurrentBLE below 2
     * (ARM version), then by the non-standalone rule, and the last match wins. For example, zwave
     * true with concurrentBLE 1 leaves the ARM version. TERTIARY is set only by the first two
     * paths.
     */
    private suspend fun syncNonPrimaryChipsets(
            lockInfo: LockInfo,
            secondaryChipset: Chipset?,
            tertiaryChipset: Chipset?
    ): Map<ChipsetIndex, ChipsetFirmwareVersion> {

        // These two cached fields are used together only for the ST1/ST2 pair; later rules read
        // lockInfo again directly.
        val secondFWVersion = lockInfo.armFirmwareVersion
        val tertiaryFWVersion = lockInfo.zwaveFirmwareVersion

        val currentFwVersionMap: MutableMap<ChipsetIndex, ChipsetFirmwareVersion> = mutableMapOf()

        //Update both non-primary chipsets and exit here
        if (secondaryChipset == Chipset.YALE_ST1 && tertiaryChipset == Chipset.YALE_ST2) {

            val version = secondFWVersion.toFirmwareVersion()
            currentFwVersionMap[ChipsetIndex.SECONDARY] = ChipsetFirmwareVersion(secondaryChipset, version)

            val version1 = tertiaryFWVersion.toFirmwareVersion()
            currentFwVersionMap[ChipsetIndex.TERTIARY] = ChipsetFirmwareVersion(tertiaryChipset, version1)


            return currentFwVersionMap

        }

        // The GNP path needs all four conditions: a host lock, a protocol list, "GNP" in that
        // list, and a secondary chipset.
        val excitingProtocolsList = lockCapabilitiesResponse.supportedProtocols

        //Its a Unity Host Lock
        if ((lockCapabilitiesResponse.hostLock != null) &&
                (excitingProtocolsList != null) &&
                (excitingProtocolsList.contains("GNP")) &&
                (secondaryChipset != null)
        ) {
            return handleGnpProtocols(secondaryChipset, tertiaryChipset, currentFwVersionMap)
        }

        if (secondaryChipset != null) {
            if (lockCapabilitiesResponse.zwave == true) {
                val newvalue = lockInfo.zwaveFirmwareVersion.toFirmwareVersion()
                currentFwVersionMap[ChipsetIndex.SECONDARY] = ChipsetFirmwareVersion(secondaryChipset, newvalue)
            }
        }

        if (secondaryChipset != null) {
            if (lockCapabilitiesResponse.concurrentBLE != null) {
                // The non-null check on the line above is what makes this non-null assertion hold.
                if (lockCapabilitiesResponse.concurrentBLE!! < 2) {
                    val newvalue = lockInfo.armFirmwareVersion.toFirmwareVersion()
                    currentFwVersionMap[ChipsetIndex.SECONDARY] = ChipsetFirmwareVersion(secondaryChipset, newvalue)
                }
            }
        }

        //Non-standalone lock: the secondary version comes from the Unity host lock
        if ((lockCapabilitiesResponse.standalone == false) && (secondaryChipset != null)) {

            // A null result after every retry makes this branch throw rather than fall back to the
            // cached versions.
            unityHostLockVersions = getUnityHostLockFwVersion()

            unityHostLockVersions?.let {

                // A secondary chipset whose name contains YALE's name and starts with SECONDARY's
                // name takes the target 2 version; any other secondary chipset takes the main CPU
                // version.
                if ((secondaryChipset.chipsetName.contains(Chipset.YALE.chipsetName)) &&
                        (secondaryChipset.chipsetName.startsWith(Chipset.SECONDARY.chipsetName))

                ) {

                    val newvalue = it.target2Version.toFirmwareVersion()
                    currentFwVersionMap[ChipsetIndex.SECONDARY] = ChipsetFirmwareVersion(secondaryChipset, newvalue)

                } else {

                    val newvalue = it.mainCpuVersion.toFirmwareVersion()
                    currentFwVersionMap[ChipsetIndex.SECONDARY] = ChipsetFirmwareVersion(secondaryChipset, newvalue)


                }

            } ?: throw Exception("Tried Max Attempts for Unity Host Lock Fw ")


        }

        return currentFwVersionMap
    }

    /**
     * Polls the host lock for its versions. Any exception from the send, the cast or a missing
     * JSON key is swallowed and the loop tries again. The range includes HOST_LOCK_MAX_ATTEMPTS,
     * so 9 gives 10 tries, each after a 1000 ms delay. When every try fails, the last attempt has
     * set the property to null, so null is returned.
     */
    private suspend fun getUnityHostLockFwVersion(): UnityHostLockVersions? {

        for (attempt in 0..HOST_LOCK_MAX_ATTEMPTS) {

            if (attempt == HOST_LOCK_MAX_ATTEMPTS) {
                unityHostLockVersions = null
            }

            delay(1000)

            try {

                val result = lockConnection.send(Command.SendUnityFwVersionsCommand)

                // If the result is not a JSONObject, the cast throws and that attempt counts as
                // failed.
                val json = result.getOrElse() as JSONObject

                // All six keys must be present, because getLong throws when one is missing and the
                // reply is then discarded.
                val unityLockFWVersionModel = UnityHostLockVersions(
                        json.getLong(MAINCPUUMPVERSION),
                        json.getLong(MAINCPUTESTVERSION),
                        json.getLong(TARGET2VERSION),
                        json.getLong(TARGET2TestVERSION),
                        json.getLong(TARGET3VERSION),
                        json.getLong(TARGET3TestVERSION)
                )

                return unityLockFWVersionModel

            } catch (e: Throwable) {
                // Retry on the next attempt
            }

        }

        return unityHostLockVersions

    }

    /**
     * The local unityHostLockVersions hides the property, so this path never stores the reply. A
     * HOST_CPU secondary takes the main CPU version, with target 2 for a tertiary whose name
     * contains HOST_CPU (ignoring case). A MATTER secondary takes target 2, with target 3 for such
     * a tertiary.
     */
    private suspend fun handleGnpProtocols(
            secondaryChipset: Chipset?,
            tertiaryChipset: Chipset?,
            currentFwVersionMap: MutableMap<ChipsetIndex, ChipsetFirmwareVersion>
    ): Map<ChipsetIndex, ChipsetFirmwareVersion> {

        val unityHostLockVersions = getUnityHostLockFwVersion()

        unityHostLockVersions?.let {

            when (secondaryChipset) {

                Chipset.HOST_CPU -> {

                    val newvalue = it.mainCpuVersion.toFirmwareVersion()
                    currentFwVersionMap[ChipsetIndex.SECONDARY] = ChipsetFirmwareVersion(secondaryChipset, newvalue)

                    tertiaryChipset?.let { tertiaryChipSet ->

                        if (tertiaryChipSet.chipsetName.contains(Chipset.HOST_CPU.chipsetName,true)) {

                            val newTertiaryValue = it.target2Version.toFirmwareVersion()
                            currentFwVersionMap[ChipsetIndex.TERTIARY] =
                                    ChipsetFirmwareVersion(tertiaryChipset, newTertiaryValue)

                        }

                    }

                }

                Chipset.MATTER -> {

                    val newvalue = it.target2Version.toFirmwareVersion() // Matter FW Version
                    currentFwVersionMap[ChipsetIndex.SECONDARY] = ChipsetFirmwareVersion(secondaryChipset, newvalue)

                    //We need to also figure out if it has hostCPU as the tertiaryChip
                    tertiaryChipset?.let { tertiaryChipSet ->

                        if (tertiaryChipSet.chipsetName.contains(Chipset.HOST_CPU.chipsetName,true)) {

                            val newTertiaryValue = it.target3Version.toFirmwareVersion()
                            currentFwVersionMap[ChipsetIndex.TERTIARY] =
                                    ChipsetFirmwareVersion(tertiaryChipset, newTertiaryValue)

                        }

                    }

                }

                else -> {
                    // Only HOST_CPU and MATTER secondaries are handled when versions are
                    // available; any other chipset fails the whole check.
                    throw IllegalStateException("Unsupported Chipset for this Scenario")
                }

            }

        } ?: kotlin.run {
            // This non-local return ends the function, so when the host lock never answers, only
            // the primary version reaches the server.
            return emptyMap()
        }



        return currentFwVersionMap

    }


    /**
     * Each entry key is matched to a ChipsetIndex key and each value to a Chipset name. A failed
     * match throws through !!, so mapNotNull never drops an entry.
     */
    private fun convertToChipSetMap(): Map<ChipsetIndex, Chipset> {

        return lockCapabilitiesResponse.chipSets?.mapNotNull { (key, value) ->

            Log.d(TAG, "LockCapabilities Response : Chipset : $key -> $value")

            ChipsetIndex.values().firstOrNull {

                it.key == key

            }!! to Chipset.values().firstOrNull {

                it.chipsetName == value

            }!!

        }!!.toMap()
    }

    /**
     * Returns false when chipSets is null or when any name is unknown, through a non-local return
     * from inside the map. An empty chipSets map also gives false, because any() on an empty list
     * is false.
     */
    private fun checkChipsetValidity(): Boolean {


        val map = lockCapabilitiesResponse.chipSets ?: return false


        return map
                .map { entry ->

                    val chipsetName = entry.value

                    val chipSet = Chipset.values().any { it.chipsetName == chipsetName }

                    if (!chipSet) {
                        Log.e(TAG, "Error : $chipsetName is not contained in the supported Chipset List")
                        return false
                    }

                    true

                }.any { it }


    }


    companion object {

        var TAG = CheckFirmwareUpdateRequired::class.java.name
        /**
         * Used as the inclusive upper bound of the retry range, so the real try count is this
         * value plus one.
         */
        var HOST_LOCK_MAX_ATTEMPTS = 9
        var UNITY_LOCK_FW_VERSIONS = "unityLockFWVersions"
        /**
         * Six keys are read as longs from the host lock's version reply: the mp and test versions
         * of the main CPU, target 2 and target 3.
         */
        var MAINCPUUMPVERSION = "mainCPUmpVersion"
        var MAINCPUTESTVERSION = "mainCPUtestVersion"
        var TARGET2VERSION = "target2mpVersion"
        var TARGET2TestVERSION = "target2testVersion"
        var TARGET3VERSION = "target3mpVersion"
        var TARGET3TestVERSION = "target3testVersion"


    }

}
