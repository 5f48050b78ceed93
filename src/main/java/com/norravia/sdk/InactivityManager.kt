package com.norravia.sdk

import android.os.Handler
import android.os.Looper
import com.norravia.sdk.utils.Logger

/**
 * Inactivity Manager for handling application-wide inactivity timeout (2 minutes by default).
 * Shared across all library activities to create a unified timeout experience.
 * Works across all host apps using the NorraVia SDK.
 */
object InactivityManager {
    private const val TAG = "InactivityManager"
    private const val DEFAULT_INACTIVITY_TIMEOUT_MS = 120_000L // 2 minutes (default)

    const val RESULT_ACCESS_REVOKED = 999

    /**
     * Volatile so other threads read the latest value. It is only written inside this object.
     */
    @Volatile
    var isAccessRevoked = false
        private set

    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var primaryListener: InactivityTimeoutListener? = null
    private val secondaryListeners = mutableSetOf<InactivityTimeoutListener>()
    private var isTimerActive = false
    private var isPaused = false

    // Tracks the real-wall-clock deadline so pause/resume preserves remaining time
    // even if the timeout changes mid-session via setTimeoutSeconds().
    private var remainingTimeMs = 0L
    private var timerStartedAt = 0L

    private var inactivityTimeoutMs = DEFAULT_INACTIVITY_TIMEOUT_MS

    interface InactivityTimeoutListener {
        fun onInactivityTimeout()
    }

    /**
     * Set the inactivity timeout (seconds).
     * Call before startTimer(). Values <= 0 fall back to the 2-minute default.
     */
    fun setTimeoutSeconds(timeoutSeconds: Int) {
        inactivityTimeoutMs = if (timeoutSeconds > 0) {
            // Multiplying by a Long avoids Int overflow, so 90 gives 90_000 ms. A running timer
            // keeps its schedule until the next start, reset or resume.
            timeoutSeconds * 1000L
        } else {
            DEFAULT_INACTIVITY_TIMEOUT_MS
        }
        Logger.d(TAG, "Inactivity timeout set to ${inactivityTimeoutMs / 1000} seconds")
    }

    fun setPrimaryListener(listener: InactivityTimeoutListener?) {
        this.primaryListener = listener
        Logger.d(TAG, "Primary listener ${if (listener != null) "set" else "cleared"}")
    }

    fun addSecondaryListener(listener: InactivityTimeoutListener) {
        secondaryListeners.add(listener)
        Logger.d(TAG, "Secondary listener added, total: ${secondaryListeners.size}")
    }

    fun removeSecondaryListener(listener: InactivityTimeoutListener) {
        secondaryListeners.remove(listener)
        Logger.d(TAG, "Secondary listener removed, total: ${secondaryListeners.size}")
    }

    private val timeoutRunnable = Runnable {
        Logger.d(TAG, "Inactivity timeout reached - notifying all listeners")
        
        // Notify secondary listeners first
        val listenersCopy = secondaryListeners.toList()
        listenersCopy.forEach { it.onInactivityTimeout() }
        
        // Then notify primary listener
        primaryListener?.onInactivityTimeout()
    }
    
    /**
     * Start the timer
     */
    fun startTimer() {
        isTimerActive = true
        isPaused = false
        remainingTimeMs = inactivityTimeoutMs
        timerStartedAt = System.currentTimeMillis()
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, inactivityTimeoutMs)
        Logger.d(TAG, "Inactivity timer started with ${inactivityTimeoutMs / 1000}s")
    }
    
    /**
     * Stop the timer and reset all state
     */
    fun stopTimer() {
        isTimerActive = false
        isPaused = false
        isAccessRevoked = false
        // Stopping also restores the default timeout, clears the revoked flag and drops secondary
        // listeners. The primary listener is kept, and setTimeoutSeconds() must be called again
        // before the next start.
        inactivityTimeoutMs = DEFAULT_INACTIVITY_TIMEOUT_MS
        remainingTimeMs = 0L
        timerStartedAt = 0L
        handler.removeCallbacks(timeoutRunnable)
        secondaryListeners.clear()
        Logger.d(TAG, "Inactivity timer stopped")
    }
    
    /**
     * Reset the timer - called on user interaction
     */
    fun resetTimer() {
        if (!isTimerActive) {
            Logger.d(TAG, "Timer not active, ignoring reset")
            return
        }
        if (isPaused) {
            // Don't restart the timer while paused.
            // Bank the FULL current timeout (not just remainingTimeMs) so that if the
            // timeout was increased mid-session via setTimeoutSeconds(), the next resume
            // honors the new duration instead of clamping to the old one.
            remainingTimeMs = inactivityTimeoutMs
            Logger.d(TAG, "Timer paused - banked full ${remainingTimeMs / 1000}s for resume")
            return
        }
        handler.removeCallbacks(timeoutRunnable)
        timerStartedAt = System.currentTimeMillis()
        handler.postDelayed(timeoutRunnable, inactivityTimeoutMs)
    }
    
    /**
     * Pause the timer
     */
    fun pauseTimer() {
        // A second pause is ignored; otherwise time already spent paused would be counted as
        // elapsed.
        if (!isTimerActive || isPaused) {
            Logger.d(TAG, "Timer not active or already paused, ignoring pause")
            return
        }
        // Capture remaining time from the real wall-clock deadline (not stale remainingTimeMs).
        handler.removeCallbacks(timeoutRunnable)
        val elapsed = System.currentTimeMillis() - timerStartedAt
        // Example: with a 120_000 ms timeout, pausing 45_000 ms after the last start or reset
        // banks 75_000 ms. The result is clamped at 0 if the deadline already passed.
        remainingTimeMs = (inactivityTimeoutMs - elapsed).coerceAtLeast(0)
        isPaused = true
        Logger.d(TAG, "Inactivity timer paused with ${remainingTimeMs / 1000}s remaining")
    }
    
    /**
     * Resume the timer
     */
    fun resumeTimer() {
        if (!isTimerActive || !isPaused) {
            Logger.d(TAG, "Timer not active or not paused, ignoring resume")
            return
        }
        isPaused = false
        if (remainingTimeMs <= 0) {
            Logger.d(TAG, "No time remaining on resume - triggering timeout")
            // Runs synchronously on the caller's thread instead of being posted to the handler.
            timeoutRunnable.run()
            return
        }
        // Restore the wall-clock deadline to match the remaining time we banked
        timerStartedAt = System.currentTimeMillis() - (inactivityTimeoutMs - remainingTimeMs)
        handler.postDelayed(timeoutRunnable, remainingTimeMs)
        Logger.d(TAG, "Inactivity timer resumed with ${remainingTimeMs / 1000}s remaining")
    }
    
    /**
     * Set the access revoked flag.
     */
    fun setAccessRevokedFlag() {
       this.isAccessRevoked = true
        Logger.d(TAG, "Access revoked flag set")
    }
    
    /**
     * Trigger immediate shutdown of all library activities.
     * This is used when user access is revoked and we need to exit the library
     * without delay, overriding paused state.
     */
    fun triggerAccessRevokedShutdown() {
        Logger.d(TAG, "User access revoked - triggering shutdown of all activities")
        this.isAccessRevoked = true
        // Cancel the pending timeout so listeners are not notified again by the timer. This runs
        // whether the timer is paused, active or stopped.
        handler.removeCallbacks(timeoutRunnable)
        
        // Notify all listeners immediately to close activities
        val secondaryListenersCopy = secondaryListeners.toList()
        Logger.d(TAG, "Notifying ${secondaryListenersCopy.size} secondary listeners")
        secondaryListenersCopy.forEach { 
            Logger.d(TAG, "Notifying listener: ${it.javaClass.simpleName}")
            it.onInactivityTimeout() 
        }
        
        Logger.d(TAG, "Notifying primary listener: ${primaryListener?.javaClass?.simpleName}")
        primaryListener?.onInactivityTimeout()
    }
    
}
