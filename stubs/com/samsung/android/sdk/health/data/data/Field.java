/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.data;

/** A named value of a data point, typed by what it holds. */
public final class Field<T> {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
