/*
 * A process-wide singleton configures the SDK once and hands out the repositories and managers
 * built on one shared REST client. setConfiguration must run first: it stores the environment,
 * validates it, builds the client and every repository, and then creates the Bluetooth manager.
 * Most getters call checkInitialized, which only tests whether an environment is stored, before
 * returning a cached instance. The provisioning, fingerprint and master-code getters build a fresh
 * manager on each call instead.
 */
package com.tallevo

import android.content.Context

import androidx.core.util.PatternsCompat

import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.data.ActivityFeedRepo
import com.tallevo.data.CredentialsRepo
import com.tallevo.data.HouseRepo
import com.tallevo.data.PermissionsMutator
import com.tallevo.data.RemoteDataRepo
import com.tallevo.data.fingerPrint.Register400FingerPrintManager
import com.tallevo.data.masterCodeSetup.MasterCodeManager
import com.tallevo.model.Lock
import com.tallevo.network.AugustRESTAdapter
import com.tallevo.network.AugustRESTClient
import com.tallevo.partner.PartnerRepo
import com.tallevo.provisioning.LockProvisioningScanner
import com.tallevo.provisioning.ProvisioningManager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object August : AugustInterface {

    internal var debugMode: Boolean = false
    private var environment: EnvironmentConfiguration? = null
    internal var applicationContext: Context? = null
    /**
     * Read from the stored environment on every access, so a token replaced by updateAccessToken
     * is seen at once.
     */
    internal val accessToken: String? get() = environment?.accessToken
    internal val apiKey: String? get() = environment?.apiKey

    private lateinit var remote: RemoteDataRepo
    private lateinit var activityFeed: ActivityFeedRepo
    private lateinit var houseRepo: HouseRepo
    private lateinit var permissionsMutator: PermissionsMutator
    internal lateinit var credentialsRepo: CredentialsRepo
    private lateinit var partner: PartnerRepo

    private var ble: AugustBluetoothManager? = null

    fun setConfiguration(
        context: Context,
        environment: EnvironmentConfiguration,
        debugMode: Boolean = false,
        tokenExpiredCallback: () -> Unit = {}
    ) {
        // Locks on the singleton so that two concurrent configurations cannot interleave their
        // field writes.
        synchronized(this) {
            this.debugMode = debugMode
            this.applicationContext = context
            setNetworkConfiguration(environment, tokenExpiredCallback)
            ble = AugustBluetoothManager.createInstance(context, false)
        }
    }

    /**
     * Updates the accessToken stored by the SDK; does not log out the user.
     */
    fun updateAccessToken(accessToken: String?) {
        // If setConfiguration was never called, environment stays null and the token is dropped.
        environment = environment?.copy(accessToken = accessToken)
    }

    private fun setNetworkConfiguration(environment: EnvironmentConfiguration, tokenExpiredCallback: () -> Unit = {}) {
        this.environment = environment
        val apiRoot = environment.apiRoot
        check(environment.apiKey.isNotEmpty()) { "There is no apiKey provided" }
        check(apiRoot.isNotEmpty() && PatternsCompat.WEB_URL.matcher(apiRoot).matches() && apiRoot.startsWith("https://")) {
            "There is no api root provided"
        }
        val client = try {
            AugustRESTClient(
                AugustRESTAdapter.createClient(
                    AugustRESTAdapter.Builder(
                        apiRoot, environment.apiKey,
                        environment.pubKey,
                        Version.version(),
                        tokenExpiredCallback
                    )
                )
            )
        } catch (e: Exception) {
            // Any failure while building the client is rethrown as IllegalStateException, keeping
            // only the cause's message.
            throw IllegalStateException("Unable to Instantiate API due to ${e.message}")
        }

        remote = RemoteDataRepo(client)
        activityFeed = ActivityFeedRepo(client)
        houseRepo = HouseRepo(client)
        permissionsMutator = PermissionsMutator(client)
        credentialsRepo = CredentialsRepo(client)
        // PartnerRepo is a shared object and is not built from the client.
        partner = PartnerRepo
    }

    fun getRemoteRepo(): RemoteDataRepo {
        checkInitialized()
        return remote
    }

    /** The same repository as [getRemoteRepo], as a property. */
    @get:JvmName("remoteRepoProperty")
    internal val remoteRepo: RemoteDataRepo
        get() = getRemoteRepo()

    /**
     * The JVM name avoids a clash with the getAccessToken getter generated for the accessToken
     * property.
     */
    @JvmName("currentAccessToken")
    internal fun getAccessToken(): String? = environment?.accessToken

    /**
     * Goes through getRemoteRepo, so it fails the same way before configuration.
     */
    fun getProvisioningManager(): ProvisioningManager {
        return ProvisioningManager(LockProvisioningScanner(), this.getRemoteRepo(), Dispatchers.IO)
    }

    fun getActivityFeedRepo(): ActivityFeedRepo {
        checkInitialized()
        return activityFeed
    }

    fun getRegister400FingerprintManager(
        mLockConnection: LockConnection,
        mLock: Lock,
        userID: String,
        dispatcher: CoroutineDispatcher
    ): Register400FingerPrintManager {
        // Reads the lateinit credentialsRepo without checkInitialized, so calling this before
        // configuration throws the language's uninitialized-property error.
        return Register400FingerPrintManager(
            mLock,
            credentialsRepo,
            userID,
            mLockConnection,
            dispatcher
        )
    }

    fun getMasterCodeManager(
        lockID: String,
        lockConnection: LockConnection?,
        dispatcher: CoroutineDispatcher
    ): MasterCodeManager {
        // Needs no SDK configuration; lockConnection may be null.
        return MasterCodeManager(lockID, lockConnection, dispatcher)
    }

    fun getHouseRepo(): HouseRepo {
        checkInitialized()
        return houseRepo
    }

    fun getPermissionsMutator(): PermissionsMutator {
        checkInitialized()
        return permissionsMutator
    }

    fun getCredentialsRepo(): CredentialsRepo {
        checkInitialized()
        return credentialsRepo
    }

    fun getAugustBluetoothManager(): AugustBluetoothManager {
        checkInitialized()
        // The Bluetooth manager is assigned by setConfiguration after the network setup.
        return ble!!
    }

    /**
     * A token made only of whitespace counts as not set.
     */
    fun isAccessTokenSet() = !accessToken.isNullOrBlank()

    fun getSDKVersion() = "null"

    fun getPartnerRepo(): PartnerRepo {
        checkInitialized()
        return partner
    }

    @Throws(IllegalArgumentException::class)
    private fun checkInitialized() {
        // Only the environment is tested, not whether each repository was assigned.
        if (environment == null) {
            throw IllegalStateException("Not initialized. Did you forget to call ")
        }
    }
}
