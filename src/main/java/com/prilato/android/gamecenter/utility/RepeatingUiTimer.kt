/*
 * Calls listener again and again on the handler's thread, every timeoutMs milliseconds, while the
 * timer is active. resume sets the active flag and posts the timer. Each run calls the listener,
 * then reset drops any pending post and schedules the next one. pause removes the pending post and
 * clears the flag, so later reschedules post nothing. activeLock guards isActive.
 */
package com.prilato.android.gamecenter.utility

import android.os.Handler
import android.util.Log

class RepeatingUiTimer(val timeoutMs: Long) : Runnable {

    /**
     * Handler() binds to the looper of the thread that builds the timer, so it must be built on a
     * looper thread, and the listener runs there.
     */
    private val handler = Handler()
    private var isActive = false
    private val activeLock = Any()
    @get:Synchronized
    @set:Synchronized
    var listener: ((RepeatingUiTimer) -> Unit)? = null

    private fun reschedule() {
        synchronized(activeLock) {
            if (isActive)
                handler.postDelayed(this, timeoutMs)
        }
    }

    fun pause() {
        synchronized(activeLock) {
            if (isActive) {
                handler.removeCallbacks(this)
                isActive = false
                Log.v(LOG_TAG, "Timer paused")
            }
        }
    }

    fun reset() {
        handler.removeCallbacks(this)
        reschedule()
    }

    fun resume() {
        synchronized(activeLock) {
            if (!isActive) {
                isActive = true
                Log.v(LOG_TAG, "Timer resumed")
                reschedule()
            }
        }
    }

    /////////////////////////////////////
    // Runnable - ONLY run on UI Thread
    /////////////////////////////////////

    override fun run() {
        try {
            synchronized(activeLock) {
                if (!isActive)
                    return@run
            }
            // If the listener pauses the timer, the reset below posts nothing.
            listener?.invoke(this)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error running postDelayed: $e")
        } finally {
            reset()
        }
    }

    companion object {
        private val LOG_TAG = RepeatingUiTimer::class.java.simpleName
    }
}
