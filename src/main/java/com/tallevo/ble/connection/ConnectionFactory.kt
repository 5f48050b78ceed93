package com.tallevo.ble.connection

import android.content.Context
import com.tallevo.August
import com.tallevo.model.Lock

/**
 * Builds a [LockConnection] wrapped in decorators.
 */
object ConnectionFactory {

    /**
     * Wraps a new [LockConnection] for [lock] in each decorator in turn: the first class wraps the
     * lock connection, the next wraps that, and so on. Each decorator class needs a constructor
     * taking the wrapped [Connection] (optionally followed by an Android [Context], for which the
     * SDK's application context is passed).
     */
    fun createLockConnectionWithDecorators(lock: Lock, decorators: Array<Class<out Connection>>): Connection {
        var connection: Connection = LockConnection(lock)
        for (decorator in decorators) {
            connection = wrap(decorator, connection)
        }
        return connection
    }

    private fun wrap(decorator: Class<out Connection>, inner: Connection): Connection {
        val single = decorator.declaredConstructors.firstOrNull {
            it.parameterTypes.size == 1 && it.parameterTypes[0] == Connection::class.java
        }
        if (single != null) {
            single.isAccessible = true
            return single.newInstance(inner) as Connection
        }
        val withContext = decorator.declaredConstructors.firstOrNull {
            it.parameterTypes.size == 2 && it.parameterTypes[0] == Connection::class.java &&
                it.parameterTypes[1] == Context::class.java
        } ?: throw IllegalArgumentException("${decorator.name} has no constructor taking a Connection")
        withContext.isAccessible = true
        val context = August.applicationContext ?: throw IllegalStateException("The SDK has no application context")
        return withContext.newInstance(inner, context) as Connection
    }
}
