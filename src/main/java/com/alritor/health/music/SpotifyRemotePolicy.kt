/*
 * Pure rules for a remote-control connection: bind flags, which URIs can be played, mapping of
 * errors to fixed codes, and timeouts.
 */
package com.alritor.health.music

import android.app.Activity

object SpotifyRemotePolicy {
    private const val BIND_INTERACTIVE = 0x200
    private val playable = Regex("^spotify:(playlist|track):[A-Za-z0-9]+$")

    /**
     * BIND_INTERACTIVE is added only when the SDK is 34 or later, the bind is interactive and the
     * package matches; otherwise flags are returned unchanged.
     */
    fun bindFlags(sdk: Int, interactive: Boolean, packageName: String?, flags: Int) =
        if (sdk >= 34 && interactive && packageName == "com.spotify.music") flags or BIND_INTERACTIVE else flags

    fun playableUri(uri: String) = playable.matches(uri)

    fun authorizationFailure(error: String?) =
        if (error == "access_denied") "DENIED" else "FAILED"

    /**
     * Message checks run before type checks, so a matching message wins.
     */
    fun failure(type: String, message: String) = when {
        message.contains("user is not registered for this application", true) -> "USER_NOT_REGISTERED"
        message.contains("premium required", true) -> "PREMIUM_REQUIRED"
        "NotAuthorized" in type || "Authentication" in type -> "AUTH_REQUIRED"
        else -> "FAILED"
    }

    fun authorizationCanceled(resultCode: Int) = resultCode == Activity.RESULT_CANCELED

    fun connectionTimeout(interactive: Boolean) = if (interactive) 120_000L else 20_000L

    fun supportsPkce(versionCode: Int, minimum: Int) = versionCode >= minimum
}
