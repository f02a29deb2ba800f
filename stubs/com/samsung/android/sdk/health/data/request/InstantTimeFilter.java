/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.request;

import java.time.Instant;

/** Matches points by their start instant; each end is inclusive or not. */
public final class InstantTimeFilter {
    private final Instant start;
    private final Instant end;
    private final boolean startInclusive;
    private final boolean endInclusive;

    private InstantTimeFilter(Instant start, Instant end, boolean startInclusive, boolean endInclusive) {
        this.start = start;
        this.end = end;
        this.startInclusive = startInclusive;
        this.endInclusive = endInclusive;
    }

    public static InstantTimeFilter of(Instant start, Instant end, boolean startInclusive, boolean endInclusive) {
        return new InstantTimeFilter(start, end, startInclusive, endInclusive);
    }

    boolean contains(Instant time) {
        return within(time, start, end, startInclusive, endInclusive);
    }

    /** Whether time lies between start and end, each end inclusive or not. */
    static <T extends Comparable<? super T>> boolean within(T time, T start, T end, boolean startInclusive, boolean endInclusive) {
        int fromStart = time.compareTo(start);
        int toEnd = time.compareTo(end);
        return (fromStart > 0 || (startInclusive && fromStart == 0)) && (toEnd < 0 || (endInclusive && toEnd == 0));
    }
}
