package com.alritor.health.music

// One track Melon played.
data class MelonHeard(
  val id: String,
  val title: String,
  val artist: String,
  val artworkUri: String?,
  val durationMs: Long,
)
