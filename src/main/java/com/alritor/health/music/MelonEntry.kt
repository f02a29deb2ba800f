/*
 * Describes one Melon entry; kind defaults to "PLAYLIST" and trackCount may be null.
 */
package com.alritor.health.music

data class MelonEntry(
  val id: String,
  val title: String,
  val artworkUri: String?,
  val kind: String = "PLAYLIST",
  val trackCount: Int? = null,
)
