/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data;

import android.content.Context;

public final class HealthDataService {
    private static HealthDataStore store;

    private HealthDataService() {}

    /** One store per running application: the data and grants that Samsung Health holds. */
    public static synchronized HealthDataStore getStore(Context context) {
        Context app = context.getApplicationContext();
        if (store == null || store.context != app) store = new HealthDataStore(app);
        return store;
    }
}
