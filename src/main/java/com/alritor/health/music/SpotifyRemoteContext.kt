/*
 * Wraps the application context so that each bindService call gets flags from
 * SpotifyRemotePolicy.bindFlags, and returns itself from getApplicationContext so code that asks
 * for the application context keeps using this wrapper.
 */
package com.alritor.health.music

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build

class SpotifyRemoteContext(
    context: Context,
    private val interactive: Boolean,
) : ContextWrapper(context.applicationContext) {
    override fun getApplicationContext(): Context = this

    override fun bindService(service: Intent, connection: ServiceConnection, flags: Int): Boolean =
        super.bindService(
            service,
            connection,
            SpotifyRemotePolicy.bindFlags(Build.VERSION.SDK_INT, interactive, service.`package`, flags),
        )
}
