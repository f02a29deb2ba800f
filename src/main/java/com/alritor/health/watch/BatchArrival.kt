/*
 * Closed set of five cases: Known and Stored each carry a RelayBatch, while Conflict, Blocked and
 * Full carry no data.
 */
package com.alritor.health.watch

sealed interface BatchArrival {

    data class Known(val batch: RelayBatch) : BatchArrival

    data object Conflict : BatchArrival

    data object Blocked : BatchArrival

    data object Full : BatchArrival

    data class Stored(val batch: RelayBatch) : BatchArrival
}
