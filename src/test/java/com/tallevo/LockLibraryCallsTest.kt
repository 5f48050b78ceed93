/*
 * Drives lock library calls end to end under Robolectric, checking each result against both a
 * simulated Bluetooth lock installed into the activity and the server's JSON records for that
 * lock. setUp starts the server, grants Bluetooth and location permissions, reports an
 * internet-capable network, clears AugustBluetoothManager's static instance, installs the main
 * lock and initializes the SDK for user u-2001 before any test body runs. Suspend calls run on
 * pool threads through io or scanning, while the test thread keeps idling the main looper so that
 * work posted there can run. Connections opened through open() are remembered and closed in
 * tearDown before the server stops.
 */
package com.tallevo

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.norravia.sdk.august.domain.AugustCallback
import com.norravia.sdk.august.usecase.TalleVo
import com.tallevo.ble.configurators.ConfiguratorV1
import com.tallevo.ble.configurators.Parameter
import com.tallevo.ble.configurators.calibration.CalibrationManager
import com.tallevo.ble.configurators.calibration.CalibrationManager.CalibrationStep
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.decorators.LockSyncDaemon
import com.tallevo.ble.connection.decorators.SyncState
import com.tallevo.ble.connection.decorators.models.SyncSubject
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.OfflineKeySynchronizer
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.ble2.proto.UnitySettings
import com.tallevo.device.communication.sync.model.DeviceSyncEvent
import com.tallevo.model.Lock
import biweekly.util.DayOfWeek
import com.google.gson.Gson
import com.tallevo.model.User
import com.tallevo.model.data.manageduser.UserAccessibleLockData
import com.tallevo.model.manageduser.AccessLevel
import com.tallevo.model.manageduser.ConfiguredValue
import com.tallevo.model.manageduser.UserAccessibleLock
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.tallevo.model.data.AddLockToHouseParams
import com.tallevo.model.data.LockInfoResponse
import com.tallevo.provisioning.ProvisionScannerErrorCode
import com.tallevo.provisioning.ProvisioningManagerResult
import com.tallevo.wifiProvisioning.models.managers.SmartModuleManager
import com.tallevo.wifiProvisioning.models.managers.WifiProvisioningState
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.MutableCredentialImpl
import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import com.tallevo.model.supporting.credentials.schedule.ScheduleType
import com.tallevo.network.AuResult
import com.tallevo.provisioning.firmwareUpdates.CheckFWUpdateRequiredResult
import com.tallevo.provisioning.firmwareUpdates.FirmwareUpdateState
import com.tallevo.provisioning.firmwareUpdates.LockFirmwareUpdateManager
import com.tallevo.provisioning.firmwareUpdates.LockFirmwareUpdateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.LockCloud
import standin.StandInServer
import standin.lock.SimulatedLock
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The lock library's public calls that the app does not make yet, against the stand-in lock cloud
 * and a simulated lock under Robolectric's Bluetooth GATT.
 */
@RunWith(RobolectricTestRunner::class)
class LockLibraryCallsTest {

    private lateinit var server: StandInServer
    private lateinit var cloud: LockCloud
    private lateinit var activity: Activity
    private lateinit var lock: SimulatedLock
    /**
     * Holds every connection made by open(), so tearDown can close them; a LockConnection built
     * directly in a test is not added here.
     */
    private val connections = mutableListOf<LockConnection>()
    /**
     * Scope for the collectors started by listenedEvents; tearDown cancels it first, so no
     * collector outlives its test.
     */
    private val listeners = CoroutineScope(Dispatchers.Default)

    @Before
    fun setUp() {
        // Order matters: the server must run before LockCloud can read its API root, key and
        // public key for initializeSdk.
        server = StandInServer.start()
        cloud = LockCloud.of(server)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Grants the Bluetooth and location permissions to the Robolectric application, so
        // permission checks for scanning and connecting pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
        )
        // Gives the active network a capability set containing NET_CAPABILITY_INTERNET, so code
        // that queries ConnectivityManager sees an internet connection.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // Sets the private static field instance to null by reflection before the lock is
        // installed, so a manager left from an earlier test in the same JVM is not carried into
        // this one.
        AugustBluetoothManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The main lock starts with offline key LOADED_KEY in slot 1; the sync tests expect
        // CREATED_KEY to appear in slot 2.
        lock = SimulatedLock(MAC).withOfflineKey(1, LOADED_KEY).install(activity)

        // Expiry is in epoch seconds, one hour ahead: at 1_700_000_000_000 ms the token expires at
        // 1_700_000_000 + 3600 = 1_700_003_600.
        val token = cloud.issueToken("u-2001", System.currentTimeMillis() / 1000 + 3600)
        val init = Recorder()
        // initializeSdk reports through the Recorder callback, and await blocks here, idling the
        // main looper, until it completes.
        TalleVo.initializeSdk(cloud.apiRoot(), cloud.apiKey(), cloud.publicKeyHex(), token, activity, false, init)
        init.await()
    }

    @After
    fun tearDown() {
        // Cancels the listeners, then closes each connection off the main thread while the looper
        // runs, then lets queued main-thread work drain for 100 ms before the server shuts down.
        listeners.cancel()
        io { connections.forEach { it.close() } }
        pump(Duration.ofMillis(100))
        server.close()
    }

    // region One test a job

    @Test
    fun credentialIsCreatedOnTheLockAndDeleted() {
        val connection = open()
        val credentials = CredentialsSynchronizer(connection)
        val created = io { credentials.create(User("u-2001")) }
        // The result maps credential states to lists; the LOADED list also holds the seeded
        // cred-5501, so single picks the one new credential and throws if there is not exactly
        // one.
        val credential = (created as AuResult.Success).value[Credential.State.LOADED]!!.single { it.id != "cred-5501" }
        // The lock's pin table is keyed by slot, so the new PIN must sit at the slot the library
        // reported.
        assertEquals(credential.pin, lock.pins()[credential.slot])
        assertEquals("loaded", cloud.credential(LOCK_ID, credential.id).get("state").asString)

        // Disabling is checked only on the server record, whose state turns to disabled.
        assertTrue(io { credentials.disable(credential) } is AuResult.Success)
        assertEquals("disabled", cloud.credential(LOCK_ID, credential.id).get("state").asString)

        // Deleting clears the lock's slot and removes the server record entirely, so credential
        // returns null.
        assertTrue(io { credentials.delete(credential) } is AuResult.Success)
        assertNull(lock.pins()[credential.slot])
        assertNull(cloud.credential(LOCK_ID, credential.id))
    }

    @Test
    fun offlineKeysAreWrittenAndAcknowledged() {
        val connection = open()
        io { OfflineKeySynchronizer(connection).updateOfflineKeys() }
        // Slot 2 is compared in lower case, so the check does not depend on the case of the hex
        // the lock reports.
        assertEquals(CREATED_KEY, lock.offlineKeys()[2]?.lowercase())
        val keys = cloud.lock(LOCK_ID).getAsJsonObject("offlineKeys")
        // After the write, no key is left waiting in created, and the loaded list names slots 1
        // and 2 in that order.
        assertEquals(0, keys.getAsJsonArray("created").size())
        assertEquals(listOf(1, 2), keys.getAsJsonArray("loaded").map { it.asJsonObject.get("slot").asInt })
    }

    @Test
    fun settingsAreWrittenAndReadBack() {
        val connection = open()
        val settings = ConfiguratorV1(connection.lock, connection)
        // AutoLockTime is stored on the lock as RELOCK_SEC; the read uses a fresh parameter, so 30
        // must come back from the lock.
        val autoLock = Parameter.AutoLockTime().apply { value = 30 }
        assertTrue(io { settings.write(autoLock) } is AuResult.Success)
        assertEquals(30, lock.parameters()["RELOCK_SEC"])
        assertEquals(30, (io { settings.read(Parameter.AutoLockTime()) } as AuResult.Success).value.value)

        // The HIGH volume is stored as VOLUME 2 among the lock's unity parameters, and the read is
        // cast to GNPVolume to reach parameterValue.
        val volume = Parameter.GNPVolume(UnitySettings.UnityVolume.HIGH)
        assertTrue(io { settings.write(volume) } is AuResult.Success)
        assertEquals(2, lock.unityParameters()["VOLUME"])
        val read = (io { settings.read(Parameter.GNPVolume()) } as AuResult.Success).value as Parameter.GNPVolume
        assertEquals(UnitySettings.UnityVolume.HIGH, read.parameterValue)

        // The door-ajar alert time is checked on the server's lock record, not on the lock.
        assertTrue(io { settings.write(Parameter.DoorAjarAlertTime(120)) } is AuResult.Success)
        assertEquals(120, cloud.lock(LOCK_ID).get(Parameter.PARAM_DOOR_AJAR_ALERT_SEC).asInt)
    }

    @Test
    fun calibrationMeasuresTheBoltTeachesDoorSenseAndRestoresAutoLock() {
        val connection = open()
        val calibration = CalibrationManager(connection, LOCK_ID)
        // Door sense is switched on before the steps are built, and the expected sequence includes
        // the three door steps.
        calibration.setDoorSense(true)
        var result = io { calibration.initializeCalibrationSteps() }
        val steps = mutableListOf(result.currentStep)
        // The cap of 10 recorded steps stops the loop if the manager never reaches
        // CalibrationCompleted, and the list assertion then fails.
        while (result.currentStep != CalibrationStep.CalibrationCompleted && steps.size < 10) {
            // The bolt is turned by hand before the manual steps execute, so the lock has a
            // position to report for each.
            if (result.currentStep == CalibrationStep.ManualLock) lock.turnByHand("Locked")
            if (result.currentStep == CalibrationStep.ManualUnlock) lock.turnByHand("Unlocked")
            // The step is copied into a val so the lambda executes exactly the step just recorded,
            // even though result is reassigned.
            val step = result.currentStep
            result = io { calibration.executeCalibration(step) }
            steps += result.currentStep
        }
        assertEquals(
            listOf(
                CalibrationStep.PrepareCalibration, CalibrationStep.ManualLock, CalibrationStep.ManualUnlock,
                CalibrationStep.DoorWideOpen, CalibrationStep.DoorAjar, CalibrationStep.DoorClosed,
                CalibrationStep.AutoCalibration, CalibrationStep.CalibrationCompleted,
            ),
            steps,
        )
        assertEquals("Your lock is calibrated.", result.stepDescription)
        // Measured bolt data: orientation 2 and, per direction, a stall and a target position 1000
        // apart (9800 to 8800 clockwise, 2200 to 3200 counter-clockwise).
        assertEquals(
            mapOf("ORIENTATION" to 2, "STALL_POSITION_CW" to 9800, "TARGET_POSITION_CW" to 8800, "STALL_POSITION_CCW" to 2200, "TARGET_POSITION_CCW" to 3200),
            lock.parameters().filterKeys { it.startsWith("ORIENTATION") || it.contains("_POSITION_") },
        )
        // Auto-lock on the lock is 120 seconds after calibration completes.
        assertEquals(120, lock.autoLockSeconds())

        val settings = ConfiguratorV1(connection.lock, connection)
        // Door sense set during calibration reads back as true, and writing false turns it off on
        // the lock.
        assertEquals(true, (io { settings.read(Parameter.DoorSense()) } as AuResult.Success).value.value)
        assertTrue(io { settings.write(Parameter.DoorSense(false)) } is AuResult.Success)
        assertFalse(lock.doorSense())
    }

    @Test
    fun masterPinIsSetInItsSlotAndReadBack() {
        // editMasterCode stores the given PIN in slot 250 (MASTER_SLOT); createNewMasterCode(6)
        // yields a six-character code, which getMasterCode then returns.
        val manager = August.getMasterCodeManager(LOCK_ID, open(), Dispatchers.IO)
        val edited = io { manager.editMasterCode("97315") }
        assertTrue(edited.toString(), edited is AuResult.Success)
        assertEquals("97315", lock.pins()[MASTER_SLOT])

        val created = io { manager.createNewMasterCode(6) } as AuResult.Success
        assertEquals(6, created.value.masterCode.length)
        val read = io { manager.getMasterCode() }
        assertEquals(created.value.masterCode, (read as AuResult.Success).value)
    }

    @Test
    fun fingerprintIsEnrolledInAFreeSlot() {
        val connection = open()
        // Enrolment for u-2001 puts a fingerprint in the slot the result names, and the server
        // records that credential as loaded.
        val enrol = August.getRegister400FingerprintManager(connection, connection.lock, "u-2001", Dispatchers.IO)
        val enrolled = io { enrol.registerFingerprint() } as AuResult.Success
        assertEquals("fingerprint", lock.fingerprints()[enrolled.value.slot])
        assertEquals("loaded", cloud.credential(LOCK_ID, enrolled.value.id).get("state").asString)
    }

    @Test
    fun firmwareIsFetchedTransferredInstalledAndReported() {
        val connection = open()
        val manager = LockFirmwareUpdateManager(LOCK_ID, connection)
        // The check must report an update required, listing exactly one chip, nordic at 2.2.0,
        // while the server still records 2.1.7.
        val check = io { manager.checkForFirmwareUpdates() }
        val updates = ((check as AuResult.Success).value as CheckFWUpdateRequiredResult.FirmwareUpdateRequired).updateInfo
        assertEquals(listOf("nordic" to "2.2.0"), updates.map { it.chip to it.updateFwVersion })
        assertEquals("2.1.7", cloud.lock(LOCK_ID).getAsJsonObject("firmwareVersions").get("nordic").asString)

        // The update flow is collected to a list; it must end in UpdateSuccess, and its
        // Transferring progress must never decrease and must end at 100.
        val states = io { manager.performFwUpdates(updates, connection).toList() }
        assertEquals(FirmwareUpdateState.UpdateSuccess(mapOf("nordic" to "2.2.0")), states.last())
        val progress = states.filterIsInstance<FirmwareUpdateState.Transferring>().map { it.progress }
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
        assertEquals("2.2.0", lock.installedFirmware())
        assertEquals("2.2.0", cloud.lock(LOCK_ID).getAsJsonObject("firmwareVersions").get("nordic").asString)
    }

    @Test
    fun firmwarePreparationClearsPinsStopsHomeKitAndSetsTheZone() {
        val connection = open()
        // The credential sync first puts the seeded PIN 482915 in slot 5, so the hard reset has a
        // PIN to clear.
        val repository = LockFirmwareUpdateRepository(August.getRemoteRepo(), LOCK_ID)
        io { CredentialsSynchronizer(connection).sync() }
        assertEquals("482915", lock.pins()[5])
        val capabilities = (io { August.getRemoteRepo().getLockCapabilitiesFromLockId(LOCK_ID) } as AuResult.Success).value
        // The hard reset is given the lock capabilities fetched from the server and must leave the
        // lock with no PINs.
        assertEquals(AuResult.Success(Unit), io { repository.handleZWaveHardReset(connection, capabilities.lockCapabilitiesResponse!!) })
        assertTrue(lock.pins().isEmpty())
        assertEquals(AuResult.Success(Unit), io { repository.disableHomeKitAdvertising(connection) })
        assertFalse(lock.homeKitAdvertising())
        assertEquals(AuResult.Success(Unit), io { repository.updateTimeZones(connection) })
        val zone = java.util.TimeZone.getDefault().id
        // The lock gets the default zone's current UTC offset in seconds as initial (for example
        // 7200 at UTC+2), and the server stores the zone id.
        assertEquals(java.time.ZoneId.of(zone).rules.getOffset(java.time.Instant.now()).totalSeconds, lock.timeZone().getInt("initial"))
        assertEquals(zone, cloud.lock(LOCK_ID).get("timeZone").asString)
    }

    @Test
    fun syncDaemonSyncsOnStartOnRequestAndStops() {
        val daemon = LockSyncDaemon(open(), listenedEvents())
        // start returns true only when it starts the daemon; a second start returns false.
        assertTrue(io { daemon.start() })
        assertFalse(io { daemon.start() })
        // Starting syncs on its own: the offline key appears in slot 2 and the seeded PIN appears
        // in slot 5 without any request.
        waitUntil { lock.offlineKeys()[2] != null && lock.pins()[5] != null }
        assertEquals(CREATED_KEY, lock.offlineKeys()[2]?.lowercase())

        // A hand turn creates one lock event, and the EventLog sync uploads it as manual_unlock.
        lock.turnByHand("Unlocked")
        assertTrue(io { daemon.requestSync(setOf(SyncSubject.EventLog)) } is AuResult.Success)
        assertEquals(listOf("manual_unlock"), cloud.events(LOCK_ID).map { it.get("action").asString })
        // stop, like start, returns false when the daemon is already stopped, which leaves the
        // sync state at Idle.
        assertTrue(io { daemon.stop() })
        assertFalse(io { daemon.stop() })
        assertEquals(SyncState.Idle, daemon.observeSyncState().value)
    }

    @Test
    fun provisioningFindsNearbyLocksAndAddsTheNewOneToTheHouse() {
        // Two locks advertise at different strengths: the new one at -48 and the main one at -70.
        SimulatedLock(NEW_MAC).install(activity).advertise(activity, NEW_LOCK_ID, -48)
        lock.advertise(activity, LOCK_ID, -70)
        val provisioning = August.getProvisioningManager()
        // The scan result maps each advertised lock id to its RSSI; scanning speeds up the looper
        // clock so the timed scan ends quickly.
        val nearby = scanning { provisioning.scanForNearbyLocks() } as ProvisioningManagerResult.SuccessWithRssiMap
        assertEquals(mapOf(LOCK_ID to -70, NEW_LOCK_ID to -48), nearby.lockIdRssiMap)

        // Adding by serial returns the lock's id, house and name, and the server lists u-2001 as
        // the first user of the new lock.
        val added = scanning { provisioning.addLockToHouse(NEW_SERIAL, AddLockToHouseParams(NEW_LOCK_ID, "h-204", "Storage")) }
        assertEquals(ProvisioningManagerResult.Success(LockInfoResponse(NEW_LOCK_ID, "h-204", "Storage")), added)
        assertEquals("u-2001", cloud.lock(NEW_LOCK_ID).getAsJsonArray("users")[0].asJsonObject.get("id").asString)
    }

    @Test
    fun integratedWifiGetsABridgeAndTheNetworkAndIsDisconnected() {
        // The main lock's manager is the Wi-Fi provisioning kind, so it can be cast to
        // WifiProvisioningManager.
        val manager = (io { SmartModuleManager.create(LOCK_ID) } as AuResult.Success).value as SmartModuleManager.WifiProvisioningManager
        // Setup joins the lock to the network and stores the returned bridge id on the server;
        // disconnecting removes the bridge again.
        val bridge = io { manager.setupWifiWithCredentials("Unit204-Home", "correct horse") }
        val bridgeId = (bridge as AuResult.Success).value.id
        assertEquals("Unit204-Home", lock.wifiNetwork())
        assertEquals(bridgeId, cloud.lock(LOCK_ID).getAsJsonObject("bridge").get("id").asString)

        assertEquals(AuResult.Success(WifiProvisioningState.DisconnectWifiSuccess), io { manager.disconnectWifiBridge(LOCK_ID) })
        assertFalse(cloud.lock(LOCK_ID).has("bridge"))
    }

    @Test
    fun aWifiPasswordTheLockRefusesLeavesNoBridge() {
        val integrated = (io { SmartModuleManager.create(LOCK_ID) } as AuResult.Success).value as SmartModuleManager.WifiProvisioningManager
        // The main lock refuses the password short, and no bridge is stored for it.
        assertTrue(io { integrated.setupWifiWithCredentials("Unit204-Home", "short") } is AuResult.Failure)
        assertFalse(cloud.lock(LOCK_ID).has("bridge"))

        // A second lock with a Wi-Fi module, installed with the callback that reports its bridge
        // as connected, also refuses short and gets no bridge.
        SimulatedLock(OTHER_MAC).withOfflineKey(1, OTHER_KEY).withModule("MODULE_TYPE_WIFI")
            .withInternet(cloud::bridgeConnected).install(activity)
        val module = (io { SmartModuleManager.create(OTHER_LOCK_ID) } as AuResult.Success).value as SmartModuleManager.WifiProvisioningManager
        assertTrue(io { module.setupWifiWithCredentials("Unit311-Home", "short") } is AuResult.Failure)
        assertFalse(cloud.lock(OTHER_LOCK_ID).has("bridge"))
    }

    @Test
    fun wifiModuleGetsABridgeThatComesOnline() {
        // withInternet(cloud::bridgeConnected) lets the module report its bridge to the server, so
        // the stored status reads online.
        val other = SimulatedLock(OTHER_MAC).withOfflineKey(1, OTHER_KEY).withModule("MODULE_TYPE_WIFI")
            .withInternet(cloud::bridgeConnected).install(activity)
        val manager = (io { SmartModuleManager.create(OTHER_LOCK_ID) } as AuResult.Success).value as SmartModuleManager.WifiProvisioningManager
        val bridge = io { manager.setupWifiWithCredentials("Unit311-Home", "correct horse") }
        assertEquals("Unit311-Home", other.wifiNetwork())
        val stored = cloud.lock(OTHER_LOCK_ID).getAsJsonObject("bridge")
        assertEquals((bridge as AuResult.Success).value.id, stored.get("id").asString)
        assertEquals("online", stored.getAsJsonObject("status").get("currentState").asString)
    }

    @Test
    fun zWaveModuleIsIncludedAndExcluded() {
        val other = SimulatedLock(OTHER_MAC).withOfflineKey(1, OTHER_KEY).withModule("MODULE_TYPE_ZWAVE").install(activity)
        // A Z-Wave module yields ZWaveSmartModuleManager, which reports not enrolled before
        // include.
        val manager = (io { SmartModuleManager.create(OTHER_LOCK_ID) } as AuResult.Success).value as SmartModuleManager.ZWaveSmartModuleManager
        assertEquals(AuResult.Success(false), io { manager.isEnrolled() })

        // include marks the module as joined on the lock and ENROLLED on the server; exclude
        // reverses both.
        assertTrue(io { manager.include(10) } is AuResult.Success)
        assertTrue(other.moduleJoined())
        assertEquals("ENROLLED", cloud.lock(OTHER_LOCK_ID).getAsJsonObject("module").get("status").asString)

        assertTrue(io { manager.exclude(10) } is AuResult.Success)
        assertFalse(other.moduleJoined())
        assertEquals("UNENROLLED", cloud.lock(OTHER_LOCK_ID).getAsJsonObject("module").get("status").asString)
    }

    @Test
    fun managedUserLockReadsAccessAndKeepsOnlyLimitingPinRules() {
        // Gson builds the data from JSON: three PIN schedules, an alarm schedule, and access
        // fields that are set, empty, pending and beta.
        val data = Gson().fromJson(
            """{"lockId":"$LOCK_ID","lockName":"Unit 204 Front Door","accessLevel":"manager","entryCode":"configured",
               "rfidAccess":"","fingerprintAccess":"pending","face":"beta","rules":{"lockPinCredentialsSchedule":[
               {"accessType":"always","state":"LOADED"},{"accessType":"always","state":"DELETING"},
               {"accessType":"recurring","accessRecurrence":"RRULE:FREQ=WEEKLY;BYDAY=MO,WE","state":"LOADED"}],
               "alarmSchedules":{"accessType":"temporary","accessTimes":"DTSTART=2026-12-24T15:00:00.000Z;DTEND=2026-12-26T15:00:00.000Z"}}}""",
            UserAccessibleLockData::class.java,
        )
        val managed = UserAccessibleLock(data, "u-2001")
        assertEquals(AccessLevel.MANAGER, managed.accessLevel)
        // The entry-code value configured maps to CONFIGURED, the empty string to NOT_CONFIGURED,
        // pending to PENDING and beta to UNKNOWN.
        assertEquals(listOf(ConfiguredValue.CONFIGURED, ConfiguredValue.NOT_CONFIGURED, ConfiguredValue.PENDING, ConfiguredValue.UNKNOWN),
            listOf(managed.entryCode, managed.rfidAccess, managed.fingerprintAccess, managed.face))
        // Of the three PIN schedules, the loaded always entry is gone; the deleting always entry
        // stays first and the recurring one second.
        assertEquals(listOf(Credential.State.DELETING, Credential.State.LOADED), managed.rules.lockPinCredentialsSchedule.map { it.state })
        // The kept recurring rule parses back to its two days, MO and WE.
        val weekly = Rule.parseRRuleFromString(managed.rules.lockPinCredentialsSchedule[1].recurrence)!!
        assertEquals(2, weekly.value.byDay.size)
        assertEquals("temporary", managed.rules.alarmSchedules?.accessType)
        assertTrue(managed.rules.otherSchedules.isEmpty())

        // Log's switch is flipped both ways and read back each time.
        Log.disable()
        assertFalse(Log.enabled)
        Log.enable()
        assertTrue(Log.enabled)
    }

    // endregion

    // region Rules

    @Test
    fun temporaryAndWeeklySchedulesReachTheLockAndADaylessOneIsRefused() {
        val connection = open()
        val credentials = CredentialsSynchronizer(connection)
        // The cached lock must hold exactly one entry code, the seeded PIN in slot 5, so copies of
        // it can be loaded with different schedules.
        val seeded = cachedCredential(connection.lock)
        val start = DateTime(2026, 12, 24, 15, 0, DateTimeZone.UTC)
        val temporary = seeded.copy(accessSchedule = AccessSchedule().apply {
            type = ScheduleType.Temporary
            startDateTime = start
            endDateTime = start.plusDays(2)
        })
        assertTrue(io { credentials.load(temporary) } is AuResult.Success)
        // The temporary window reaches slot 5 as start and end in epoch seconds, alongside an
        // access type of 129.
        val schedule = lock.schedules()[5]!!
        assertEquals(129, schedule.getInt("accessType"))
        assertEquals(start.millis / 1000, schedule.getLong("start"))
        assertEquals(start.plusDays(2).millis / 1000, schedule.getLong("end"))

        // STARTSEC 28800 and ENDSEC 64800 are 08:00 and 18:00 in seconds of the day; the access
        // type must have one bit set at each listed day's DayOfWeek ordinal.
        val weekly = seeded.copy(accessSchedule = AccessSchedule("Recurring", "STARTSEC=28800;ENDSEC=64800", "RRULE:FREQ=WEEKLY;BYDAY=MO,WE", null))
        assertTrue(io { credentials.load(weekly) } is AuResult.Success)
        assertEquals((1 shl DayOfWeek.MONDAY.ordinal) or (1 shl DayOfWeek.WEDNESDAY.ordinal), lock.schedules()[5]!!.getInt("accessType"))
        // the cloud's iCalendar form of the same weekly rule
        val calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nDTSTART:20261224T080000Z\r\nDTEND:20261224T180000Z\r\n" +
            "RRULE:FREQ=WEEKLY;BYDAY=TU,TH\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // The iCalendar form goes in the fourth argument, with DTSTART and DTEND at the same 08:00
        // and 18:00, and it must set the TU and TH bits.
        assertTrue(io { credentials.load(seeded.copy(accessSchedule = AccessSchedule("Recurring", null, null, calendar))) } is AuResult.Success)
        assertEquals((1 shl DayOfWeek.TUESDAY.ordinal) or (1 shl DayOfWeek.THURSDAY.ordinal), lock.schedules()[5]!!.getInt("accessType"))

        // A recurring schedule with times but no days is refused, and the lock keeps the old PIN
        // rather than 111222.
        val dayless = seeded.copy(pin = "111222", accessSchedule = AccessSchedule().apply {
            type = ScheduleType.Recurring
            startDateTime = start
            endDateTime = start.plusHours(8)
        })
        assertTrue(io { credentials.update(dayless) } is AuResult.Failure)
        assertEquals("482915", lock.pins()[5])
    }

    @Test
    fun parameterTheLockLacksIsAFailure() {
        val connection = open()
        // Reading a parameter the lock does not have returns a Failure, not an exception.
        assertTrue(io { ConfiguratorV1(connection.lock, connection).read(Parameter.LatchPullTime()) } is AuResult.Failure)
    }

    @Test
    fun pinUpdateOnALockWithoutAtomicPinsLeavesTheNewPinOnTheLockAndInTheCloud() {
        // The second lock starts with no entry codes, so single takes the credential just created.
        val other = SimulatedLock(OTHER_MAC).withOfflineKey(1, OTHER_KEY).install(activity)
        val credentials = CredentialsSynchronizer(open(OTHER_LOCK_ID))
        val created = (io { credentials.create(User("u-2001")) } as AuResult.Success).value[Credential.State.LOADED]!!.single()
        // The cast to MutableCredentialImpl is needed for copy; after the update, the lock's slot
        // and the server both hold 246810.
        val changed = (created as MutableCredentialImpl).copy(pin = "246810")
        assertTrue(io { credentials.update(changed) } is AuResult.Success)
        assertEquals("246810", other.pins()[changed.slot])
        assertEquals("246810", cloud.credential(OTHER_LOCK_ID, changed.id).get("pin").asString)
    }

    @Test
    fun calibrationWithoutABoltTurnIsRefusedAndWritesNoAngles() {
        val connection = open()
        val calibration = CalibrationManager(connection, LOCK_ID)
        // Door sense is not enabled and the bolt is never turned by hand, so executing
        // ManualUnlock returns UnsupportedCalibrationStep.
        io { calibration.initializeCalibrationSteps() }
        assertEquals(CalibrationStep.ManualLock, io { calibration.executeCalibration(CalibrationStep.PrepareCalibration) }.currentStep)
        assertEquals(CalibrationStep.ManualUnlock, io { calibration.executeCalibration(CalibrationStep.ManualLock) }.currentStep)
        val refused = io { calibration.executeCalibration(CalibrationStep.ManualUnlock) }
        assertEquals(CalibrationStep.UnsupportedCalibrationStep, refused.currentStep)
        // Only ORIENTATION 0 is present afterwards: no stall or target positions were written.
        assertEquals(mapOf("ORIENTATION" to 0), lock.parameters().filterKeys { it.startsWith("ORIENTATION") || it.contains("_POSITION_") })
    }

    @Test
    fun provisioningRefusesALockAlreadyInTheUsersHouse() {
        lock.advertise(activity, LOCK_ID, -60)
        // The main lock already belongs to u-2001's house, so adding it by SERIAL fails with
        // DEVICE_PROVISIONED_TO_USER.
        val refused = scanning { August.getProvisioningManager().addLockToHouse(SERIAL, AddLockToHouseParams(LOCK_ID, "h-204")) }
        assertEquals(ProvisioningManagerResult.Failure(ProvisionScannerErrorCode.DEVICE_PROVISIONED_TO_USER), refused)
    }

    @Test
    fun aConnectionStillScanningForItsLockFailsWhenAProvisioningScanReplacesItsScan() {
        // The lock's macAddress is set to null by reflection, so the connection has to scan for
        // the lock by its id.
        val unaddressed = cachedLock().also { Lock::class.java.getDeclaredField("macAddress").apply { isAccessible = true }.set(it, null) }
        val connection = LockConnection(unaddressed)
        // open runs on its own thread, so the test can start a provisioning scan while the
        // connection is still scanning; this connection is not added to connections.
        val opening = CompletableFuture.supplyAsync { runBlocking { connection.open() } }
        waitUntil { AugustBluetoothManager.getInstance().state == AugustBluetoothManager.State.Scanning_ForLockId }
        lock.advertise(activity, LOCK_ID, -60)
        assertTrue(scanning { August.getProvisioningManager().scanForNearbyLocks() } is ProvisioningManagerResult.SuccessWithRssiMap)
        // Once the provisioning scan has run, the pending open must resolve to Failure rather than
        // hang.
        assertTrue(waitFor(opening) is AuResult.Failure)
    }

    @Test
    fun wifiSetupIsRefusedWhileTheLockHasABridge() {
        val manager = (io { SmartModuleManager.create(LOCK_ID) } as AuResult.Success).value as SmartModuleManager.WifiProvisioningManager
        assertTrue(io { manager.setupWifiWithCredentials("Unit204-Home", "correct horse") } is AuResult.Success)
        val bridgeId = cloud.lock(LOCK_ID).getAsJsonObject("bridge").get("id").asString

        // A switch while a bridge exists fails, leaving the lock on its first network and the
        // server with the same bridge id.
        val again = io { manager.switchWifiNetwork("Unit204-Guest", "battery staple") }
        assertTrue(again is AuResult.Failure)
        assertEquals("Unit204-Home", lock.wifiNetwork())
        assertEquals(bridgeId, cloud.lock(LOCK_ID).getAsJsonObject("bridge").get("id").asString)
    }

    @Test
    fun userWithoutAccessGetsNoCredential() {
        val connection = open()
        // u-2002 has no access to the lock: create fails, no message containing KEYCODE reaches
        // the lock, and the server keeps only the seeded credential.
        val result = io { CredentialsSynchronizer(connection).create(User("u-2002")) }
        assertTrue(result is AuResult.Failure)
        assertTrue(lock.received().none { it.contains("KEYCODE") })
        assertEquals(1, cloud.lock(LOCK_ID).getAsJsonArray("credentials").size())
    }

    @Test
    fun garbledFirmwareChunkIsCaughtByItsChecksumAbortedAndSentAgain() {
        val connection = open()
        val manager = LockFirmwareUpdateManager(LOCK_ID, connection)
        val updates = ((io { manager.checkForFirmwareUpdates() } as AuResult.Success).value
            as CheckFWUpdateRequiredResult.FirmwareUpdateRequired).updateInfo
        // One chunk is corrupted before the update starts; exactly one UpdateFailed state is
        // expected, followed by an abort, a resend and final success.
        lock.garbleNextFirmwareChunk()

        val states = io { manager.performFwUpdates(updates, connection).toList() }
        val failure = states.filterIsInstance<FirmwareUpdateState.UpdateFailed>()
        assertEquals(1, failure.size)
        assertTrue(lock.received().contains("OTA_7")) // ABORT
        assertTrue(states.last() is FirmwareUpdateState.UpdateSuccess)
        assertEquals("2.2.0", lock.installedFirmware())
    }

    @Test
    fun suppressedAutoSyncWaitsForTheRelease() {
        val daemon = LockSyncDaemon(open(), listenedEvents())
        // Keys are suppressed before start, so the first sync loads the PIN in slot 5 and returns
        // to Idle while slot 2 stays empty.
        val suppression = io { daemon.suppressSync(setOf(SyncSubject.Keys), "test") }
        assertTrue(io { daemon.start() })
        waitUntil { lock.pins()[5] != null && daemon.observeSyncState().value == SyncState.Idle }
        assertNull(lock.offlineKeys()[2])

        // Releasing the suppression lets the key sync run, and CREATED_KEY then lands in slot 2.
        suppression.release()
        waitUntil { lock.offlineKeys()[2] != null }
        assertEquals(CREATED_KEY, lock.offlineKeys()[2]?.lowercase())
        io { daemon.stop() }
    }

    // endregion

    // region Helpers

    private fun cachedLock(id: String = LOCK_ID): Lock = (io { August.getRemoteRepo().lock(id) } as AuResult.Success).value

    /**
     * Flattens the entry codes across all states and requires exactly one; the cast lets tests
     * copy it with a new schedule or PIN.
     */
    private fun cachedCredential(lock: Lock) = lock.entryCodes.values.flatten().single() as MutableCredentialImpl

    /**
     * Fetches the lock from the remote repo, opens a connection to it and asserts success, using
     * the result's text as the failure message.
     */
    private fun open(id: String = LOCK_ID): LockConnection {
        val connection = LockConnection(cachedLock(id))
        val opened = io { connection.open() }
        assertTrue(opened.toString(), opened is AuResult.Success)
        connections += connection
        return connection
    }

    /** A sync event flow with a listener (the daemon syncs only while someone listens). */
    private fun listenedEvents(): MutableStateFlow<DeviceSyncEvent> {
        // MutableStateFlow needs an initial value, so it starts with DateTimeUpdated("none");
        // waiting for subscriptionCount makes sure the collector is attached before the flow is
        // returned.
        val events = MutableStateFlow<DeviceSyncEvent>(DeviceSyncEvent.DateTimeUpdated("none"))
        listeners.launch { events.collect {} }
        waitUntil { events.subscriptionCount.value > 0 }
        return events
    }

    /**
     * Polls the condition every 10 ms on a pool thread; waitFor keeps the looper idling meanwhile
     * and gives up after 30 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = waitFor(CompletableFuture.supplyAsync {
        while (!condition()) Thread.sleep(10)
    })

    /**
     * Each round advances the main looper's clock by 5 ms and runs what falls due, so callbacks
     * posted there can complete the future.
     */
    private fun <T> waitFor(future: CompletableFuture<T>): T {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (!future.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
            // After 30 seconds of wall time, check throws IllegalStateException with Timed out;
            // get rethrows a failure of the block inside an ExecutionException.
            check(System.nanoTime() < deadline) { "Timed out" }
        }
        return future.get()
    }

    /** Runs [block] (a Bluetooth scan of some seconds) while the main looper's clock runs fast. */
    private fun <T> scanning(block: suspend () -> T): T {
        // Each round advances the looper by 100 ms but sleeps only 5 ms, so looper time runs about
        // 20 times faster than wall time, and a 10-second scan passes in roughly half a second;
        // there is no deadline here.
        val future = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!future.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        return future.get()
    }

    /** Runs [block] off the main thread while the main looper runs, and returns its result. */
    private fun <T> io(block: suspend () -> T): T = waitFor(CompletableFuture.supplyAsync { runBlocking { block() } })

    /**
     * Idles the looper in 5 ms steps for the given wall time, whether or not any work is pending.
     */
    private fun pump(time: Duration) {
        val end = System.nanoTime() + time.toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    /**
     * Completes initialization: the latch is released only when the SDK reports success.
     */
    private class Recorder : AugustCallback {
        private val done = CountDownLatch(1)

        /**
         * Progress messages are ignored; only the completion matters.
         */
        override fun onOperationUpdate(message: String) {}

        override fun onOperationComplete(success: Boolean, data: String?, message: String) {
            // An unsuccessful completion throws with the SDK's message on the callback's thread
            // and leaves the latch closed, so await then times out.
            check(success) { message }
            done.countDown()
        }

        /**
         * Waits 5 ms on the latch per round and idles the looper between rounds, failing with SDK
         * not configured after 30 seconds.
         */
        fun await() {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (!done.await(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
                check(System.nanoTime() < deadline) { "SDK not configured" }
            }
        }
    }

    // endregion

    private companion object {
        /**
         * The main lock: id, MAC, the offline key installed in slot 1, the key expected in slot 2,
         * the slot read for the master PIN and the serial used when re-adding it.
         */
        const val LOCK_ID = "9F4C21D0A7B34E58"
        const val MAC = "D4:6C:6C:00:20:41"
        const val LOADED_KEY = "21e8a87f453e8a90c05ce7fccc46a7fa"
        const val CREATED_KEY = "258ad841016217df40b7324abe297daf"
        const val MASTER_SLOT = 250
        const val SERIAL = "L3M2041187"
        /**
         * A second lock, which only advertises during the provisioning test.
         */
        const val NEW_LOCK_ID = "C51A7E2093D44B07"
        const val NEW_MAC = "D4:6C:6C:00:50:03"
        const val NEW_SERIAL = "L3M5000311"
        /**
         * A third lock, used for the module and PIN-update tests and installed with its own key in
         * slot 1.
         */
        const val OTHER_LOCK_ID = "3B7E90C15D2F4A61"
        const val OTHER_MAC = "D4:6C:6C:00:31:10"
        const val OTHER_KEY = "9c51e0d2b7a4f3186e2d0c9b8a7f6e5d"
    }
}
