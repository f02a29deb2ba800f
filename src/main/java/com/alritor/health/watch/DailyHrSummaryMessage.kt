/*
 * Pairs a summary's messageId with its validated record, as parseSummary returns it.
 */
package com.alritor.health.watch

internal data class DailyHrSummaryMessage(val messageId: String, val record: DailyHrRecord)
