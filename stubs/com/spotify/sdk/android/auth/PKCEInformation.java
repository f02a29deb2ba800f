/* Stand-in for Spotify auth 2.x, a sign-in service that no registry serves at 2.x (see README): only what SpotifyRemoteModule calls. */
package com.spotify.sdk.android.auth;

public final class PKCEInformation {
    final String verifier;
    final String challenge;
    final String challengeMethod;

    public PKCEInformation(String verifier, String challenge, String challengeMethod) {
        this.verifier = verifier;
        this.challenge = challenge;
        this.challengeMethod = challengeMethod;
    }
}
