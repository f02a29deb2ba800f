/*
 * record turns metadata into a MelonHeard and merges it into the stored JSON through
 * MelonPolicy.addHistory, capped at LIMIT; read returns that JSON and find parses it with
 * MelonPolicy.historyOf. Nothing is cached, so each call reads preferences afresh.
 */
package com.alritor.health.music

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadata

// Remembers the last tracks Melon played, as JSON in shared preferences.
// Written by the notification listener.
object MelonHistory {
  private const val PREFS = "melon-history"
  private const val KEY = "tracks"
  private const val LIMIT = 20

  fun record(context: Context, metadata: MediaMetadata?) {
    if (metadata == null) return

    val title = metadata.getText(MediaMetadata.METADATA_KEY_TITLE)?.toString()
    // Tracks without a title are never stored.
    if (title.isNullOrBlank()) return

    val heard = MelonHeard(
      id = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.takeIf(String::isNotBlank)
        ?: "$title\u0000${artistOf(metadata)}",
      title = title,
      artist = artistOf(metadata),
      artworkUri = MelonPolicy.webImage(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI))
        ?: MelonPolicy.webImage(metadata.description?.iconUri?.toString()),
      durationMs = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION).coerceAtLeast(0),
    )

    val prefs = prefs(context)
    val current = prefs.getString(KEY, "[]") ?: "[]"
    val next = MelonPolicy.addHistory(current, heard, LIMIT)
    // Skips the edit when addHistory returns the JSON unchanged.
    if (next != current) prefs.edit().putString(KEY, next).apply()
  }

  fun read(context: Context): String = prefs(context).getString(KEY, "[]") ?: "[]"

  // Looks a recorded track up by its id; null when it was not recorded.
  fun find(context: Context, id: String): MelonHeard? =
    MelonPolicy.historyOf(read(context)).firstOrNull { it.id == id }

  /**
   * Falls back to album artist, then to an empty string.
   */
  private fun artistOf(metadata: MediaMetadata): String =
    metadata.getText(MediaMetadata.METADATA_KEY_ARTIST)?.toString()
      ?: metadata.getText(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)?.toString()
      ?: ""

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
