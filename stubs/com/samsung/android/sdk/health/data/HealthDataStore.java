/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import com.samsung.android.sdk.health.data.data.AggregatedData;
import com.samsung.android.sdk.health.data.data.HealthDataPoint;
import com.samsung.android.sdk.health.data.error.HealthDataException;
import com.samsung.android.sdk.health.data.permission.Permission;
import com.samsung.android.sdk.health.data.request.AggregateRequest;
import com.samsung.android.sdk.health.data.request.DataType;
import com.samsung.android.sdk.health.data.request.ReadDataRequest;
import com.samsung.android.sdk.health.data.response.DataResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keeps data points and grants in memory, as Samsung Health would on the phone. */
public final class HealthDataStore {
    /** Code thrown while the Samsung Health app is missing. */
    private static final int ERROR_PLATFORM_NOT_INSTALLED = 2001;

    final Context context;
    private final Set<Permission> granted = new HashSet<>();
    private final Map<DataType, List<HealthDataPoint>> points = new HashMap<>();

    HealthDataStore(Context context) {
        this.context = context;
    }

    /** Stores points of the given type, as Samsung Health does when the user records them. */
    public synchronized void insertData(DataType type, List<HealthDataPoint> data) {
        points.computeIfAbsent(type, key -> new ArrayList<>()).addAll(data);
    }

    public synchronized Set<Permission> getGrantedPermissions(Set<Permission> asked) throws HealthDataException {
        requireInstalled();
        Set<Permission> result = new LinkedHashSet<>(asked);
        result.retainAll(granted);
        return result;
    }

    /** The user says yes to everything asked. */
    public synchronized Set<Permission> requestPermissions(Set<Permission> asked, Activity activity) throws HealthDataException {
        requireInstalled();
        granted.addAll(asked);
        return new LinkedHashSet<>(asked);
    }

    public synchronized DataResponse<HealthDataPoint> readData(ReadDataRequest request) throws HealthDataException {
        requireInstalled();
        return request.page(points.getOrDefault(request.getDataType(), List.of()));
    }

    public synchronized DataResponse<AggregatedData<Long>> aggregateData(AggregateRequest request) throws HealthDataException {
        requireInstalled();
        return request.total(points.getOrDefault(request.getDataType(), List.of()));
    }

    private void requireInstalled() throws HealthDataException {
        try {
            if (context.getPackageManager().getApplicationInfo("com.sec.android.app.shealth", 0).enabled) return;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        throw new HealthDataException(ERROR_PLATFORM_NOT_INSTALLED, "Samsung Health is not installed");
    }
}
