/*
 * Stateless helpers that check a media session's package and action bitmask, turn that bitmask
 * into the four command names, estimate the current playback position, and build status, playback,
 * library and history JSON strings. History is kept by the caller as a JSON string: addHistory
 * reads it back through historyOf, edits the list and writes a new string each time.
 */
package com.alritor.health.music

import org.json.JSONArray
import org.json.JSONObject

object MelonPolicy {
    const val PACKAGE = "com.iloen.melon"
    const val STATE_PLAYING = 3
    const val STATE_ERROR = 7
    const val ERROR_CODE_AUTHENTICATION_EXPIRED = 3
    const val ACTION_PLAY = 1L shl 2
    const val ACTION_PAUSE = 1L shl 1
    const val ACTION_SKIP_TO_NEXT = 1L shl 5
    const val ACTION_SKIP_TO_PREVIOUS = 1L shl 4
    const val ACTION_PLAY_PAUSE = 1L shl 9

    val COMMANDS = listOf("play", "pause", "next", "previous")

    fun isMelon(packageName: String?) = packageName == PACKAGE
    fun isDefaultPlaylist(title: String?) = title?.trim() == "재생목록"
    fun isDrawer(title: String?) = title?.trim() == "음악서랍"
    fun isTop100(title: String?) = title?.replace(" ", "")?.contains("TOP100", true) == true

    /**
     * An unknown command gives false; play and pause also accept the combined play/pause bit, so
     * actions = ACTION_PLAY_PAUSE (512) supports play and pause but not next or previous.
     */
    fun supports(actions: Long, command: String) = when (command) {
        "play" -> has(actions, ACTION_PLAY) || has(actions, ACTION_PLAY_PAUSE)
        "pause" -> has(actions, ACTION_PAUSE) || has(actions, ACTION_PLAY_PAUSE)
        "next" -> has(actions, ACTION_SKIP_TO_NEXT)
        "previous" -> has(actions, ACTION_SKIP_TO_PREVIOUS)
        else -> false
    }

    fun canSend(packageName: String?, actions: Long, command: String) =
        isMelon(packageName) && supports(actions, command)

    /**
     * Keeps the order of COMMANDS: actions 4 or 32 (36) gives ["play", "next"].
     */
    fun commandsOf(actions: Long) = COMMANDS.filter { supports(actions, it) }

    /**
     * Worked example: position 10_000, updatedAt 1_000, now 3_000, speed 1.5 and playing give
     * elapsed 3_000 and a result of 13_000; with durationMs 12_000 the result is capped at 12_000.
     */
    fun positionMs(position: Long, updatedAt: Long, speed: Float, now: Long, playing: Boolean, durationMs: Long): Long {
        // There is no advance when paused, when the update time is unknown (0 or less), or when
        // the clock has not moved past it.
        val elapsed = if (!playing || updatedAt <= 0 || now <= updatedAt) 0L else ((now - updatedAt) * speed).toLong()
        val estimated = (position + elapsed).coerceAtLeast(0)
        return if (durationMs > 0) estimated.coerceAtMost(durationMs) else estimated
    }

    fun statusJson(installed: Boolean, browsable: Boolean, permitted: Boolean) = JSONObject()
        .put("installed", installed)
        .put("browsable", browsable)
        .put("permitted", permitted)
        .toString()

    /**
     * A null track, and a null artworkUri, are written as JSON null, so every key is always
     * present.
     */
    fun playbackJson(snapshot: MelonSnapshot) = JSONObject()
        .put("connected", snapshot.connected)
        .put("playing", snapshot.playing)
        .put("buffering", snapshot.buffering)
        .put("loginRequired", snapshot.loginRequired)
        .put("commands", JSONArray(snapshot.commands))
        .put("track", snapshot.track?.let {
            JSONObject()
                .put("id", it.id)
                .put("title", it.title)
                .put("artist", it.artist)
                .put("durationMs", it.durationMs)
                .put("positionMs", it.positionMs)
                .put("artworkUri", it.artworkUri ?: JSONObject.NULL)
        } ?: JSONObject.NULL)
        .toString()

    /**
     * inFolder takes priority over the title; titles are matched with spaces removed, the liked
     * marker is checked before the recent one, and a null title gives LIST.
     */
    fun kindOf(title: String?, inFolder: Boolean) = when {
        inFolder -> "PLAYLIST"
        title.orEmpty().replace(" ", "").contains("좋아요") -> "LIKED"
        title.orEmpty().replace(" ", "").contains("최근") -> "RECENT"
        else -> "LIST"
    }

    fun libraryJson(entries: List<MelonEntry>) = JSONArray().apply {
        // Entries with a blank id or title are dropped, then only the first entry for each id is
        // kept; non-web artwork and a trackCount that is null or not positive become JSON null.
        entries.filter { it.id.isNotBlank() && it.title.isNotBlank() }.distinctBy { it.id }.forEach {
            put(JSONObject()
                .put("id", it.id)
                .put("title", it.title)
                .put("kind", it.kind)
                .put("artworkUri", webImage(it.artworkUri) ?: JSONObject.NULL)
                .put("trackCount", it.trackCount?.takeIf { count -> count > 0 } ?: JSONObject.NULL))
        }
    }.toString()

    /**
     * Newest first: an id already present moves to the front. For example, [A, B, C] plus B with
     * limit 2 gives [B, A]. Limit 0 gives an empty array, and a negative limit makes take throw.
     */
    fun addHistory(json: String, heard: MelonHeard, limit: Int): String {
        if (heard.id.isBlank() || heard.title.isBlank()) return json
        val next = listOf(heard) + historyOf(json).filterNot { it.id == heard.id }
        return JSONArray().apply {
            next.take(limit).forEach { item ->
                put(JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("artist", item.artist)
                    .put("artworkUri", webImage(item.artworkUri) ?: JSONObject.NULL)
                    .put("durationMs", item.durationMs))
            }
        }.toString()
    }

    /**
     * Any parse failure gives an empty list; elements that are not objects, or that lack an id or
     * title, are skipped.
     */
    fun historyOf(json: String): List<MelonHeard> = try {
        JSONArray(json).let { array ->
            List(array.length()) { index ->
                val item = array.optJSONObject(index)
                val id = item?.optString("id").orEmpty()
                val title = item?.optString("title").orEmpty()
                if (id.isBlank() || title.isBlank()) null else MelonHeard(
                    id = id,
                    title = title,
                    artist = item?.optString("artist").orEmpty(),
                    artworkUri = item?.takeIf { !it.isNull("artworkUri") }?.optString("artworkUri"),
                    durationMs = item?.optLong("durationMs") ?: 0,
                )
            }.filterNotNull()
        }
    } catch (e: Exception) {
        emptyList()
    }

    // Keeps only http(s) URIs; anything else yields null.
    fun webImage(uri: String?): String? =
        uri?.takeIf { it.startsWith("https://") || it.startsWith("http://") }

    fun webArtwork(vararg uris: String?): String? =
        uris.firstNotNullOfOrNull { webImage(it?.trim()) }

    /**
     * Evaluates as (actions and action) == action, so every bit of action must be set.
     */
    private fun has(actions: Long, action: Long) = actions and action == action

    fun loginRequired(state: Int, errorCode: Int) =
        state == STATE_ERROR && errorCode == ERROR_CODE_AUTHENTICATION_EXPIRED
}
