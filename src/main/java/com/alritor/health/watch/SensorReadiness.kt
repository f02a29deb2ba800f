package com.alritor.health.watch

/** The Wear app's answer to a readiness query: whether each sensor may be read. */
data class SensorReadiness(val heartRate: Boolean, val activity: Boolean)
