package com.tallevo

/**
 * Compile-time switch for the Log wrappers: when false, Log.i/e/d/v/w/wtf write nothing.
 */
internal const val LOG: Boolean = true
