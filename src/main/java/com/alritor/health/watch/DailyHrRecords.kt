package com.alritor.health.watch

import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONObject

internal const val SUMMARY_PATH = "/runway/v1/health/daily-hr"
internal const val RECEIVED_PATH = "/runway/v1/health/daily-hr-received"
internal const val CONSENT_PATH = "/runway/v1/state/health-consent"
internal const val CONSENT_AGREE = "AGREE"
internal const val CONSENT_DISAGREE = "DISAGREE"
private const val PROTOCOL_VERSION = 1
private const val MAX_BYTES = 32 * 1024
/**
 * With one day, a settled record survives while dated today or yesterday, so at least two metric
 * dates remain.
 */
private const val UPLOADED_KEEP_DAYS = 1L      // retain at least two metric dates
/**
 * Example: with today minus seven as the floor, a seven-day-old record is kept and an
 * eight-day-old one dropped.
 */
private const val MAX_KEEP_DAYS = 7L           // hard age floor, even unuploaded
/** Same metricDate: higher revision supersedes, keeping the existing uploadedRevision. Pure. */
internal fun merge(existing: DailyHrRecord?, incoming: DailyHrRecord): DailyHrRecord? = when {
    // An equal or older revision keeps the existing record, so a resent summary never clears its
    // receipt or rejection.
    existing == null -> incoming
    // The carried-over receipt names an older revision, so the newer one counts as not yet uploaded.
    incoming.revision > existing.revision -> incoming.copy(uploadedRevision = existing.uploadedRevision)
    else -> existing
}

/** Only an AGREE consent snapshot may create or update a record; otherwise the summary is
 *  dropped, not stored. */
internal fun consentedMerge(consent: String?, existing: DailyHrRecord?, incoming: DailyHrRecord): DailyHrRecord? =
    if (consent == CONSENT_AGREE) merge(existing, incoming) else null

/** Retention: a record older than MAX_KEEP_DAYS is dropped; a record whose revision was
 *  uploaded or rejected is kept only while within UPLOADED_KEEP_DAYS. An unparseable
 *  metricDate is retained. */
internal fun retainRecord(record: DailyHrRecord, today: LocalDate): Boolean {
    val metricDate = try {
        LocalDate.parse(record.metricDate)
    } catch (_: Exception) {
        // No age can be computed, so such a record is never dropped here.
        return true
    }
    if (metricDate < today.minusDays(MAX_KEEP_DAYS)) return false
    val settled = record.uploadedRevision == record.revision ||
        record.rejectedRevision == record.revision
    // Unsettled records stay until the MAX_KEEP_DAYS floor; settled ones go once older than
    // yesterday.
    return !settled || !metricDate.isBefore(today.minusDays(UPLOADED_KEEP_DAYS))
}

/** The consent publish condition: publish when the incoming value differs from the saved one,
 *  or when the saved value has not been delivered yet. */
internal fun needsConsentPublish(saved: String?, delivered: Boolean, incoming: String): Boolean =
    saved != incoming || !delivered

/** Strict validator: any contract violation yields null before anything is stored or
 *  acknowledged. */
internal fun parseSummary(bytes: ByteArray): DailyHrSummaryMessage? {
    return try {
        // Checked before decoding, so oversized input is never turned into a string or parsed.
        if (bytes.size > MAX_BYTES) return null
        val envelope = JSONObject(String(bytes, Charsets.UTF_8))
        if (envelope.getInt("protocolVersion") != PROTOCOL_VERSION) return null
        if (envelope.getString("type") != "DAILY_HR_SUMMARY") return null
        // A cast, not getString, so a numeric or null messageId is rejected instead of coerced.
        val messageId = envelope.get("messageId") as? String ?: return null
        val payload = envelope.getJSONObject("payload")
        val record = DailyHrRecord(
            metricDate = LocalDate.parse(payload.getString("metricDate")).toString(),
            revision = payload.getInt("revision"),
            estimatedRestingHrBpm = payload.getDouble("estimatedRestingHrBpm"),
            method = payload.get("method") as? String ?: throw IllegalArgumentException(),
            validSampleCount = payload.getInt("validSampleCount"),
            computedAt = payload.get("computedAt") as? String ?: throw IllegalArgumentException(),
            uploadedRevision = null,
            // Null or absent collectionId stays null.
            collectionId = if (payload.has("collectionId") && !payload.isNull("collectionId"))
                payload.getString("collectionId") else null
        )
        if (record.revision < 1 || record.validSampleCount < 1) return null
        // Rejects infinite and NaN values.
        if (!(abs(record.estimatedRestingHrBpm) <= Double.MAX_VALUE)) return null
        DailyHrSummaryMessage(messageId, record)
    } catch (_: Exception) {
        null
    }
}

/** Reply body sent on `RECEIVED_PATH`; a null `collectionId` is sent as JSON null. */
internal fun receivedReply(
    messageId: String,
    replyTo: String,
    date: String,
    revision: Int,
    collectionId: String? = null
): ByteArray = JSONObject()
    .put("protocolVersion", PROTOCOL_VERSION)
    .put("type", "DAILY_HR_RECEIVED")
    .put("messageId", messageId)
    .put("replyTo", replyTo)
    .put("senderDeviceId", JSONObject.NULL)
    .put("sessionId", JSONObject.NULL)
    .put(
        "payload",
        JSONObject()
            .put("metricDate", date)
            .put("revision", revision)
            .put("collectionId", collectionId ?: JSONObject.NULL)
    )
    .toString()
    .toByteArray(Charsets.UTF_8)
