/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.request;

public final class DataTypes {
    public static final DataType.SleepType SLEEP = new DataType.SleepType();
    public static final DataType.HeartRateType HEART_RATE = new DataType.HeartRateType();
    public static final DataType.StepsType STEPS = new DataType.StepsType();
    public static final DataType.ExerciseType EXERCISE = new DataType.ExerciseType();

    private DataTypes() {}
}
