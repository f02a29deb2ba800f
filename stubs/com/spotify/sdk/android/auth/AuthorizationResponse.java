/* Stand-in for Spotify auth 2.x, a sign-in service that no registry serves at 2.x (see README): only what SpotifyRemoteModule calls. */
package com.spotify.sdk.android.auth;

/** What Spotify's login screen answered. */
public final class AuthorizationResponse {
    public enum Type { CODE, ERROR, CANCELLED, EMPTY }

    private final Type type;
    private final String code;
    private final String state;
    private final String error;

    AuthorizationResponse(Type type, String code, String state, String error) {
        this.type = type;
        this.code = code;
        this.state = state;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

    public String getError() {
        return error;
    }
}
