/*
 * Defines the readiness message paths and turns a readiness reply into SensorReadiness only when
 * it matches the expected request.
 */
package com.alritor.health.watch

internal const val READINESS_STATE_PATH = "/runway/v1/state/watch-readiness"

internal const val READINESS_QUERY_PATH = "/runway/v1/state/readiness-query"

fun matchingReadiness(
    eventNodeId: String?,
    expectedNodeId: String,
    receivedRequestId: String?,
    expectedRequestId: String,
    protocolVersion: Int,
    heartRateValue: Any?,
    activityValue: Any?,
): SensorReadiness? {
    // Every check must pass, so a reply from another node, with version 2, or with heartRateValue
    // as the string "true" yields null.
    if (
        eventNodeId != expectedNodeId ||
        receivedRequestId != expectedRequestId ||
        protocolVersion != 1 ||
        heartRateValue !is Boolean || activityValue !is Boolean
    ) {
        return null
    }
    return SensorReadiness(
        heartRateValue,
        activityValue,
    )
}
