/*
 * Enum of three status constants, with ordinals in the order RECEIVED, COMMITTED, FAILED.
 */
package com.alritor.health.watch

enum class BatchStatus {
    RECEIVED,
    COMMITTED,
    FAILED,
}
