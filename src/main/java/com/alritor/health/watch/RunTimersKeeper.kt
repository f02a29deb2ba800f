package com.alritor.health.watch

import android.content.Context
import android.os.PowerManager

/**
 * Holds one partial wake lock while a run is active, so the run's timers keep firing with the
 * screen off.
 */
class RunTimersKeeper(context: Context) {
    private val lock = (context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RunWay:run-timers")
        .apply { setReferenceCounted(false) }

    @Synchronized
    fun set(active: Boolean) {
        if (active) {
            if (!lock.isHeld) lock.acquire()
        } else if (lock.isHeld) {
            lock.release()
        }
    }
}
