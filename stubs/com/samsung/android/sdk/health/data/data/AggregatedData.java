/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.data;

import java.time.Instant;

public final class AggregatedData<T> {
    private final T value;
    private final Instant startTime;
    private final Instant endTime;

    public AggregatedData(T value, Instant startTime, Instant endTime) {
        this.value = value;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public T getValue() {
        return value;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }
}
