/*
 * On connect it subscribes to active-session changes and checks sessions already active; watch
 * moves the metadata callback onto the first Melon controller and records its current track.
 * sessions and watched keep the subscriptions so onListenerDisconnected can undo both.
 */
package com.alritor.health.music

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.service.notification.NotificationListenerService

// Watches Melon's active media session and records each track it plays.
class MelonListenerService : NotificationListenerService() {

  private var sessions: MediaSessionManager? = null
  private var watched: MediaController? = null

  override fun onListenerConnected() {
    val manager = getSystemService(MediaSessionManager::class.java) ?: return
    val owner = ComponentName(this, MelonListenerService::class.java)

    try {
      manager.addOnActiveSessionsChangedListener(changed, owner)
      // sessions is set only after the listener is added, so a SecurityException leaves nothing
      // for disconnect to remove.
      sessions = manager
      watch(manager.getActiveSessions(owner))
    } catch (_: SecurityException) {
      // Listener access was not granted after all. Nothing to watch.
    }
  }

  override fun onListenerDisconnected() {
    sessions?.removeOnActiveSessionsChangedListener(changed)
    sessions = null
    watched?.unregisterCallback(callback)
    watched = null
  }

  private val changed = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
    watch(controllers)
  }

  private fun watch(controllers: List<MediaController>?) {
    val melon = controllers?.firstOrNull { MelonPolicy.isMelon(it.packageName) }

    // Same token, including no Melon session before and now, means nothing to change and no
    // duplicate record.
    if (melon?.sessionToken == watched?.sessionToken) return

    watched?.unregisterCallback(callback)
    // When Melon's session is gone, watched becomes null after the old callback is removed.
    watched = melon
    melon?.registerCallback(callback)

    // Melon may already be on a track when the session appears.
    MelonHistory.record(this, melon?.metadata)
  }

  private val callback = object : MediaController.Callback() {
    override fun onMetadataChanged(metadata: MediaMetadata?) {
      MelonHistory.record(this@MelonListenerService, metadata)
    }
  }
}
