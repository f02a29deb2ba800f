/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.request;

import com.samsung.android.sdk.health.data.data.HealthDataPoint;
import com.samsung.android.sdk.health.data.response.DataResponse;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Reads one type's points in a time range, ordered and paged; the page token is the next offset. */
public final class ReadDataRequest {
    private final Builder builder;

    private ReadDataRequest(Builder builder) {
        this.builder = builder;
    }

    public DataType getDataType() {
        return builder.type;
    }

    /** This request's page of the given points. */
    public DataResponse<HealthDataPoint> page(List<HealthDataPoint> points) {
        List<HealthDataPoint> matching = new ArrayList<>();
        for (HealthDataPoint point : points) {
            if (builder.instant != null && !builder.instant.contains(point.getStartTime())) continue;
            if (builder.local != null
                && !builder.local.contains(LocalDateTime.ofInstant(point.getStartTime(), point.getZoneOffset()))) continue;
            matching.add(point);
        }
        Comparator<HealthDataPoint> byStart = Comparator.comparing(HealthDataPoint::getStartTime);
        matching.sort(builder.ordering == Ordering.DESC ? byStart.reversed() : byStart);
        int from = Math.min(builder.pageToken == null ? 0 : Integer.parseInt(builder.pageToken), matching.size());
        int to = Math.min(matching.size(), from + builder.pageSize);
        String next = to < matching.size() ? String.valueOf(to) : null;
        return new DataResponse<>(new ArrayList<>(matching.subList(from, to)), next);
    }

    public static final class Builder {
        private final DataType type;
        private InstantTimeFilter instant;
        private LocalTimeFilter local;
        private int pageSize = Integer.MAX_VALUE;
        private Ordering ordering = Ordering.ASC;
        private String pageToken;

        Builder(DataType type) {
            this.type = type;
        }

        public Builder setInstantTimeFilter(InstantTimeFilter filter) {
            instant = filter;
            return this;
        }

        public Builder setLocalTimeFilter(LocalTimeFilter filter) {
            local = filter;
            return this;
        }

        public Builder setPageSize(int size) {
            pageSize = size;
            return this;
        }

        public Builder setOrdering(Ordering ordering) {
            this.ordering = ordering;
            return this;
        }

        public Builder setPageToken(String token) {
            pageToken = token;
            return this;
        }

        public ReadDataRequest build() {
            return new ReadDataRequest(this);
        }
    }
}
