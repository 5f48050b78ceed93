/*
 * Ends the wrapped activity; run calls only its finish method.
 */
package com.norravia.sdk

class SmartHomeBLELocksActivityCloseConnectionsAndFinish(
    private val activity: SmartHomeBLELocksActivity,
) {
    fun run() {
        activity.finish()
    }
}
