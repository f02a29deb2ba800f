/*
 * Decodes batch messages arriving from the watch and builds the replies and the JavaScript event
 * for a relayed batch. decodeBatchMessage checks the envelope and its payload and returns null for
 * any message it rejects. It uses rawMember to pull out the payload's exact text, so the stored
 * body is what the sender wrote. The reply builders pass a RelayBatch's ids and counts to
 * encodeSessionMessage, and batchJsEvent flattens the same batch into one JSON string.
 */
package com.alritor.health.watch

import org.json.JSONObject

const val BATCH_PATH = "/runway/v1/data/batch"
const val BATCH_RECEIVED_PATH = "/runway/v1/data/batch-received"
const val BATCH_COMMITTED_PATH = "/runway/v1/data/batch-committed"
const val MAX_OPEN_BATCHES = 64
const val DATA_PATH_PREFIX = "/runway/v1/data/"

private const val MAX_BATCH_MESSAGE_BYTES = 32_768
/**
 * Accepts only version-4 UUIDs: the third group must start with 4, and the fourth must start with
 * 8, 9, a or b, in either case.
 */
private val UUID_PATTERN =
    Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")

fun decodeBatchMessage(bytes: ByteArray): IncomingBatch? {
    if (bytes.size > MAX_BATCH_MESSAGE_BYTES) return null
    return try {
        val text = bytes.toString(Charsets.UTF_8)
        val envelope = JSONObject(text)
        if (
            envelope.optInt("protocolVersion", -1) != 1 ||
            envelope.optString("type") != "BATCH_DATA"
        ) return null
        val messageId = envelope.optString("messageId").takeIf { it.isNotEmpty() && it.length <= 200 }
            ?: return null
        val sessionId = positiveId(envelope, "sessionId") ?: return null
        // The payload is taken as raw text and parsed separately, so body keeps the sender's exact
        // characters, spacing included.
        val rawPayload = rawMember(text, "payload") ?: return null
        val payload = JSONObject(rawPayload)
        val batchId = payload.optString("id").takeIf { UUID_PATTERN.matches(it) } ?: return null
        val deviceId = positiveId(payload, "deviceId") ?: return null
        // Both session ids are compared as normalized decimal strings: 7 in each place matches,
        // but a string "7" in either one yields null.
        if (positiveId(payload, "sessionId") != sessionId) return null
        val items = payload.optJSONArray("items") ?: return null
        if (items.length() < 1) return null
        IncomingBatch(
            messageId = messageId,
            sessionId = sessionId,
            batchId = batchId,
            deviceId = deviceId,
            body = rawPayload,
            itemCount = items.length(),
        )
    } catch (_: Exception) {
        // Malformed JSON, an unterminated string reported by rawMember, or any other parse failure
        // rejects the message instead of throwing.
        null
    }
}

/**
 * Accepts only positive whole numbers that org.json parsed as Int or Long and returns them as
 * decimal strings: 42 gives "42", while 0, -3, 4.5, "42" and null all give null.
 */
private fun positiveId(json: JSONObject, name: String): String? {
    if (!json.has(name) || json.isNull(name)) return null
    val value = json.opt(name)
    val long = when (value) {
        is Int -> value.toLong()
        is Long -> value
        else -> return null
    }.takeIf { it > 0L } ?: return null
    return long.toString()
}

// Returns the untouched JSON text of a top-level member of the object in text.
fun rawMember(text: String, name: String): String? {
    // Scanning starts at the first brace. Depth counts the open braces and brackets, and only
    // depth 1 belongs to the outer object's keys and values.
    var index = text.indexOf('{')
    if (index < 0) return null
    var depth = 1
    var key: String? = null
    var expectingKey = true
    var valueStart = -1

    while (++index < text.length) {
        when (text[index]) {
            '"' -> {
                val end = stringEnd(text, index)
                if (depth == 1 && expectingKey) {
                    // Keys are decoded through JSONObject, so escaped characters compare correctly
                    // with name; string values are skipped without decoding.
                    key = JSONObject("{\"k\":${text.substring(index, end + 1)}}").getString("k")
                }
                index = end
            }
            ':' -> if (depth == 1) {
                valueStart = index + 1
                expectingKey = false
            }
            ',' -> if (depth == 1) {
                // A matching key returns at the next top-level comma, so with duplicate keys the
                // first one wins. For {"a":1,"payload":{"x":[1,2]}}, the closing brace below
                // returns {"x":[1,2]}.
                if (key == name && valueStart >= 0) return text.substring(valueStart, index).trim()
                expectingKey = true
                key = null
                valueStart = -1
            }
            '{', '[' -> depth += 1
            '}', ']' -> {
                depth -= 1
                if (depth == 0) return if (key == name && valueStart >= 0) {
                    text.substring(valueStart, index).trim()
                } else null
            }
        }
    }
    return null
}

/**
 * Returns the index of the quote that closes the string opening at start, stepping over each
 * backslash-escaped character, and throws if there is no closing quote.
 */
private fun stringEnd(text: String, start: Int): Int {
    var index = start
    while (++index < text.length) {
        when (text[index]) {
            '"' -> return index
            '\\' -> index += 1
        }
    }
    throw IllegalArgumentException("unterminated string")
}

fun batchReceived(messageId: String, batch: RelayBatch) = encodeSessionMessage(
    "BATCH_RECEIVED",
    messageId,
    batch.messageId,
    null,
    batch.sessionId,
    JSONObject()
        .put("batchId", batch.batchId)
        .put("status", "RECEIVED")
        .put("receivedCount", batch.itemCount)
        .toString(),
)

fun batchCommitted(messageId: String, batch: RelayBatch) = encodeSessionMessage(
    "BATCH_COMMITTED",
    messageId,
    batch.messageId,
    null,
    batch.sessionId,
    JSONObject()
        .put("batchId", batch.batchId)
        .put("status", "COMMITTED")
        .put("acceptedCount", batch.acceptedCount ?: batch.itemCount)
        .toString(),
)

fun batchError(messageId: String, batch: RelayBatch) = encodeSessionMessage(
    "ERROR",
    messageId,
    batch.messageId,
    null,
    batch.sessionId,
    JSONObject()
        .put("code", batch.errorCode ?: "UNKNOWN")
        .put("retryable", false)
        .put("failedType", "BATCH_DATA")
        .toString(),
)

fun batchJsEvent(batch: RelayBatch) = JSONObject()
    .put("type", "BATCH_DATA")
    .put("sessionId", batch.sessionId)
    .put("batchId", batch.batchId)
    .put("deviceId", batch.deviceId)
    .put("itemCount", batch.itemCount)
    .put("body", batch.body)
    .toString()
