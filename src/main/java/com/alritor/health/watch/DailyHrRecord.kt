package com.alritor.health.watch

/**
 * One result per metricDate; a revision counts as settled once uploadedRevision or
 * rejectedRevision equals it.
 */
data class DailyHrRecord(
    val metricDate: String,          // YYYY-MM-DD, date-only
    val revision: Int,
    val estimatedRestingHrBpm: Double,
    val method: String,
    val validSampleCount: Int,
    val computedAt: String,
    val uploadedRevision: Int?,      // null = phone receipt not yet received
    // Revision the phone rejected; like an uploaded revision, it settles the record for retention.
    val rejectedRevision: Int? = null,
    // Optional artifact identity echoed back in the receipt; null when the summary carried none.
    val collectionId: String? = null
)
