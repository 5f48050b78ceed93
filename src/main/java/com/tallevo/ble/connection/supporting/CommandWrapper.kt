package com.tallevo.ble.connection.supporting

/**
 * A command that carries another command to be sent in its place.
 */
interface CommandWrapper {
    val command: Command
}
