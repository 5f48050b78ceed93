/*
 * Wraps this daemon's syncDateTime as a suspend action, the shape handleSyncBlock accepts.
 */
package com.tallevo.ble.connection.decorators

private fun LockSyncDaemon.syncDateTimeAction(): suspend () -> Unit = ::syncDateTime
