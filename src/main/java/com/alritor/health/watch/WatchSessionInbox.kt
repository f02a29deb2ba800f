/*
 * Stores decoded watch session messages in SharedPreferences as a JSON array of encoded strings,
 * alongside the active session id and a persisted sequence counter. Every public method holds the
 * companion LOCK. Each write is a synchronous commit wrapped in check, so a failed write throws
 * IllegalStateException.
 */
package com.alritor.health.watch

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Persistent holding area for watch session messages.
 * Messages leave the inbox only through ack().
 */
class WatchSessionInbox(context: Context) {
  private val prefs =
    context.applicationContext.getSharedPreferences("watch_session_inbox", Context.MODE_PRIVATE)

  fun add(raw: ByteArray): SessionEnvelope? = synchronized(LOCK) {
    // Undecodable bytes return null and leave storage untouched.
    val message = decodeSessionMessage(raw) ?: return@synchronized null
    // mergeInbox decides how the new message combines with stored ones, and the whole list is then
    // rewritten.
    val updated = mergeInbox(read(), message)
    // Messages are stored re-encoded from their fields, not as the received bytes.
    write(updated.map { it to encodeRaw(it) })
    message
  }

  fun all(): List<SessionEnvelope> = synchronized(LOCK) { read() }

  fun ack(messageIds: Set<String>) = synchronized(LOCK) {
    // Unknown ids are ignored, and an empty set rewrites the same list.
    val remaining = read().filterNot { messageIds.contains(it.messageId) }
    write(remaining.map { it to encodeRaw(it) })
  }

  fun activeSessionId(): String? = synchronized(LOCK) { prefs.getString(KEY_ACTIVE, null) }

  fun setActiveSessionId(sessionId: String?) {
    synchronized(LOCK) {
      val editor = prefs.edit()
      sessionId?.let { editor.putString(KEY_ACTIVE, it) } ?: editor.remove(KEY_ACTIVE)
      check(editor.commit())
    }
  }

  /**
   * Monotonic across process restarts, since the counter is persisted.
   */
  fun nextMessageId(): String = synchronized(LOCK) {
    // A missing counter reads as 0, so the first id is phone:1. A failed commit throws before any
    // id is returned.
    val next = prefs.getLong(KEY_SEQ, 0L) + 1L
    check(prefs.edit().putLong(KEY_SEQ, next).commit())
    "phone:$next"
  }

  private fun read(): List<SessionEnvelope> {
    val array = try {
      // Corrupt JSON yields an empty inbox instead of throwing, and entries that fail to decode
      // are skipped one by one.
      JSONArray(prefs.getString(KEY_INBOX, "[]"))
    } catch (_: Exception) {
      JSONArray()
    }
    return buildList {
      for (index in 0 until array.length()) {
        decodeSessionMessage(array.optString(index).toByteArray(Charsets.UTF_8))?.let(::add)
      }
    }
  }

  private fun write(messages: List<Pair<SessionEnvelope, String>>) {
    val array = JSONArray()
    messages.forEach { array.put(it.second) }
    check(prefs.edit().putString(KEY_INBOX, array.toString()).commit())
  }

  private fun encodeRaw(message: SessionEnvelope): String =
    String(
      encodeSessionMessage(
        message.type,
        message.messageId,
        message.replyTo,
        message.senderDeviceId,
        message.sessionId,
        message.payload.toString(),
      ),
      Charsets.UTF_8,
    )

  private companion object {
    // Kept in the companion, so every instance in the process shares one lock over the same
    // preferences file.
    val LOCK = Any()
    const val KEY_INBOX = "inbox"
    const val KEY_ACTIVE = "active_session"
    const val KEY_SEQ = "seq"
  }
}
