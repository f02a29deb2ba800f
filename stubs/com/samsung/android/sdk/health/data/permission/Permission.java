/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.permission;

import com.samsung.android.sdk.health.data.request.DataType;
import java.util.Objects;

public final class Permission {
    private final DataType dataType;
    private final AccessType accessType;

    private Permission(DataType dataType, AccessType accessType) {
        this.dataType = dataType;
        this.accessType = accessType;
    }

    public static Permission of(DataType dataType, AccessType accessType) {
        return new Permission(dataType, accessType);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Permission
            && ((Permission) other).dataType == dataType
            && ((Permission) other).accessType == accessType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, accessType);
    }
}
