package com.alritor.health.watch

/**
 * One stored watch batch. body is null once the batch is committed; acceptedCount and errorCode
 * are set by commit and fail.
 */
data class RelayBatch(
    val batchId: String,
    val sessionId: String,
    val deviceId: String,
    val messageId: String,
    val body: String?,
    val itemCount: Int,
    val status: BatchStatus,
    val acceptedCount: Int?,
    val errorCode: String?,
)
