/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.data;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** One record: its time, source and field values. */
public final class HealthDataPoint {
    private final String uid;
    private final Instant startTime;
    private final Instant endTime;
    private final ZoneOffset zoneOffset;
    private final DataSource dataSource;
    private final Map<Field<?>, Object> values;

    private HealthDataPoint(Builder builder) {
        uid = builder.uid;
        startTime = builder.startTime;
        endTime = builder.endTime;
        zoneOffset = builder.zoneOffset != null ? builder.zoneOffset : ZoneId.systemDefault().getRules().getOffset(startTime);
        dataSource = builder.dataSource;
        values = new HashMap<>(builder.values);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUid() {
        return uid;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public ZoneOffset getZoneOffset() {
        return zoneOffset;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Field<T> field) {
        return (T) values.get(field);
    }

    public static final class Builder {
        private String uid = UUID.randomUUID().toString();
        private Instant startTime;
        private Instant endTime;
        private ZoneOffset zoneOffset;
        private DataSource dataSource;
        private final Map<Field<?>, Object> values = new HashMap<>();

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setStartTime(Instant startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(Instant endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setZoneOffset(ZoneOffset zoneOffset) {
            this.zoneOffset = zoneOffset;
            return this;
        }

        public Builder setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public <T> Builder addFieldData(Field<T> field, T value) {
            values.put(field, value);
            return this;
        }

        public HealthDataPoint build() {
            return new HealthDataPoint(this);
        }
    }
}
