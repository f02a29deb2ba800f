/*
 * Exposes the media session of package MelonPolicy.PACKAGE to React Native under the name
 * "MelonMedia", so JavaScript can read what is playing, send transport commands, browse the
 * library and start playback. Work that touches the browser, browserController, waiting or offered
 * is posted to the main looper through main, so those fields change on one thread. connect() must
 * first yield a verified browser and controller; until then playDefault, getLibrary, playItem and
 * playTrack resolve with "NONE", "[]" or false. getNowPlaying and command can instead use an
 * active session found through the notification-listener grant. Browse calls chain one-shot
 * subscriptions through children() and race a timeout, and cover URIs found after playItem are
 * saved to shared preferences for getLibrary to read back.
 */
package com.alritor.health.music

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.media.MediaBrowserService

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream

class MelonMediaModule(private val app: ReactApplicationContext) : ReactContextBaseJavaModule(app) {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Promises from overlapping connect() calls; the first starts the attempt, later ones only
   * queue, and settle() resolves them all with one result.
   */
  private val waiting = mutableListOf<Promise>()
  private var browser: MediaBrowser? = null
  /**
   * Set only after onConnected confirms that the session token's package passes
   * MelonPolicy.isMelon; close() clears it.
   */
  private var browserController: MediaController? = null
  /**
   * Media ids from the latest getLibrary result; playItem refuses any id not in this set, and
   * close() empties it.
   */
  private val offered = mutableSetOf<String>()

  override fun getName() = "MelonMedia"

  @ReactMethod
  fun getStatus(promise: Promise) {
    // Runs on the calling thread, not the main looper, since it only queries the package manager
    // and notification manager.
    promise.resolve(MelonPolicy.statusJson(installed(), browserService() != null, permitted()))
  }

  @ReactMethod
  fun connect(promise: Promise) {
    main.post {
      val current = browser
      // Already connected with a verified controller, so this resolves at once without joining
      // waiting.
      if (current?.isConnected == true && browserController != null) {
        promise.resolve(true)
        return@post
      }
      waiting.add(promise)
      // An attempt is already in flight; that attempt's settle() will resolve this promise too.
      if (waiting.size > 1) return@post
      val service = browserService()
      if (service == null) {
        settle(false)
        return@post
      }
      browser?.disconnect()
      val next = MediaBrowser(app, service, object : MediaBrowser.ConnectionCallback() {
        override fun onConnected() {
          // browser is null if close() ran first, for example from the timeout or invalidate(), so
          // the late callback only fails the waiters.
          val connected = browser ?: run {
            settle(false)
            return
          }
          val trusted = try {
            MediaController(app, connected.sessionToken)
          } catch (_: Exception) {
            null
          }
          // A session whose package fails MelonPolicy.isMelon, or whose token cannot make a
          // controller, is disconnected and reported as false.
          if (trusted != null && MelonPolicy.isMelon(trusted.packageName)) {
            browserController = trusted
            settle(true)
          } else {
            close()
            settle(false)
          }
        }

        override fun onConnectionFailed() {
          close()
          settle(false)
        }

        // No waiters are resolved here; clearing the fields makes later calls see the module as
        // disconnected, so the next connect() builds a new browser.
        override fun onConnectionSuspended() {
          close()
        }
      }, null)
      // Stored before next.connect() so that onConnected can read it back through browser.
      browser = next
      try {
        next.connect()
      } catch (_: Exception) {
        close()
        settle(false)
        return@post
      }
      // If this attempt has not settled within 5000 ms (its first promise still heads the list),
      // the half-open connection is torn down and every waiter gets false.
      main.postDelayed({
        if (waiting.firstOrNull() === promise) {
          close()
          settle(false)
        }
      }, CONNECT_TIMEOUT_MS)
    }
  }

  @ReactMethod
  fun getNowPlaying(promise: Promise) {
    main.post {
      // A null controller becomes MelonSnapshot(false), reporting that no session is reachable.
      val controller = controller()
      promise.resolve(MelonPolicy.playbackJson(if (controller == null) MelonSnapshot(false) else snapshot(controller)))
    }
  }

  @ReactMethod
  fun command(name: String, promise: Promise) {
    main.post {
      val controller = controller()
      // With no playback state the action mask is 0, and canSend decides from that.
      val actions = controller?.playbackState?.actions ?: 0L
      if (controller == null || !MelonPolicy.canSend(controller.packageName, actions, name)) {
        promise.resolve(false)
        return@post
      }
      val controls = controller.transportControls
      // If canSend accepts a name not listed here, nothing is sent but the promise still resolves
      // true.
      when (name) {
        "previous" -> controls.skipToPrevious()
        "next" -> controls.skipToNext()
        "play" -> controls.play()
        "pause" -> controls.pause()
      }
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun playDefault(promise: Promise) {
    main.post {
      val current = browser
      val controller = browserController
      if (current?.isConnected != true || controller == null) {
        promise.resolve("NONE")
        return@post
      }
      // The first of success, exhaustion or the 8000 ms timeout wins; later finish() calls are
      // ignored, and nothing is selected or played after it.
      var done = false
      fun finish(value: String) {
        if (done) return
        done = true
        promise.resolve(value)
      }
      main.postDelayed({ finish("NONE") }, BROWSE_TIMEOUT_MS)
      // Plays a playable item directly; otherwise loads its children and plays the first playable
      // one, so the search goes exactly one level down before calling otherwise. For a browsable
      // playlist holding tracks, the first track is sent to playFromMediaId and "PLAYLIST"
      // resolves.
      fun select(item: MediaBrowser.MediaItem, label: String, otherwise: () -> Unit) {
        if (done) return
        if (item.isPlayable) {
          controller.transportControls.playFromMediaId(item.mediaId, null)
          finish(label)
          return
        }
        children(current, item.mediaId) { rows ->
          val playable = rows.firstOrNull { it.isPlayable }
          if (playable != null) select(playable, label, otherwise) else otherwise()
        }
      }
      // Falls back to a TOP100 entry at the root, then one level below each browsable root.
      fun top100(roots: List<MediaBrowser.MediaItem>) {
        val root = roots.firstOrNull { MelonPolicy.isTop100(title(it)) }
        if (root != null) {
          select(root, "TOP100") { finish("NONE") }
          return
        }
        // Candidates are searched one at a time; index is advanced before the subscription so that
        // each callback moves on to the next root.
        var index = 0
        val candidates = roots.filter { it.isBrowsable }
        fun search() {
          if (index >= candidates.size) {
            finish("NONE")
            return
          }
          children(current, candidates[index++].mediaId) { rows ->
            val match = rows.firstOrNull { MelonPolicy.isTop100(title(it)) }
            if (match != null) select(match, "TOP100") { finish("NONE") } else search()
          }
        }
        search()
      }
      // The default playlist at the root is tried first, and only when it is missing or has no
      // playable child does the TOP100 search run.
      children(current, current.root) { roots ->
        val playlist = roots.firstOrNull { MelonPolicy.isDefaultPlaylist(title(it)) }
        if (playlist != null) select(playlist, "PLAYLIST") { top100(roots) } else top100(roots)
      }
    }
  }

  @ReactMethod
  fun getLibrary(promise: Promise) {
    main.post {
      val current = browser
      val controller = browserController
      if (current?.isConnected != true || controller == null) {
        promise.resolve("[]")
        return@post
      }
      // Same single-resolution guard as in playDefault: the timeout and the browse chain race, and
      // only the first finish() counts.
      var finished = false
      fun finish(items: List<Pair<MediaBrowser.MediaItem, Boolean>>) {
        if (finished) return
        finished = true
        // offered is replaced even when the timeout delivers an empty list, after which playItem
        // rejects every id.
        offered.clear()
        offered.addAll(items.mapNotNull { it.first.mediaId })
        promise.resolve(MelonPolicy.libraryJson(items.map { entry ->
          val item = entry.first
          val id = item.mediaId ?: ""
          // The Boolean is true for items found inside a sub-group of the drawer and false for the
          // drawer's direct children.
          val kind = MelonPolicy.kindOf(title(item), entry.second)
          // Playlist covers come from the item's own icon, while other kinds use the URI saved by
          // rememberCover under the item id.
          val cover = if (kind == "PLAYLIST") item.description.iconUri?.toString() else covers().getString(id, null)
          // A missing or zero stored queue size becomes null.
          val count = covers().getInt("$COUNT_PREFIX$id", 0).takeIf { it > 0 }
          MelonEntry(id, title(item) ?: "", cover, kind, count)
        }))
      }
      main.postDelayed({ finish(emptyList()) }, BROWSE_TIMEOUT_MS)
      children(current, current.root) { roots ->
        val drawer = roots.firstOrNull { it.isBrowsable && MelonPolicy.isDrawer(title(it)) }
        if (drawer == null) {
          finish(emptyList())
          return@children
        }
        children(current, drawer.mediaId) { rows ->
          val result = rows.filter { it.isPlayable }.map { it to false }.toMutableList()
          val groups = rows.filter { it.isBrowsable }
          fun next(index: Int) {
            if (index >= groups.size) {
              finish(result)
              return
            }
            children(current, groups[index].mediaId) { items ->
              result.addAll(items.filter { it.isPlayable }.map { it to true })
              next(index + 1)
            }
          }
          next(0)
        }
      }
    }
  }

  @ReactMethod
  fun playItem(mediaId: String, promise: Promise) {
    main.post {
      val controller = browserController
      if (browser?.isConnected != true || controller == null || !offered.contains(mediaId)) {
        promise.resolve(false)
        return@post
      }
      // The head of the queue is captured before playing so that rememberCover can tell when the
      // queue has changed.
      val previous = controller.queue?.firstOrNull()?.description?.mediaId
      controller.transportControls.playFromMediaId(mediaId, null)
      promise.resolve(true)
      // The promise resolves before polling for the cover, which goes on in the background on
      // main.
      rememberCover(controller, mediaId, previous, 0)
    }
  }

  /**
   * Runs on the calling thread, reading stored history without any session.
   */
  @ReactMethod
  fun getRecent(promise: Promise) = promise.resolve(MelonHistory.read(app))

  @ReactMethod
  fun playTrack(id: String, promise: Promise) {
    main.post {
      val controller = browserController
      val saved = MelonHistory.find(app, id)
      if (browser?.isConnected != true || controller == null || saved == null) {
        promise.resolve(false)
        return@post
      }
      // A track still in the queue is jumped to by queue id; otherwise a search for "title artist"
      // is played, and trim drops the trailing space when the artist is blank.
      val queued = controller.queue?.firstOrNull { it.description.mediaId == id }
      if (queued != null) controller.transportControls.skipToQueueItem(queued.queueId)
      else controller.transportControls.playFromSearch("${saved.title} ${saved.artist}".trim(), Bundle())
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun openPermissionSettings(promise: Promise) {
    // Opens the detail screen for this app's listener first and falls back to the general listener
    // list if that activity cannot be started.
    val detail = Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
      .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", listener().flattenToString())
    promise.resolve(start(detail) || start(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")))
  }

  @ReactMethod
  fun openMelon(promise: Promise) {
    val launch = app.packageManager.getLaunchIntentForPackage(MelonPolicy.PACKAGE)
    // && binds tighter than ||, so the launch intent is tried only when it exists, and each store
    // intent is tried only if the previous attempt failed.
    val opened = launch != null && start(launch) ||
      start(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.iloen.melon"))) ||
      start(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.iloen.melon")))
    promise.resolve(opened)
  }

  /**
   * Teardown is posted so that it runs after main-thread work already queued, and any pending
   * connect() waiters receive false.
   */
  override fun invalidate() {
    main.post {
      close()
      settle(false)
    }
    super.invalidate()
  }

  private fun settle(value: Boolean) {
    // Copies and clears the list before resolving, so a connect() made from a resolution starts a
    // fresh attempt instead of joining this one.
    val pending = waiting.toList()
    waiting.clear()
    pending.forEach { it.resolve(value) }
  }

  private fun close() {
    // Errors from disconnect are ignored so that the fields below are always cleared.
    try {
      browser?.disconnect()
    } catch (_: Exception) {
    }
    browser = null
    browserController = null
    offered.clear()
  }

  private fun installed() = try {
    app.packageManager.getPackageInfo(MelonPolicy.PACKAGE, 0)
    true
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

  /**
   * Takes the first service in the package that advertises the MediaBrowserService interface; null
   * when none exists or the query throws.
   */
  private fun browserService(): ComponentName? = try {
    app.packageManager.queryIntentServices(Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(MelonPolicy.PACKAGE), 0)
      .firstOrNull()?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
  } catch (_: Exception) {
    null
  }

  private fun listener() = ComponentName(app, MelonListenerService::class.java)

  private fun permitted(): Boolean = try {
    app.getSystemService(NotificationManager::class.java)?.isNotificationListenerAccessGranted(listener()) == true
  } catch (_: Exception) {
    false
  }

  private fun controller(): MediaController? {
    // The verified controller is used only while the browser is connected; otherwise
    // getActiveSessions, which needs the listener grant, supplies the first session whose package
    // passes isMelon.
    browserController?.let { if (browser?.isConnected == true) return it }
    if (!permitted()) return null
    return try {
      app.getSystemService(MediaSessionManager::class.java)?.getActiveSessions(listener())?.firstOrNull { MelonPolicy.isMelon(it.packageName) }
    } catch (_: SecurityException) {
      null
    }
  }

  private fun snapshot(controller: MediaController): MelonSnapshot {
    val state = controller.playbackState
    val metadata = controller.metadata
    val isPlaying = state?.state == PlaybackState.STATE_PLAYING
    val isBuffering = state?.state == PlaybackState.STATE_BUFFERING
    val actions = state?.actions ?: 0L
    val login = state != null && MelonPolicy.loginRequired(state.state, errorCode(state))
    val title = metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)?.toString()
    val track = if (metadata == null || title.isNullOrBlank()) {
      null
    } else {
      val artist = metadata.getText(MediaMetadata.METADATA_KEY_ARTIST)
        ?: metadata.getText(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
      val text = artist?.toString().orEmpty()
      // getLong returns 0 for a missing duration, and any negative value is raised to 0.
      val duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION).coerceAtLeast(0)
      val id = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID).takeUnless { it.isNullOrBlank() } ?: "$title\u0000$text"
      // elapsedRealtime is passed because PlaybackState reports lastPositionUpdateTime on that
      // clock.
      val position = if (state == null) 0L else MelonPolicy.positionMs(
        state.position,
        state.lastPositionUpdateTime,
        state.playbackSpeed,
        SystemClock.elapsedRealtime(),
        isPlaying,
        duration
      )
      MelonTrack(id, title, text, duration, position, artwork(id, metadata))
    }
    // History is recorded on every snapshot that has a titled track, including repeated polls of
    // the same track.
    if (track != null) MelonHistory.record(app, metadata)
    return MelonSnapshot(true, isPlaying, login, MelonPolicy.commandsOf(actions), track, isBuffering)
  }

  private fun errorCode(state: PlaybackState): Int = try {
    // Looked up by reflection; a missing method, a failed call or a non-Int result all give 0.
    val method = PlaybackState::class.java.getMethod("getErrorCode")
    method.invoke(state) as? Int ?: 0
  } catch (_: Exception) {
    0
  }

  /**
   * Tries a web URI from the three metadata keys first, then a bitmap written to a cache file, and
   * finally a non-blank album-art or art URI string.
   */
  private fun artwork(id: String, metadata: MediaMetadata): String? {
    MelonPolicy.webArtwork(
      metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI),
      metadata.getString(MediaMetadata.METADATA_KEY_ART_URI),
      metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)
    )?.let { return it }
    val bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
      ?: metadata.getBitmap(MediaMetadata.METADATA_KEY_ART)
      ?: return (metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
        ?: metadata.getString(MediaMetadata.METADATA_KEY_ART_URI))?.takeUnless { it.isBlank() }
    return try {
      val directory = File(app.cacheDir, ART_DIR)
      directory.mkdirs()
      // The name combines the id's hash in hex with the bitmap size, so an id whose hash is 255,
      // at 300 by 300, gives "ff-300x300.jpg", and repeat calls reuse that file.
      val file = File(directory, "${Integer.toHexString(id.hashCode())}-${bitmap.width}x${bitmap.height}.jpg")
      if (!file.exists()) {
        directory.listFiles()?.forEach { it.delete() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
      }
      Uri.fromFile(file).toString()
    } catch (_: Exception) {
      null
    }
  }

  private fun title(item: MediaBrowser.MediaItem) = item.description.title?.toString()

  private fun children(
    service: MediaBrowser,
    parent: String?,
    done: (List<MediaBrowser.MediaItem>) -> Unit
  ) {
    // A null or empty parent returns an empty list at once, so the caller's chain still reaches
    // its finish step.
    if (parent.isNullOrEmpty()) {
      done(emptyList())
      return
    }
    service.subscribe(parent, object : MediaBrowser.SubscriptionCallback() {
      override fun onChildrenLoaded(parentId: String, result: MutableList<MediaBrowser.MediaItem>) {
        // Unsubscribing on first delivery makes each load one-shot; otherwise later child updates
        // would run done again and replay the chain.
        service.unsubscribe(parent)
        done(result)
      }

      override fun onError(parentId: String) {
        service.unsubscribe(parent)
        done(emptyList())
      }
    })
  }

  /**
   * Polls every COVER_POLL_MS; attempt 0 runs at 300 ms and attempt 10 at 3300 ms. A web cover is
   * saved once the queue head differs from previous, or on the last attempt even if it has not
   * changed; if there is still no cover, polling stops.
   */
  private fun rememberCover(controller: MediaController, id: String, previous: String?, attempt: Int) {
    main.postDelayed({
      val queue = controller.queue
      val first = queue?.firstOrNull()?.description
      val cover = MelonPolicy.webImage(first?.iconUri?.toString())
      if (cover != null && (first?.mediaId != previous || attempt >= COVER_TRIES)) {
        // Saves the queue size next to the cover under COUNT_PREFIX, which getLibrary shows as the
        // item count.
        covers().edit().putString(id, cover).putInt("$COUNT_PREFIX$id", queue?.size ?: 0).apply()
      } else if (attempt < COVER_TRIES) {
        rememberCover(controller, id, previous, attempt + 1)
      }
    }, COVER_POLL_MS)
  }

  private fun covers() = app.getSharedPreferences(COVER_PREFS, Context.MODE_PRIVATE)

  private fun start(intent: Intent): Boolean = try {
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-activity
    // context; any failure to start returns false.
    app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
  } catch (_: Exception) {
    false
  }

  private companion object {
    const val BROWSE_TIMEOUT_MS = 8000L
    const val CONNECT_TIMEOUT_MS = 5000L
    const val COVER_PREFS = "melon-covers"
    const val COVER_POLL_MS = 300L
    const val COVER_TRIES = 10
    const val COUNT_PREFIX = "count:"
    // Cache subdirectory holding only the most recently written bitmap artwork.
    const val ART_DIR = "melon-art"
  }
}
