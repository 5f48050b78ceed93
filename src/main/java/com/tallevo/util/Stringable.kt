package com.tallevo.util

/**
 * A type whose toString gives a readable description (used in logs).
 */
interface Stringable {
    override fun toString(): String
}
