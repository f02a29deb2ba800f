/*
 * Encodes and decodes the JSON envelopes exchanged with the watch over Wearable message paths, and
 * turns them into JSON strings for the JS side. decodeSessionMessage checks the byte size,
 * protocol version, type allowlist, messageId, a positive numeric sessionId and a payload object,
 * and returns null on any failure. encodeSessionMessage writes the same layout and enforces the
 * same byte cap. The path predicates decide which paths may be sent and which feed the session
 * inbox. mergeInbox dedupes by messageId and trims the list, while the retry and foreground
 * helpers hold small policy rules.
 */
package com.alritor.health.watch

import org.json.JSONObject

internal const val COMMAND_PATH = "/runway/v1/session/command"
internal const val COMMAND_RESULT_PATH = "/runway/v1/session/command-result"
internal const val PREPARED_PATH = "/runway/v1/session/prepared"
internal const val PREPARE_PATH = "/runway/v1/session/prepare"
internal const val START_AUTHORIZED_PATH = "/runway/v1/session/start-authorized"
internal const val START_REQUEST_PATH = "/runway/v1/session/start-request"
internal const val SESSION_PATH_PREFIX = "/runway/v1/session/"
internal const val COMMAND_RECEIVED_PATH = "/runway/v1/session/command-received"
internal const val STATE_QUERY_PATH = "/runway/v1/session/state-query"
internal const val STATE_RESULT_PATH = "/runway/v1/session/state-result"
internal const val ERROR_PATH = "/runway/v1/error"
internal const val COACHING_RESULT_PATH = "/runway/v1/coaching/result"
internal const val GROUP_STATUS_PATH = "/runway/v1/group/status"
internal const val COACHING_GUIDE_PATH = "/runway/v1/coaching/guide"
internal const val LIVE_METRICS_PATH = "/runway/v1/data/live"

/**
 * Decoding drops any envelope whose protocolVersion differs from this, and encoding always writes
 * it.
 */
private const val SESSION_PROTOCOL_VERSION = 1
/**
 * mergeInbox keeps only the newest 64 entries, so the oldest are dropped first.
 */
private const val MAX_INBOX = 64
/**
 * Upper bound in bytes, checked on raw input before parsing and on encoded output after
 * serialising.
 */
private const val MAX_SESSION_BYTES = 32768

private val INCOMING_TYPES = setOf(
    "SESSION_PREPARED",
    "START_REQUEST",
    "COMMAND_REQUEST",
    "COMMAND_RESULT",
    "COACHING_RESULT",
    "STATE_QUERY",
    "ERROR",
)
/**
 * Payload fields that toJsEvent rewrites as strings.
 */
private val ID_FIELDS = setOf("commandId", "coachingId")
/**
 * Fixed set and order of live metric fields copied into the JS event; an absent field is written
 * as an explicit null.
 */
private val LIVE_FIELDS = listOf(
    "measuredAt",
    "paceSecPerKm",
    "heartRateBpm",
    "cadenceSpm",
    "distanceM",
    "activeSec",
)

/**
 * Returns null when the field is absent or JSON null. Numbers are truncated to a long, so 42 and
 * 42.9 both give "42". Any other value uses toString, so a string is kept as is.
 */
private fun idText(json: JSONObject, name: String): String? {
    if (!json.has(name) || json.isNull(name)) return null
    return when (val value = json.opt(name)) {
        is Number -> value.toLong().toString()
        else -> value.toString()
    }
}

// Returns null for oversized, malformed, or unsupported envelopes.
fun decodeSessionMessage(bytes: ByteArray): SessionEnvelope? {
    // Size is checked before decoding so oversized input is never parsed.
    if (bytes.size > MAX_SESSION_BYTES) return null
    return try {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        // The default of -1 makes a missing version fail the check.
        if (json.optInt("protocolVersion", -1) != SESSION_PROTOCOL_VERSION) return null
        val type = json.optString("type")
        if (type !in INCOMING_TYPES) return null
        // messageId must be present and at most 200 characters long.
        val messageId = json.optString("messageId")
            .takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
        // sessionId must read as a positive long: 12 or "12" passes, while 0, "-3" or "abc" fail,
        // because a non-numeric value is treated as 0.
        val sessionId = idText(json, "sessionId")
            ?.takeIf { (it.toLongOrNull() ?: 0L) > 0L }
            ?: return null
        val payload = json.optJSONObject("payload") ?: return null
        SessionEnvelope(
            type = type,
            messageId = messageId,
            replyTo = if (json.isNull("replyTo")) null else json.optString("replyTo"),
            senderDeviceId = idText(json, "senderDeviceId"),
            sessionId = sessionId,
            payload = payload,
        )
    } catch (_: Exception) {
        // Any parse or type exception becomes null, just like a failed check.
        null
    }
}

/**
 * Builds the wire form that decodeSessionMessage reads back. sessionId and a non-null
 * senderDeviceId must be numeric strings, and payloadJson must be a valid object; otherwise toLong
 * or JSONObject throws to the caller.
 */
fun encodeSessionMessage(
    type: String,
    messageId: String,
    replyTo: String?,
    senderDeviceId: String?,
    sessionId: String,
    payloadJson: String,
): ByteArray {
    val data = JSONObject()
        .put("protocolVersion", SESSION_PROTOCOL_VERSION)
        .put("type", type)
        .put("messageId", messageId)
        .put("replyTo", replyTo ?: JSONObject.NULL)
        .put("senderDeviceId", senderDeviceId?.toLong() ?: JSONObject.NULL)
        .put("sessionId", sessionId.toLong())
        .put("payload", JSONObject(payloadJson))
        .toString()
        .toByteArray(Charsets.UTF_8)
    // Thrown only after full encoding, as an IllegalArgumentException.
    require(data.size <= MAX_SESSION_BYTES) { "session message too large" }
    return data
}

// Numeric ID fields are passed to JS as strings.
fun toJsEvent(message: SessionEnvelope): String {
    // The payload is copied by re-parsing, so rewriting IDs leaves the envelope's own payload
    // untouched.
    val payload = JSONObject(message.payload.toString())
    for (field in ID_FIELDS) {
        // A commandId of 17 becomes "17"; fields that are absent stay absent.
        idText(payload, field)?.let { payload.put(field, it) }
    }
    return JSONObject()
        .put("type", message.type)
        .put("messageId", message.messageId)
        .put("replyTo", message.replyTo ?: JSONObject.NULL)
        .put("senderDeviceId", message.senderDeviceId ?: JSONObject.NULL)
        .put("sessionId", message.sessionId)
        .put("payload", payload)
        .toString()
}

// Only the allowlisted live metric fields are forwarded.
fun liveJsEvent(bytes: ByteArray): String? {
    return try {
        if (bytes.size > MAX_SESSION_BYTES) return null
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val payload = json.optJSONObject("payload")
        // A number such as 5 becomes "5" and a string is kept; any other type rejects the message.
        val sessionId = when (val value = json.opt("sessionId")) {
            is Number -> value.toLong().toString()
            is String -> value
            else -> null
        }
        if (
            json.optString("type") != "LIVE_METRICS" ||
            payload == null ||
            sessionId.isNullOrBlank()
        ) {
            return null
        }
        val live = JSONObject()
        for (field in LIVE_FIELDS) {
            // opt gives null for absent keys, so each allowlisted field appears, as null if
            // missing, and all other payload fields are dropped.
            live.put(field, payload.opt(field) ?: JSONObject.NULL)
        }
        JSONObject()
            .put("type", "LIVE_METRICS")
            .put("sessionId", sessionId)
            .put("payload", live)
            .toString()
    } catch (_: Exception) {
        null
    }
}

/**
 * Allows any path under the session prefix plus three exact non-session paths.
 */
fun isSendablePath(path: String) =
    path.startsWith(SESSION_PATH_PREFIX) ||
        path == ERROR_PATH ||
        path == COACHING_GUIDE_PATH ||
        path == GROUP_STATUS_PATH

/**
 * Every session path and the coaching result path are routed to the inbox.
 */
fun isSessionInboxPath(path: String) =
    path.startsWith(SESSION_PATH_PREFIX) ||
        path == COACHING_RESULT_PATH

fun needsLocalReceipt(type: String) =
    type == "COMMAND_RESULT" || type == "COACHING_RESULT"

/**
 * Builds a COMMAND_RECEIVED reply whose replyTo is the result's messageId, with persisted false
 * and a numeric commandId, or null when the result has none.
 */
fun localReceipt(
    result: SessionEnvelope,
    messageId: String,
    senderDeviceId: String?,
) = encodeSessionMessage(
    type = "COMMAND_RECEIVED",
    messageId = messageId,
    replyTo = result.messageId,
    senderDeviceId = senderDeviceId,
    sessionId = result.sessionId,
    payloadJson = JSONObject()
        .put("commandId", idText(result.payload, "commandId")?.toLong() ?: JSONObject.NULL)
        .put("persisted", false)
        .put("stateVersion", JSONObject.NULL)
        .toString(),
)

// Exact duplicate replay is idempotent; unrelated messages retain order.
fun mergeInbox(existing: List<SessionEnvelope>, incoming: SessionEnvelope) =
    if (existing.any { it.messageId == incoming.messageId }) {
        // A replayed messageId returns the same list unchanged.
        existing
    } else {
        (existing + incoming).takeLast(MAX_INBOX)
    }

/**
 * Gives three attempts: one immediate, then two delayed. With random drawing 0..500 as the module
 * does, the second waits 1000–1500 ms and the third 2000–2500 ms.
 */
fun retryDelaysMs(random: () -> Long) = listOf(0L, random() + 1_000L, random() + 2_000L)

/**
 * A pending command alone keeps the service in the foreground, whatever the state.
 */
fun shouldRunForeground(state: String, hasPendingCommand: Boolean) =
    hasPendingCommand || state == "READY" || state == "RUNNING" || state == "PAUSED"
