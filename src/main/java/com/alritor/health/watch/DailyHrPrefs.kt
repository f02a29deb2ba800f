/*
 * Keeps per-day resting heart-rate records, consent state and a message counter in one private
 * SharedPreferences file, with all records serialised as a single JSON object keyed by metric
 * date. Mutating paths hold one lock and commit synchronously, and a false commit result is turned
 * into an exception by check. Records belong to an owner account and a collection id, and
 * prepareAccount or any consent other than agree can start a fresh collection and drop the stored
 * records. Record writes go through upsertWith, where a callback decides the replacement, and
 * writeRecords passes each record through retainRecord before saving. Upload and rejection marks
 * stick only while the collection id and revision still match.
 */
package com.alritor.health.watch

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

internal class DailyHrPrefs(private val prefs: SharedPreferences) {

    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("watch_daily_hr", Context.MODE_PRIVATE),
    )

    /**
     * Accepts only 1 to 19 decimal digits with no leading zero, so "42" passes but "042" and "0"
     * fail. It returns early when this account already owns a started collection. Otherwise it
     * wipes the records and starts a new collection, with consent reset to disagree and not yet
     * delivered.
     */
    fun prepareAccount(account: String): Boolean = synchronized(LOCK) {
        if (!account.matches(Regex("[1-9][0-9]{0,18}"))) return false
        if (
            owner() == account &&
            collectionId() != null &&
            collectionStartedAt() != null
        ) return true

        // A failed commit throws IllegalStateException instead of reporting the account as
        // prepared.
        check(
            prefs.edit()
                .remove(KEY_RECORDS)
                .putString(KEY_OWNER, account)
                .putString(KEY_COLLECTION, UUID.randomUUID().toString())
                .putString(KEY_STARTED, Instant.now().toString())
                .putString(KEY_CONSENT, CONSENT_DISAGREE)
                .putBoolean(KEY_CONSENT_DELIVERED, false)
                .commit(),
        )
        true
    }

    fun owner(): String? = prefs.getString(KEY_OWNER, null)
    fun collectionId(): String? = prefs.getString(KEY_COLLECTION, null)
    fun collectionStartedAt(): String? = prefs.getString(KEY_STARTED, null)

    /**
     * The result is the latest of now, the collection start, and one millisecond past the previous
     * value. For example, if the previous value was 10:00:00.005Z and the clock now reads earlier,
     * the result is 10:00:00.006Z, so the values strictly increase. The value is persisted before
     * it is returned.
     */
    fun nextConsentUpdatedAt(now: Instant): String = synchronized(LOCK) {
        val previous = prefs.getString(KEY_UPDATED, null)?.let(Instant::parse)
        val started = collectionStartedAt()?.let(Instant::parse) ?: now
        val updatedAt = maxOf(now, started, previous?.plusMillis(1) ?: now)
        val updatedAtText = updatedAt.toString()
        check(prefs.edit().putString(KEY_UPDATED, updatedAtText).commit())
        updatedAtText
    }

    /**
     * Any account other than the owner gets an empty list. For the owner, only records tagged with
     * the active collection id are returned, sorted by their date string.
     */
    fun allForAccount(account: String): List<DailyHrRecord> = synchronized(LOCK) {
        if (
            owner() != account ||
            collectionId() == null
        ) return emptyList()
        val collection = collectionId()
        readRecords().values.filter { it.collectionId == collection }.sortedBy { it.metricDate }
    }

    /**
     * The !! turns a null from merge into a NullPointerException, so callers always get a record
     * back.
     */
    fun upsert(incoming: DailyHrRecord): DailyHrRecord =
        upsertWith(incoming) { existing -> merge(existing, incoming) }!!

    /**
     * Returns null without writing when no owner is set or the incoming collection id differs from
     * the active one. Otherwise consentedMerge decides, using the stored consent value.
     */
    fun upsertIfConsented(incoming: DailyHrRecord): DailyHrRecord? =
        upsertWith(incoming) { existing ->
            val keepsBaseline = owner() != null &&
                incoming.collectionId != null &&
                incoming.collectionId == collectionId()
            if (!keepsBaseline) null else consentedMerge(consent(), existing, incoming)
        }

    /**
     * Reads the whole map, asks decide for the replacement of the record with the same date, and
     * writes the full map back. A null decision leaves storage untouched.
     */
    private fun upsertWith(
        incoming: DailyHrRecord,
        decide: (DailyHrRecord?) -> DailyHrRecord?,
    ): DailyHrRecord? = synchronized(LOCK) {
        val records = readRecords()
        val existing = records[incoming.metricDate]
        val merged = decide(existing) ?: return null
        // The same instance back means nothing changed, so nothing is written.
        if (merged === existing) return merged
        // Keyed by merged.metricDate, so this replaces any record stored under that date.
        writeRecords(records + (merged.metricDate to merged))
        merged
    }

    /**
     * Unlike allForAccount, this ignores owner and collection.
     */
    fun all(): List<DailyHrRecord> = synchronized(LOCK) { readRecords().values.sortedBy { it.metricDate } }

    /**
     * Sets the mark only if the given collection id is the active one and the stored record still
     * has this revision. For example, marking revision 2 while revision 3 is stored changes
     * nothing. A null collectionId also changes nothing.
     */
    fun markUploaded(date: String, revision: Int, collectionId: String? = null) = synchronized(LOCK) {
        if (collectionId == null || collectionId != collectionId()) return@synchronized
        val records = readRecords()
        val current = records[date] ?: return@synchronized
        if (current.revision == revision) {
            writeRecords(records + (date to current.copy(uploadedRevision = revision)))
        }
    }

    /**
     * Same guards as markUploaded, but the revision goes into rejectedRevision.
     */
    fun markRejected(date: String, revision: Int, collectionId: String? = null) = synchronized(LOCK) {
        if (collectionId == null || collectionId != collectionId()) return@synchronized
        val records = readRecords()
        val current = records[date] ?: return@synchronized
        if (current.revision == revision) {
            writeRecords(records + (date to current.copy(rejectedRevision = revision)))
        }
    }

    /**
     * Owner, collection and consent keys survive this.
     */
    fun clear() {
        synchronized(LOCK) { check(prefs.edit().remove(KEY_RECORDS).commit()) }
    }

    /**
     * Any access other than CONSENT_AGREE also drops the records. A new collection id and start
     * time are issued unless the stored consent was already disagree with a collection in place.
     * consent() still reads the old value here because the editor is not yet committed.
     */
    fun saveConsent(access: String) {
        synchronized(LOCK) {
            val editor = prefs.edit()
                .putString(KEY_CONSENT, access)
                .putBoolean(KEY_CONSENT_DELIVERED, false)
            if (access != CONSENT_AGREE) {
                editor.remove(KEY_RECORDS)
                if (consent() != CONSENT_DISAGREE || collectionId() == null) {
                    editor
                        .putString(KEY_COLLECTION, UUID.randomUUID().toString())
                        .putString(KEY_STARTED, Instant.now().toString())
                }
            }
            check(editor.commit())
        }
    }

    fun consent(): String? = prefs.getString(KEY_CONSENT, null)

    fun consentDelivered(): Boolean = prefs.getBoolean(KEY_CONSENT_DELIVERED, false)

    /**
     * An acknowledgement for a consent value that has since been replaced is not recorded.
     */
    fun markConsentDelivered(access: String) = synchronized(LOCK) {
        if (consent() != access) return@synchronized
        check(prefs.edit().putBoolean(KEY_CONSENT_DELIVERED, true).commit())
    }

    /**
     * The counter is persisted before returning, so ids run phone:1, phone:2 and so on across
     * restarts.
     */
    fun nextMessageId(): String = synchronized(LOCK) {
        val next = prefs.getLong(KEY_SEQ, 0) + 1
        check(prefs.edit().putLong(KEY_SEQ, next).commit())
        "phone:$next"
    }

    /**
     * Each top-level key is a metric date. Optional fields missing from the JSON become null, and
     * malformed JSON throws JSONException.
     */
    private fun readRecords(): Map<String, DailyHrRecord> {
        val raw = prefs.getString(KEY_RECORDS, null) ?: return emptyMap()
        val root = JSONObject(raw)
        return root.keys().asSequence().associateWith { date ->
            val item = root.getJSONObject(date)
            DailyHrRecord(
                metricDate = date,
                revision = item.getInt("revision"),
                estimatedRestingHrBpm = item.getDouble("estimatedRestingHrBpm"),
                method = item.getString("method"),
                validSampleCount = item.getInt("validSampleCount"),
                computedAt = item.getString("computedAt"),
                uploadedRevision = if (item.has("uploadedRevision")) item.getInt("uploadedRevision") else null,
                rejectedRevision = if (item.has("rejectedRevision")) item.getInt("rejectedRevision") else null,
                collectionId = if (item.has("collectionId")) item.getString("collectionId") else null,
            )
        }
    }

    /**
     * Rewrites the entire map, leaving out records for which retainRecord is false against today's
     * local date.
     */
    private fun writeRecords(records: Map<String, DailyHrRecord>) {
        val today = LocalDate.now()
        val root = JSONObject()
        records.values.filter { retainRecord(it, today) }.forEach { r ->
            root.put(
                r.metricDate,
                JSONObject()
                    .put("revision", r.revision)
                    .put("estimatedRestingHrBpm", r.estimatedRestingHrBpm)
                    .put("method", r.method)
                    .put("validSampleCount", r.validSampleCount)
                    .put("computedAt", r.computedAt)
                    .apply {
                        // Null fields are omitted rather than written, which matches the has()
                        // checks in readRecords.
                        r.collectionId?.let { put("collectionId", it) }
                        r.uploadedRevision?.let { put("uploadedRevision", it) }
                        r.rejectedRevision?.let { put("rejectedRevision", it) }
                    },
            )
        }
        check(prefs.edit().putString(KEY_RECORDS, root.toString()).commit())
    }

    private companion object {
        /**
         * Held in the companion, so every instance in the process shares this one lock.
         */
        val LOCK = Any()
        const val KEY_RECORDS = "records"
        const val KEY_CONSENT = "consent"
        const val KEY_CONSENT_DELIVERED = "consent_delivered"
        const val KEY_UPDATED = "consent_updated_at"
        const val KEY_SEQ = "next_message_seq"
        const val KEY_OWNER = "owner"
        const val KEY_COLLECTION = "collection_id"
        const val KEY_STARTED = "collection_started_at"
    }
}
