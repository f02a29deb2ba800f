/*
 * Playback state serialized by playbackJson; the defaults describe a connection with no track.
 */
package com.alritor.health.music

data class MelonSnapshot(
    val connected: Boolean,
    val playing: Boolean = false,
    val loginRequired: Boolean = false,
    val commands: List<String> = emptyList(),
    val track: MelonTrack? = null,
    val buffering: Boolean = false,
)
