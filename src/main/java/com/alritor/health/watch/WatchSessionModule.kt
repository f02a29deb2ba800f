package com.alritor.health.watch

import android.util.Log

internal const val WATCH_SESSION_EVENT = "RunwayWatchSession"

 /**
  * Logs at info level under one fixed tag, so lines can be filtered.
  */
 fun diag(line: String) {
    Log.i("RunWayWatch", line)
}
