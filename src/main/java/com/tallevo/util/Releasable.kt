package com.tallevo.util

/**
 * Something held that must be given back by calling [release].
 */
fun interface Releasable {
    fun release()
}
