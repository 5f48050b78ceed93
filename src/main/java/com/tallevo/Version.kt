/*
 * Returns the library version as a fixed string.
 */
package com.tallevo

object Version {

    fun version(): String {
        return "11.17.1"
    }
}
