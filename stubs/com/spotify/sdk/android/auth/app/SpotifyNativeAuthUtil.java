/* Stand-in for Spotify auth 2.x, a sign-in service that no registry serves at 2.x (see README): only what SpotifyRemoteModule calls. */
package com.spotify.sdk.android.auth.app;

import android.content.Context;
import android.content.pm.PackageManager;

public final class SpotifyNativeAuthUtil {
    private SpotifyNativeAuthUtil() {}

    /** The installed Spotify app's version code, or 0 when it is not installed. */
    @SuppressWarnings("deprecation")
    public static int getSpotifyAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.spotify.music", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
