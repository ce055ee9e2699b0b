/*
 * Counts in-flight work and tracks whether the app is visible, so the background service runs only
 * while work is pending and the app is hidden. Each public call changes the shared state under one
 * lock and then calls reconcile, which compares that state with whether the service was already
 * requested and issues at most one start or stop.
 */
package com.nordarel.tt

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object BackgroundExecutionController {
    private val lock = Any()
    private var activeWork = 0
    /**
     * Starts true, so no service is started until onAppPaused is called.
     */
    private var appVisible = true
    private var serviceRequested = false

    fun beginWork(context: Context) {
        synchronized(lock) { activeWork++ }
        reconcile(context.applicationContext)
    }

    fun endWork(context: Context) {
        // Clamped at zero so that an extra endWork cannot push the count negative and cancel out a
        // later beginWork.
        synchronized(lock) { activeWork = (activeWork - 1).coerceAtLeast(0) }
        reconcile(context.applicationContext)
    }

    fun onAppPaused(context: Context) {
        synchronized(lock) { appVisible = false }
        reconcile(context.applicationContext)
    }

    fun onAppResumed(context: Context) {
        synchronized(lock) { appVisible = true }
        reconcile(context.applicationContext)
    }

    private fun reconcile(context: Context) {
        val shouldRun: Boolean
        val shouldStart: Boolean
        val shouldStop: Boolean
        // The flag changes inside the lock so that callers running at the same time issue only one
        // start or stop for each change of state. The service calls happen after the lock is
        // released.
        synchronized(lock) {
            shouldRun = !appVisible && activeWork > 0
            shouldStart = shouldRun && !serviceRequested
            shouldStop = !shouldRun && serviceRequested
            if (shouldStart) serviceRequested = true
            if (shouldStop) serviceRequested = false
        }
        if (shouldStart) {
            runCatching { ContextCompat.startForegroundService(context, Intent(context, BackgroundRequestService::class.java)) }
                .onFailure { synchronized(lock) { serviceRequested = false } }
        } else if (shouldStop) {
            context.stopService(Intent(context, BackgroundRequestService::class.java))
        }
    }

    internal fun activeWorkForTest(): Int = synchronized(lock) { activeWork }
}
