/*
 * Keeps one link to a lock for the whole process: either a decorated Connection or a raw
 * LockConnection, and opening either kind first closes both. get and getWithBackgroundSync reuse
 * the decorated connection only when it is for the same lock, still connected, and in the same
 * background-sync mode; otherwise open builds a new one. getLockDeviceConnection does the same for
 * the raw LockConnection. connectedToLockId is shared by both kinds. After the first decorated
 * connection succeeds, a JVM shutdown hook is registered to close it.
 */
package com.norravia.sdk.august.usecase

import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.ConnectionFactory
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.decorators.BackgroundSyncDecorator
import com.tallevo.ble.connection.decorators.PersistentConnectionDecorator
import com.tallevo.ble.connection.decorators.ReportOperationDecorator
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.norravia.sdk.august.domain.LockOperationResult
import kotlinx.coroutines.runBlocking

object ConnectionProvider {
 
    private var connection: Connection? = null
    private var lockDeviceConnection: LockConnection? = null
    /**
     * Lock id of the current link. open sets it before connecting, so it stays set after a failed
     * attempt until the next close.
     */
    private var connectedToLockId: String? = null
    /**
     * Mode of the last decorated connection that connected. For example, calling get after
     * getWithBackgroundSync on the same lock fails the reuse check and reopens without
     * BackgroundSyncDecorator.
     */
    private var isRunningBackgroundSync: Boolean = false
    private var isShutdownHookRegistered: Boolean = false


    /**
     * Checks only the decorated connection, so a live raw LockConnection on its own yields null.
     */
    fun getConnectedLockId(): String? {
        return if (connection?.isConnected == true) connectedToLockId else null
    }


    /**
     * Throws on a null or empty id before touching any connection state.
     */
    suspend fun get(lock: Lock): LockOperationResult<Connection> {
        if (lock.id == null || lock.id == "") throw Exception("Lock Id may not be null or empty")
        if (connection != null && connectedToLockId == lock.id && connection!!.isConnected && !isRunningBackgroundSync) {
            val connection = this.connection!!
            return LockOperationResult.successful(connection, "Reused a connection to the lock")
        } else {
            return open(false, lock)
        }
    }


    suspend fun getWithBackgroundSync(lock: Lock): LockOperationResult<Connection> {
        if (lock.id == null || lock.id == "") throw Exception("Lock Id may not be null or empty")
        if (connection != null && connectedToLockId == lock.id && connection!!.isConnected && isRunningBackgroundSync) {
            val connection = this.connection!!
            return LockOperationResult.successful(connection, "Reused a connection to the lock")
        } else {
            return open(true, lock)
        }
    }


    suspend fun getLockDeviceConnection(lock: Lock): LockOperationResult<LockConnection> {
        if (lock.id == null || lock.id == "") throw Exception("Lock Id may not be null or empty")
        // Unlike get, this reuse check has no background-sync mode test.
        if (lockDeviceConnection != null && connectedToLockId == lock.id && lockDeviceConnection!!.isConnected) {
            val connection = this.lockDeviceConnection!!
            return LockOperationResult.successful(connection, "Reused a lock connection to the lock")
        } else {
            // Also closes any decorated connection and clears the recorded id.
            closeConnectionsIfOpen()
            lockDeviceConnection = LockConnection(lock)

            val connectionResult = lockDeviceConnection!!.open()
            val returnResult = when(connectionResult) {
                is AuResult.Success -> {
                    LockOperationResult.successful(lockDeviceConnection!!, "Established a connection to the lock")
                }
                is AuResult.Failure -> {
                    val error = connectionResult.error
                    LockOperationResult.failed("Unknown error establishing a connection")
                }
            }

            // The id is recorded only after a successful connect, unlike open, which records it
            // beforehand.
            if (lockDeviceConnection!!.isConnected) { connectedToLockId = lock.id }
            return returnResult
        }
    }


    /**
     * Closes only the decorated connection. A null lockId matches when no id is recorded, so close
     * is still called on any connection object that is held.
     */
    suspend fun close(lockId: String?) {
        if (lockId == connectedToLockId) {
            connection?.close()
            connectedToLockId = null
        }
    }


    suspend fun closeAll() {
        closeConnectionsIfOpen()
    }

    
    private suspend fun open(openWithBackgroundSync: Boolean, lock: Lock): LockOperationResult<Connection> {
        closeConnectionsIfOpen()

        // The decorator list is passed to the factory in this order, with BackgroundSyncDecorator
        // added last only in background mode.
        val decorators: Array<Class<out Connection>> = if (openWithBackgroundSync) {
            arrayOf(PersistentConnectionDecorator::class.java, ReportOperationDecorator::class.java, BackgroundSyncDecorator::class.java)
        } else {
            arrayOf(PersistentConnectionDecorator::class.java, ReportOperationDecorator::class.java)
        }

        connection = ConnectionFactory.createLockConnectionWithDecorators(lock, decorators)
        connectedToLockId = lock.id

        val connectionResult = connection!!.open()

        val returnResult = when(connectionResult) {
            is AuResult.Success -> {
                LockOperationResult.successful(connection!!, "Established a connection to the lock")
            }
            is AuResult.Failure -> {
                val error = connectionResult.error
                if (error.message != null && error.message!!.isNotBlank()) {
                    LockOperationResult.failed(error.message!!)
                } else {
                    LockOperationResult.failed("Unknown error establishing connection")
                }
            }
        }

        // Runs only on success. It drops the raw connection reference, which
        // closeConnectionsIfOpen has already handled, and records the mode. After a failure the
        // previous mode remains.
        if (connection!!.isConnected) {
            closeConnectionsOnAppShutdown()
            lockDeviceConnection = null
            isRunningBackgroundSync = openWithBackgroundSync
        }  

        return returnResult
    }


    private suspend fun closeConnectionsIfOpen() {
        if (connection?.isConnected == true) {
            connection?.close()
        }

        if (lockDeviceConnection?.isConnected == true) {
            lockDeviceConnection?.close()
        }

        connectedToLockId = null
    }


    private fun closeConnectionsOnAppShutdown() {
        // The flag keeps it to one hook per process. The hook reads the connection field at exit,
        // so it closes whichever connection is current then.
        if (isShutdownHookRegistered) return
        isShutdownHookRegistered = true
        Runtime.getRuntime().addShutdownHook(Thread {
            // close is a suspend function, and the hook thread is not a coroutine, so it blocks
            // until closing finishes.
            runBlocking {
                connection?.close()
                connectedToLockId = null
            }
        })
    }
}
