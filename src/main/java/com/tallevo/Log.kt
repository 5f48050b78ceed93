/*
 * Wraps android.util.Log behind a switch that is on when August.debugMode is set or when enable()
 * was last called. The enabled property reads that switch, and enable() and disable() set it. The
 * level methods i, e, d, v, w and wtf each pass tag, message and optional throwable to the
 * same-named android.util.Log call, but only when LOG is true.
 */
package com.tallevo

@Suppress("unused")
object Log {

    private val TAG = "Log"

    /**
     * Set only through setEnabled; the enabled getter checks it after August.debugMode.
     */
    private var mEnableLogs = false

    /**
     * Writes an info line on every read, so checking it also adds to the log. August.debugMode
     * wins over the flag: with debugMode on the result is true whatever the flag holds.
     */
    val enabled: Boolean
        get() {
            if (August.debugMode) {
                android.util.Log.i(TAG, "Logs enabled: August.debugMode is on")
                return true
            }

            if (mEnableLogs) {
                android.util.Log.i(TAG, "Logs enabled")
                return true
            } else {
                android.util.Log.i(TAG, "Logs disabled")
                return false
            }
        }

    /**
     * The log message is chosen from the current state before the change, then the flag is set to
     * the requested value in every case. A disable() while debugMode is on still clears the flag,
     * so enabled returns false once debugMode is turned off.
     */
    private fun setEnabled(enabled: Boolean) {
        if (enabled) {
            if (August.debugMode) {
                android.util.Log.i(TAG, "Logs already enabled: August.debugMode is on")
            } else if (mEnableLogs) {
                android.util.Log.i(TAG, "Logs already enabled")
            } else {
                android.util.Log.i(TAG, "Logs enabled")
            }
        } else {
            if (August.debugMode) {
                android.util.Log.w(TAG, "Could not disable logs: August.debugMode is on. Update the flag to turn off logs.")
            } else if (!mEnableLogs) {
                android.util.Log.i(TAG, "Logs already disabled")
            } else {
                android.util.Log.i(TAG, "Logs disabled")
            }
        }

        mEnableLogs = enabled
    }

    fun enable() = setEnabled(true)

    fun disable() = setEnabled(false)

    /**
     * The error argument defaults to null, so callers may log a message without a throwable.
     */
    internal fun i(tag: String, string: String, error: Throwable? = null) {
        if (LOG) {
            android.util.Log.i(tag, string, error)
        }
    }

    internal fun e(tag: String, string: String, error: Throwable? = null) {
        if (LOG) {
            android.util.Log.e(tag, string, error)
        }
    }

    internal fun d(tag: String, string: String, error: Throwable? = null) {
        if (LOG) {
            android.util.Log.d(tag, string, error)
        }
    }

    internal fun v(tag: String, string: String, error: Throwable? = null) {
        if (LOG) {
            android.util.Log.v(tag, string, error)
        }
    }

    internal fun w(tag: String, string: String, error: Throwable? = null) {
        if (LOG) {
            android.util.Log.w(tag, string, error)
        }
    }

    internal fun wtf(tag: String, string: String, error: Throwable? = null) {
        if (LOG) {
            android.util.Log.wtf(tag, string, error)
        }
    }
}
