/* Stand-in for Spotify auth 2.x, a sign-in service that no registry serves at 2.x (see README): only what SpotifyRemoteModule calls. */
package com.spotify.sdk.android.auth;

import android.os.Bundle;

/** What the sign-in asks Spotify for; it travels to Spotify's login screen as intent extras. */
public final class AuthorizationRequest {
    final Bundle extras;

    private AuthorizationRequest(Bundle extras) {
        this.extras = extras;
    }

    public static final class Builder {
        private final Bundle extras = new Bundle();

        public Builder(String clientId, AuthorizationResponse.Type type, String redirectUri) {
            extras.putString("client_id", clientId);
            extras.putString("response_type", type.name().toLowerCase());
            extras.putString("redirect_uri", redirectUri);
        }

        public Builder setScopes(String[] scopes) {
            extras.putString("scope", String.join(" ", scopes));
            return this;
        }

        public Builder setState(String state) {
            extras.putString("state", state);
            return this;
        }

        public Builder setPkceInformation(PKCEInformation pkce) {
            extras.putString("code_challenge", pkce.challenge);
            extras.putString("code_challenge_method", pkce.challengeMethod);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(extras);
        }
    }
}
