/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.request;

import java.time.LocalDateTime;

/** Matches points by their start in the local time they were recorded in; each end is inclusive or not. */
public final class LocalTimeFilter {
    final LocalDateTime start;
    final LocalDateTime end;
    private final boolean startInclusive;
    private final boolean endInclusive;

    private LocalTimeFilter(LocalDateTime start, LocalDateTime end, boolean startInclusive, boolean endInclusive) {
        this.start = start;
        this.end = end;
        this.startInclusive = startInclusive;
        this.endInclusive = endInclusive;
    }

    public static LocalTimeFilter of(LocalDateTime start, LocalDateTime end, boolean startInclusive, boolean endInclusive) {
        return new LocalTimeFilter(start, end, startInclusive, endInclusive);
    }

    boolean contains(LocalDateTime time) {
        return InstantTimeFilter.within(time, start, end, startInclusive, endInclusive);
    }
}
