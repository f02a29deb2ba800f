/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.data;

/** The app that wrote a data point. */
public final class DataSource {
    private final String appId;

    public DataSource(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
