/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.request;

import com.samsung.android.sdk.health.data.data.AggregatedData;
import com.samsung.android.sdk.health.data.data.HealthDataPoint;
import com.samsung.android.sdk.health.data.response.DataResponse;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** The steps total over a local time range: one result when any steps lie in it. */
public final class AggregateRequest {
    private final Builder builder;

    private AggregateRequest(Builder builder) {
        this.builder = builder;
    }

    public DataType getDataType() {
        return DataTypes.STEPS;
    }

    /** This request's result over the given points. */
    public DataResponse<AggregatedData<Long>> total(List<HealthDataPoint> points) {
        long total = 0;
        boolean any = false;
        for (HealthDataPoint point : points) {
            Long count = point.getValue(DataType.StepsType.COUNT);
            if (count == null || !builder.local.contains(LocalDateTime.ofInstant(point.getStartTime(), point.getZoneOffset()))) continue;
            total += count;
            any = true;
        }
        List<AggregatedData<Long>> results = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        if (any && builder.pageToken == null) {
            results.add(new AggregatedData<>(total, builder.local.start.atZone(zone).toInstant(), builder.local.end.atZone(zone).toInstant()));
        }
        return new DataResponse<>(results, null);
    }

    public static final class Builder {
        private LocalTimeFilter local;
        private String pageToken;

        Builder() {}

        public Builder setLocalTimeFilter(LocalTimeFilter filter) {
            local = filter;
            return this;
        }

        public Builder setPageSize(int size) {
            return this;
        }

        public Builder setPageToken(String token) {
            pageToken = token;
            return this;
        }

        public AggregateRequest build() {
            return new AggregateRequest(this);
        }
    }
}
