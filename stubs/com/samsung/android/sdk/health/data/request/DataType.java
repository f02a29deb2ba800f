/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.request;

import com.samsung.android.sdk.health.data.data.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/** A kind of health record, with its fields and the entries they hold. */
public abstract class DataType {
    DataType() {}

    public ReadDataRequest.Builder getReadDataRequestBuilder() {
        return new ReadDataRequest.Builder(this);
    }

    public static final class SleepType extends DataType {
        public static final Field<List<Session>> SESSIONS = new Field<>("sessions");
        public static final Field<Duration> DURATION = new Field<>("duration");
        public static final Field<Integer> SLEEP_SCORE = new Field<>("sleepScore");

        SleepType() {}

        public enum StageType { AWAKE, LIGHT, DEEP, REM, UNDEFINED }

        public static final class Session {
            private final Instant startTime;
            private final Instant endTime;
            private final List<Stage> stages;

            public Session(Instant startTime, Instant endTime, List<Stage> stages) {
                this.startTime = startTime;
                this.endTime = endTime;
                this.stages = stages;
            }

            public Instant getStartTime() { return startTime; }

            public Instant getEndTime() { return endTime; }

            public List<Stage> getStages() { return stages; }
        }

        public static final class Stage {
            private final Instant startTime;
            private final Instant endTime;
            private final StageType stage;

            public Stage(Instant startTime, Instant endTime, StageType stage) {
                this.startTime = startTime;
                this.endTime = endTime;
                this.stage = stage;
            }

            public Instant getStartTime() { return startTime; }

            public Instant getEndTime() { return endTime; }

            public StageType getStage() { return stage; }
        }
    }

    public static final class HeartRateType extends DataType {
        public static final Field<Float> HEART_RATE = new Field<>("heartRate");
        public static final Field<List<Sample>> SERIES_DATA = new Field<>("seriesData");

        HeartRateType() {}

        public static final class Sample {
            private final Instant startTime;
            private final Instant endTime;
            private final float heartRate;

            public Sample(Instant startTime, Instant endTime, float heartRate) {
                this.startTime = startTime;
                this.endTime = endTime;
                this.heartRate = heartRate;
            }

            public Instant getStartTime() { return startTime; }

            public Instant getEndTime() { return endTime; }

            public float getHeartRate() { return heartRate; }
        }
    }

    public static final class StepsType extends DataType {
        public static final Field<Long> COUNT = new Field<>("count");
        /** The sum of COUNT over a time range. */
        public static final Total TOTAL = new Total();

        StepsType() {}

        public static final class Total {
            private Total() {}

            public AggregateRequest.Builder getRequestBuilder() {
                return new AggregateRequest.Builder();
            }
        }
    }

    public static final class ExerciseType extends DataType {
        public static final Field<List<Session>> SESSIONS = new Field<>("sessions");
        public static final Field<String> CUSTOM_TITLE = new Field<>("customTitle");
        public static final Field<PredefinedExerciseType> EXERCISE_TYPE = new Field<>("exerciseType");

        ExerciseType() {}

        public enum PredefinedExerciseType { RUNNING, WALKING, CYCLING, HIKING, OTHER }

        public static final class Session {
            private final Instant startTime;
            private final Instant endTime;
            private final PredefinedExerciseType exerciseType;
            private final Float distance;
            private final List<Log> log;

            public Session(Instant startTime, Instant endTime, PredefinedExerciseType exerciseType, Float distance, List<Log> log) {
                this.startTime = startTime;
                this.endTime = endTime;
                this.exerciseType = exerciseType;
                this.distance = distance;
                this.log = log;
            }

            public Instant getStartTime() { return startTime; }

            public Instant getEndTime() { return endTime; }

            public PredefinedExerciseType getExerciseType() { return exerciseType; }

            /** Metres, or null when the session logged no distance. */
            public Float getDistance() { return distance; }

            public List<Log> getLog() { return log; }
        }

        /** One logged moment of a session; heartRate is null when none was measured. */
        public static final class Log {
            private final Instant timestamp;
            private final Float heartRate;

            public Log(Instant timestamp, Float heartRate) {
                this.timestamp = timestamp;
                this.heartRate = heartRate;
            }

            public Instant getTimestamp() { return timestamp; }

            public Float getHeartRate() { return heartRate; }
        }
    }
}
