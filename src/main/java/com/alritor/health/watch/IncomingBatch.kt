/*
 * Carries one batch's message, session, batch and device ids, body text and itemCount.
 */
package com.alritor.health.watch

data class IncomingBatch(
    val messageId: String,
    val sessionId: String,
    val batchId: String,
    val deviceId: String,
    val body: String,
    val itemCount: Int
)
