/* Stand-in for Spotify auth 2.x, a sign-in service that no registry serves at 2.x (see README): only what SpotifyRemoteModule calls. */
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens Spotify's login screen for a result and reads its answer back from the result intent's
 * extras "code", "state" and "error".
 */
public final class AuthorizationClient {
    static final String ACTION_LOGIN = "com.spotify.sso.action.START_AUTH_FLOW";

    private AuthorizationClient() {}

    public static void openLoginActivity(Activity activity, int requestCode, AuthorizationRequest request) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage("com.spotify.music").putExtras(request.extras);
        activity.startActivityForResult(intent, requestCode);
    }

    public static AuthorizationResponse getResponse(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) return new AuthorizationResponse(AuthorizationResponse.Type.CANCELLED, null, null, null);
        if (data == null) return new AuthorizationResponse(AuthorizationResponse.Type.EMPTY, null, null, null);
        String state = data.getStringExtra("state");
        String error = data.getStringExtra("error");
        if (error != null) return new AuthorizationResponse(AuthorizationResponse.Type.ERROR, null, state, error);
        String code = data.getStringExtra("code");
        if (code == null) return new AuthorizationResponse(AuthorizationResponse.Type.EMPTY, null, state, null);
        return new AuthorizationResponse(AuthorizationResponse.Type.CODE, code, state, null);
    }
}
