/*
 * One track's details and estimated position, written by playbackJson.
 */
package com.alritor.health.music

data class MelonTrack(
    val id: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val positionMs: Long,
    val artworkUri: String?,
)
