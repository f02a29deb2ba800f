/* Stand-in for the Samsung Health Data SDK, which no registry serves (see README): only what SamsungHealthModule calls. */
package com.samsung.android.sdk.health.data.error;

public class AuthorizationException extends HealthDataException {
    public AuthorizationException(int errorCode, String message) {
        super(errorCode, message);
    }
}
