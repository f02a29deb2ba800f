package com.alritor.health.watch

private const val READINESS_STATE_PATH = "/runway/v1/state/watch-readiness"

private const val READINESS_QUERY_PATH = "/runway/v1/state/readiness-query"

/**
 * Returns null unless node and request match, version is 1 and both flags are Booleans, which
 * smart-casts them.
 */
fun matchingReadiness(
    node: String?,
    expectedNode: String,
    request: String?,
    expectedRequest: String,
    version: Int,
    heart: Any?,
    activity: Any?,
): SensorReadiness? {
    if (
        node != expectedNode ||
        request != expectedRequest ||
        version != 1 ||
        heart !is Boolean || activity !is Boolean
    ) {
        return null
    }
    return SensorReadiness(
        heart,
        activity,
    )
}
