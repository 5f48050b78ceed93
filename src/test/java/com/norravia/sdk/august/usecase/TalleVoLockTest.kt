/*
 * Runs TalleVo and the LockProvider, ConnectionProvider and LockOperator calls against a LockCloud
 * on a fresh StandInServer and a SimulatedLock installed in a bare activity. Each test first calls
 * configure, which initializes the SDK with a new token and waits for the init callback. It then
 * runs an operation either through the callback API (call, which returns an Outcome) or through
 * suspend functions (io). Both helpers keep running the main looper while they wait, because
 * Bluetooth callbacks are delivered there. Checks read the simulated lock's commands and state and
 * the cloud's recorded operations, events and credentials, and tearDown closes connections and
 * drops the cached lock.
 */
package com.norravia.sdk.august.usecase

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.norravia.sdk.august.domain.AugustCallback
import com.tallevo.ble.connection.Connection
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.model.Lock
import kotlinx.coroutines.runBlocking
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The lock library's jobs through the SDK's TalleVo, against the stand-in lock cloud (HTTPS, pinned
 * key) and a simulated lock under Robolectric's Bluetooth GATT.
 */
@RunWith(RobolectricTestRunner::class)
class TalleVoLockTest {

    private lateinit var server: StandInServer
    private lateinit var cloud: LockCloud
    private lateinit var activity: Activity
    private lateinit var lock: SimulatedLock

    @Before
    fun setUp() {
        server = StandInServer.start()
        cloud = LockCloud.of(server)
        // A bare activity supplies the SDK's context and the host the simulated lock is installed
        // into.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Grants the Bluetooth and location permissions the SDK's scan and connect paths check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
        )
        // The phone is online (Wi-Fi with internet).
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The internet capability is attached to the active network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // The SDK's singletons outlive a test; each test starts from a fresh Bluetooth manager.
        AugustBluetoothManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The lock holds LOADED_KEY in offline slot 1, the slot the cloud data reports as loaded.
        lock = SimulatedLock(MAC).withOfflineKey(1, LOADED_KEY).install(activity)
    }

    @After
    fun tearDown() {
        // closeAllConnections suspends, so it runs through io.
        io { TalleVo.closeAllConnections() }
        LockProvider.unCache(LOCK_ID)
        // Gives disconnect callbacks time to run before the server closes.
        pump(Duration.ofMillis(200))
        server.close()
    }

    @Test
    fun configurePinsTheGivenServerKey() {
        val init = configure()
        assertEquals("SDK initialization successful", init.message)
        // A battery read only succeeds when the key pinned at init matched the server's.
        assertTrue(batteryOf(LOCK_ID).success)

        // Without a pubKey the fixed key is pinned, which the stand-in cloud does not hold.
        LockProvider.unCache(LOCK_ID)
        // The cached lock was dropped above, so this battery read goes back to the server under
        // the new pin.
        configure(pubKey = null)
        val refused = batteryOf(LOCK_ID)
        assertFalse(refused.success)
    }

    @Test
    fun cloudLockDataCarriesWhatTheConnectionNeeds() {
        configure()
        // The result's progressObject carries the Lock when the result has not failed.
        val result = io { LockProvider.get(LOCK_ID) }
        assertFalse(result.message, result.isFailed)
        val fetched = result.progressObject as Lock
        assertEquals(MAC, fetched.macAddress)
        // single() fails unless exactly one key is loaded.
        assertEquals(1, fetched.offlineKeys.loaded.single().slot)
        // Entry codes are flattened across all groups, and exactly one PIN is expected.
        assertEquals("482915", fetched.entryCodes.values.flatten().single().pin)
    }

    @Test
    fun connectAuthorizesReadsStatusAndCloses() {
        configure()
        val fetched = io { LockProvider.get(LOCK_ID) }.progressObject as Lock
        val opened = io { ConnectionProvider.get(fetched) }
        assertFalse(opened.message, opened.isFailed)
        val connection = opened.progressObject as Connection
        assertTrue(connection.isConnected)
        assertEquals(LOCK_ID, TalleVo.getConnectedLockId())
        // The first three commands must be the offline init, the proof and the status read, in
        // that order.
        assertEquals(listOf("SEC_OFFLINE_INIT", "SEC_OFFLINE_PROOF", "GET_LOCK_STATUS"), lock.received().take(3))

        io { TalleVo.closeAllConnections() }
        pump(Duration.ofMillis(200))
        assertFalse(connection.isConnected)
        assertNull(TalleVo.getConnectedLockId())
        // Closing sends SECURITY_TERMINATE to the lock.
        assertTrue(lock.received().contains("SECURITY_TERMINATE"))
    }

    @Test
    fun unlockLockAndReadStateAreReportedToTheCloud() {
        configure()
        // call passes a fresh Recorder as the callback and waits for its outcome.
        val unlocked = call { TalleVo.unlockLock(LOCK_ID, it) }
        assertTrue(unlocked.message, unlocked.success)
        assertEquals("Unlocked", lock.lockState())

        val state = call { TalleVo.fetchLockState(LOCK_ID, it) }
        assertTrue(state.message, state.success)
        // The reported state is JSON with an upper-case value, while the lock's own state reads
        // "Unlocked".
        assertEquals("{\"lockState\":\"UNLOCKED\"}", state.data)

        val locked = call { TalleVo.lockLock(LOCK_ID, it) }
        assertTrue(locked.message, locked.success)
        assertEquals("Locked", lock.lockState())
        // The cloud records the unlock and the lock in order; reading the state records no
        // operation.
        assertEquals(listOf("UNLOCK", "LOCK"), cloud.operations(LOCK_ID))
    }

    @Test
    fun batteryIsReadFromTheCloudAsPercent() {
        configure()
        val battery = batteryOf(LOCK_ID)
        assertTrue(battery.message, battery.success)
        // The cloud's level is reported unrounded as batteryPercentage.
        assertEquals("{\"batteryPercentage\":87.6}", battery.data)
    }

    @Test
    fun syncUploadsNewEventsOncePushesCredentialsAndSetsTime() {
        configure()
        // Two turns by hand leave two unread events in the lock.
        lock.turnByHand("Unlocked")
        lock.turnByHand("Locked")

        val synced = call { TalleVo.syncLock(LOCK_ID, "America/New_York", it) }
        assertTrue(synced.message, synced.success)
        // The events are uploaded in the order they happened.
        assertEquals(listOf("manual_unlock", "manual_lock"), cloud.events(LOCK_ID).map { it.get("action").asString })
        assertEquals(0, lock.unreadEvents())
        // Entry 5 of the lock's PINs holds the cloud's entry code.
        assertEquals("482915", lock.pins()[5])
        assertEquals("loaded", cloud.credential(LOCK_ID, "cred-5501").get("state").asString)
        // The lock's clock, in seconds, must be within 60 s of now.
        assertTrue(Math.abs(lock.clock() - System.currentTimeMillis() / 1000) < 60)
        // The offset is taken at this instant, so the check holds on either side of a
        // daylight-saving change.
        val newYork = java.time.ZoneId.of("America/New_York").rules.getOffset(java.time.Instant.now()).totalSeconds
        assertEquals(newYork, lock.timeZone().getInt("initial"))

        // A second sync finds no unread events: nothing is uploaded twice.
        val again = call { TalleVo.syncLock(LOCK_ID, null, it) }
        // A null zone still lets the sync succeed.
        assertTrue(again.message, again.success)
        assertEquals(2, cloud.events(LOCK_ID).size)
    }

    @Test
    fun backgroundSyncWritesNewKeysAndKeepsTheLinkAlive() {
        configure()
        val fetched = io { LockProvider.get(LOCK_ID) }.progressObject as Lock
        val opened = io { ConnectionProvider.getWithBackgroundSync(fetched) }
        assertFalse(opened.message, opened.isFailed)
        val locked = io { LockOperator.lock(fetched, opened.progressObject as Connection) }
        assertFalse(locked.message, locked.isFailed)

        // Background sync writes CREATED_KEY into offline slot 2; the lock's copy is compared in
        // lower case.
        assertEquals(CREATED_KEY, lock.offlineKeys()[2]?.lowercase())
        // A NO_OP command reaching the lock is the sign the link was kept alive.
        assertTrue(lock.received().contains("NO_OP"))
        assertEquals(listOf("lock"), cloud.events(LOCK_ID).map { it.get("action").asString })
        assertEquals(listOf("LOCK"), cloud.operations(LOCK_ID))
    }

    @Test
    fun unknownLockIdFailsWithoutTouchingTheLock() {
        configure()
        // An id the cloud does not know: the failure carries the 404 status, and the lock receives
        // nothing.
        val result = call { TalleVo.lockLock("0000000000000000", it) }
        assertFalse(result.success)
        assertTrue(result.message, result.message.contains("404"))
        assertTrue(lock.received().isEmpty())
    }

    @Test
    fun lockOutOfRangeFailsTheOperation() {
        configure()
        // With the lock out of range, the connection fails before any command is sent, so its
        // state and the cloud's log are unchanged.
        lock.setInRange(false)
        val result = call { TalleVo.unlockLock(LOCK_ID, it) }
        assertFalse(result.success)
        assertEquals("CONNECTION_FAILED", result.message)
        assertEquals("Locked", lock.lockState())
        assertTrue(cloud.operations(LOCK_ID).isEmpty())
    }

    @Test
    fun expiredTokenIsReportedThroughTheInitCallback() {
        val init = Recorder()
        // The token expired 60 seconds ago.
        val expired = cloud.issueToken("u-2001", System.currentTimeMillis() / 1000 - 60)
        TalleVo.initializeSdk(cloud.apiRoot(), cloud.apiKey(), cloud.publicKeyHex(), expired, activity, false, init)
        // Initialization still reports success, so the expiry is not checked at init.
        assertTrue(init.await().success)

        val battery = batteryOf(LOCK_ID)
        assertFalse(battery.success)
        // The expiry reaches the init callback as an update when a later call uses the token.
        assertEquals("token expired", init.messages.last())
    }

    // region Helpers

    private fun configure(pubKey: String? = cloud.publicKeyHex()): Outcome {
        // A token valid for one more hour.
        val token = cloud.issueToken("u-2001", System.currentTimeMillis() / 1000 + 3600)
        val init = Recorder()
        TalleVo.initializeSdk(cloud.apiRoot(), cloud.apiKey(), pubKey, token, activity, false, init)
        return init.await()
    }

    private fun batteryOf(lockId: String) = call { TalleVo.getLockBattery(lockId, it) }

    private fun call(start: (AugustCallback) -> Unit): Outcome {
        val recorder = Recorder()
        start(recorder)
        return recorder.await()
    }

    data class Outcome(val success: Boolean, val data: String?, val message: String)

    private class Recorder : AugustCallback {
        /**
         * A CopyOnWriteArrayList, because callbacks may add messages from other threads while
         * await builds its failure text.
         */
        val messages = java.util.concurrent.CopyOnWriteArrayList<String>()
        private val done = CountDownLatch(1)

        @Volatile
        private var outcome: Outcome? = null

        override fun onOperationUpdate(message: String) {
            messages += message
        }

        override fun onOperationComplete(success: Boolean, data: String?, message: String) {
            messages += message
            // Only the first completion becomes the outcome; later ones are only added to
            // messages.
            if (outcome == null) outcome = Outcome(success, data, message)
            done.countDown()
        }

        /** Waits for the outcome while the main looper runs (Bluetooth callbacks arrive there). */
        fun await(): Outcome {
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90)
            // Each 5 ms wait on the latch alternates with 5 ms of looper time, up to 90 s, and a
            // timeout lists the updates received.
            while (!done.await(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
                check(System.nanoTime() < deadline) { "No outcome; updates: $messages" }
            }
            return outcome!!
        }
    }

    /** Runs [block] off the main thread while the main looper runs, and returns its result. */
    private fun <T> io(block: suspend () -> T): T {
        // The block runs on the common pool through runBlocking, so the main thread stays free to
        // run the looper.
        val result = java.util.concurrent.CompletableFuture.supplyAsync { runBlocking { block() } }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90)
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
            check(System.nanoTime() < deadline) { "Timed out" }
        }
        // get rethrows a failure of the block, wrapped in an ExecutionException.
        return result.get()
    }

    /** Runs the main looper for about [time], in step with the real clock. */
    private fun pump(time: Duration) {
        val end = System.nanoTime() + time.toNanos()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    // endregion

    private companion object {
        /**
         * The lock's cloud id, used by every TalleVo call and by the cache reset in tearDown.
         */
        const val LOCK_ID = "9F4C21D0A7B34E58"
        const val MAC = "D4:6C:6C:00:20:41"
        /**
         * Offline keys as hex strings: LOADED_KEY is installed in slot 1, and background sync is
         * expected to write CREATED_KEY into slot 2.
         */
        const val LOADED_KEY = "21e8a87f453e8a90c05ce7fccc46a7fa"
        const val CREATED_KEY = "258ad841016217df40b7324abe297daf"
    }
}
