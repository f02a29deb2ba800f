package dev.matinzd.healthconnect

/**
 * What the Health Connect library's Gradle build generates, written by hand here: its old
 * architecture sources are the ones compiled in.
 */
object BuildConfig {
  const val IS_NEW_ARCHITECTURE_ENABLED = false
}
