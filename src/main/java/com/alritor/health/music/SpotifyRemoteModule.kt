/*
 * Bridges React Native to the Spotify app. It runs the PKCE sign-in through an activity result and
 * connects with App Remote. It sends playback commands and pushes player state to JavaScript as
 * JSON strings on "SpotifyRemoteState" events. Fields are read and written only inside blocks
 * posted to the main looper, so they need no locking. The generation counter makes callbacks from
 * an older connection discard themselves, and pendingConnections folds overlapping connect calls
 * into one attempt. Cover art is fetched for each new track, written to the cache on a single
 * background thread, and published back on the main thread.
 */
package com.alritor.health.music

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.CallResult
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.Image
import com.spotify.protocol.types.PlayerState
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse
import com.spotify.sdk.android.auth.PKCEInformation
import com.spotify.sdk.android.auth.app.SpotifyNativeAuthUtil

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class SpotifyRemoteModule(private val app: ReactApplicationContext) :
  ReactContextBaseJavaModule(app) {

  /**
   * Last player state, from the subscription or from getState; snapshot reads it, and reconnecting
   * or close clears it.
   */
  private var player: PlayerState? = null
  /**
   * Track URI whose cover was last requested; when it changes, artworkPath is reset so an old
   * cover is never paired with a new track.
   */
  private var artworkId: String? = null
  /**
   * File URI string of the cached cover, null until the PNG for artworkId has been written.
   */
  private var artworkPath: String? = null
  /**
   * At most one sign-in is outstanding; the activity listener settles this promise and authorize
   * replaces it.
   */
  private var authorization: Promise? = null
  /**
   * Stays false until the capabilities call for the current connection succeeds, since its error
   * callback is empty.
   */
  internal var canPlayOnDemand = false
  internal var remote: SpotifyAppRemote? = null
  internal var subscription: Subscription<PlayerState>? = null
  // Bumped on every reconnect or close so that late callbacks from an older connection are ignored.
  internal var generation = 0

  override fun getName(): String = "SpotifyRemote"

  internal val main = Handler(Looper.getMainLooper())
  /**
   * Runs PNG writes and cache pruning one at a time off the main thread; invalidate shuts it down
   * and remember then stops queuing work.
   */
  private val images = Executors.newSingleThreadExecutor()
  /**
   * Promises waiting on the in-flight connect; only the first one starts an attempt, and
   * finishConnection settles them all together.
   */
  private val pendingConnections = mutableListOf<Promise>()

  private val authorizationResults =
    object : BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
      ) {
        // The listener receives every activity result, so only the request code passed to
        // openLoginActivity is handled.
        if (requestCode != AUTHORIZATION_REQUEST) return

        // Cleared before settling so a repeated result for the same request finds nothing and
        // returns.
        val promise = authorization ?: return
        authorization = null

        if (SpotifyRemotePolicy.authorizationCanceled(resultCode)) {
          promise.reject("CANCELED", "Spotify sign-in closed")
          return
        }

        val response = AuthorizationClient.getResponse(resultCode, data)
        when (response.type) {
          AuthorizationResponse.Type.CODE ->
            promise.resolve(
              Arguments.createMap().apply {
                putString("code", response.code)
                putString("state", response.state)
              }
            )
          AuthorizationResponse.Type.CANCELLED ->
            promise.reject("CANCELED", "Spotify sign-in closed")
          else -> {
            Log.w("RunWaySpotify", "authorization failed: ${response.type} ${response.error.orEmpty()}")
            // The rejection code comes from the policy's mapping of the response error; the log
            // line carries only the type and error.
            promise.reject(SpotifyRemotePolicy.authorizationFailure(response.error), "Spotify sign-in failed")
          }
        }
      }
    }

  init {
    // Stays registered for the module's lifetime and is removed in invalidate.
    app.addActivityEventListener(authorizationResults)
  }

  @ReactMethod
  fun authorize(
    clientId: String,
    redirectUri: String,
    scopes: ReadableArray,
    codeChallenge: String,
    state: String,
    promise: Promise,
  ) {
    main.post {
      val activity = app.currentActivity
      if (activity == null) {
        promise.reject("FAILED", "No activity for the Spotify sign-in")
        return@post
      }
      if (!SpotifyAppRemote.isSpotifyInstalled(app)) {
        promise.reject("INSTALL_REQUIRED", "Install Spotify to connect")
        return@post
      }
      val installed = SpotifyNativeAuthUtil.getSpotifyAppVersionCode(app)
      // Lowest Spotify app version code accepted for the PKCE sign-in.
      if (!SpotifyRemotePolicy.supportsPkce(installed, 132384743)) {
        promise.reject("APP_UPDATE_REQUIRED", "Update Spotify to sign in")
        return@post
      }

      // A newer sign-in takes over the single slot, so the earlier caller is rejected instead of
      // left hanging.
      authorization?.reject("CANCELED", "Replaced by a new Spotify sign-in")
      authorization = promise

      try {
        // Only the code challenge is sent; the listener hands code and state back to JavaScript
        // and does no exchange here. A null scope entry becomes an empty string.
        val request =
          AuthorizationRequest.Builder(clientId, AuthorizationResponse.Type.CODE, redirectUri)
            .setScopes(Array(scopes.size()) { scopes.getString(it).orEmpty() })
            .setState(state)
            .setPkceInformation(PKCEInformation("", codeChallenge, "S256"))
            .build()
        AuthorizationClient.openLoginActivity(activity, AUTHORIZATION_REQUEST, request)
      } catch (error: Exception) {
        Log.w("RunWaySpotify", "authorization start failed (${error.javaClass.simpleName})")
        // Cleared only if no newer sign-in has taken the slot, so the listener ignores this failed
        // start.
        if (authorization === promise) authorization = null
        promise.reject("FAILED", "Could not open the Spotify sign-in")
      }
    }
  }

  @ReactMethod
  fun installed(promise: Promise) {
    // Answers synchronously on the calling thread, without posting to main.
    promise.resolve(SpotifyAppRemote.isSpotifyInstalled(app))
  }

  @ReactMethod
  fun openApp(promise: Promise) {
    main.post {
      try {
        // When Spotify has no launch intent, a store listing is opened instead.
        val intent =
          app.packageManager.getLaunchIntentForPackage("com.spotify.music")
            ?: Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"),
            )
        // Starting from the application context rather than an activity requires a new task.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(null)
      } catch (_: Exception) {
        promise.reject("FAILED", "Could not open Spotify")
      }
    }
  }

  @ReactMethod
  fun connect(clientId: String, redirectUri: String, interactive: Boolean, promise: Promise) {
    main.post {
      if (!SpotifyAppRemote.isSpotifyInstalled(app)) {
        promise.reject("INSTALL_REQUIRED", "Install Spotify to connect")
        return@post
      }
      // An existing live connection is reused; no generation bump and no teardown.
      if (remote?.isConnected == true) {
        promise.resolve(null)
        return@post
      }

      // Example: three calls arrive before the first attempt ends; the first starts it, the next
      // two only join the list, and one finishConnection settles all three.
      pendingConnections.add(promise)
      if (pendingConnections.size > 1) return@post

      // Callbacks below compare against this captured value, so anything bumping generation later
      // (timeout, close) turns them into no-ops.
      val current = generation + 1
      generation = current
      // The old remote, its subscription and all cached state are dropped so snapshots never mix
      // two connections.
      val previous = remote
      remote = null
      subscription?.cancel()
      subscription = null
      previous?.let(SpotifyAppRemote::disconnect)
      player = null
      artworkId = null
      artworkPath = null
      canPlayOnDemand = false
      SpotifyAppRemote.setDebugMode(false)

      // Fires only if this attempt is still current and callers still wait; bumping generation
      // makes a late onConnected disconnect its remote.
      val timeout = Runnable {
        if (generation != current || pendingConnections.isEmpty()) return@Runnable
        Log.w("RunWaySpotify", "connect timeout")
        generation++
        finishConnection("CONNECTION_LOST")
      }
      // The delay depends on whether the sign-in view may be shown.
      main.postDelayed(timeout, SpotifyRemotePolicy.connectionTimeout(interactive))

      val params =
        ConnectionParams.Builder(clientId)
          .setRedirectUri(redirectUri)
          .showAuthView(interactive)
          .build()

      try {
        SpotifyAppRemote.connect(
          SpotifyRemoteContext(app, interactive),
          params,
          object : Connector.ConnectionListener {
            override fun onConnected(value: SpotifyAppRemote) {
              main.post {
                // Removed even for a stale connection, since its timeout is no longer needed.
                main.removeCallbacks(timeout)
                // A connection that arrives after a timeout or close is disconnected at once
                // rather than kept.
                if (generation != current) {
                  SpotifyAppRemote.disconnect(value)
                  return@post
                }

                Log.i("RunWaySpotify", "connected")
                remote = value

                value.userApi
                  .capabilities
                  .setResultCallback { capabilities ->
                    main.post {
                      // Compared by identity with this remote, so capabilities from a replaced
                      // connection are dropped.
                      if (remote !== value) return@post
                      canPlayOnDemand = capabilities.canPlayOnDemand
                      emit()
                    }
                  }
                  .setErrorCallback {}

                subscription?.cancel()
                subscription =
                  value.playerApi.subscribeToPlayerState().apply {
                    setEventCallback { state ->
                      main.post {
                        if (remote !== value) return@post
                        // notify is true, so every pushed state change is emitted to JavaScript.
                        remember(state, true)
                      }
                    }
                    setErrorCallback { error ->
                      main.post {
                        Log.w("RunWaySpotify", "subscription failed: ${code(error)} (${error.javaClass.simpleName})")
                        // A failing subscription tears down the whole connection, but only if it
                        // is still the active one; close also rejects waiting connects and emits a
                        // disconnected snapshot.
                        if (remote === value) close()
                      }
                    }
                  }

                // Callers are resolved once the subscription is set up, possibly before
                // capabilities arrive.
                finishConnection(null)
              }
            }

            override fun onFailure(error: Throwable) {
              main.post {
                Log.w("RunWaySpotify", "connect failed: ${code(error)} (${error.javaClass.simpleName})")
                main.removeCallbacks(timeout)
                // A stale failure settles nothing; whoever bumped generation has already drained
                // the list.
                if (generation != current) return@post
                finishConnection(code(error))
              }
            }
          },
        )
      } catch (error: Exception) {
        // Covers a synchronous throw from connect, which never reaches onFailure.
        main.removeCallbacks(timeout)
        finishConnection(code(error))
      }
    }
  }

  private fun finishConnection(error: String?) {
    // Copied, then cleared, so the list is empty for the next attempt; every waiter receives the
    // same outcome.
    val pending = pendingConnections.toList()
    pendingConnections.clear()
    for (promise in pending) {
      if (error == null) {
        promise.resolve(null)
      } else {
        promise.reject(error, "Spotify connection failed")
      }
    }
  }

  @ReactMethod
  fun getState(promise: Promise) {
    main.post {
      val value = remote
      if (value?.isConnected != true) {
        promise.reject("CONNECTION_LOST", "Reconnect Spotify")
        return@post
      }
      // Refreshes the cached state without emitting and resolves the snapshot JSON as a string.
      value.playerApi.playerState.result(promise) { state ->
        remember(state, false)
        snapshot().toString()
      }
    }
  }

  @ReactMethod
  fun command(name: String, promise: Promise) {
    main.post {
      val value = remote
      if (value?.isConnected != true) {
        promise.reject("CONNECTION_LOST", "Reconnect Spotify")
        return@post
      }
      when (name) {
        "play" ->
          value.connectApi.connectSwitchToLocalDevice().result(
            promise,
            complete = false,
          ) {
            value.playerApi.resume().result(promise) { null }
          }
        "pause" -> value.playerApi.pause().result(promise) { null }
        "next" -> value.playerApi.skipNext().result(promise) { null }
        "previous" -> value.playerApi.skipPrevious().result(promise) { null }
        else -> promise.reject("FAILED", "Unsupported Spotify command")
      }
    }
  }

  @ReactMethod
  fun playUri(uri: String, promise: Promise) {
    main.post {
      val value = remote
      if (value?.isConnected != true) {
        promise.reject("CONNECTION_LOST", "Reconnect Spotify")
        return@post
      }
      // Only URIs the policy accepts are sent to play.
      if (!SpotifyRemotePolicy.playableUri(uri)) {
        promise.reject("FAILED", "Unsupported Spotify URI")
        return@post
      }
      value.connectApi.connectSwitchToLocalDevice().result(promise, complete = false) {
        value.playerApi.play(uri).result(promise) { null }
      }
    }
  }

  /**
   * Each call gets a 10 second timeout. The settled flag lets exactly one of timeout, result or
   * error settle the promise. A result arriving after the generation changed is rejected even if
   * Spotify succeeded, and an exception thrown by consume becomes a rejection.
   */
  private fun <T> CallResult<T>.result(
    promise: Promise,
    complete: Boolean = true,
    consume: (T) -> Any?,
  ) {
    val current = generation
    val settled = AtomicBoolean(false)
    val timeout = Runnable {
      if (settled.compareAndSet(false, true)) {
        Log.w("RunWaySpotify", "request timeout")
        promise.reject("CONNECTION_LOST", "Spotify did not respond")
      }
    }
    main.postDelayed(timeout, 10000L)
    setResultCallback { value ->
        main.post {
          if (!settled.compareAndSet(false, true)) return@post
          main.removeCallbacks(timeout)
          if (generation != current) {
            promise.reject("CONNECTION_LOST", "Spotify connection changed")
            return@post
          }
          try {
            val payload = consume(value)
            if (complete) promise.resolve(payload)
          } catch (error: Exception) {
            Log.w("RunWaySpotify", "result failed: ${code(error)} (${error.javaClass.simpleName})")
            promise.reject(code(error), "Spotify request failed")
          }
        }
      }
      .setErrorCallback { error ->
        main.post {
          if (!settled.compareAndSet(false, true)) return@post
          Log.w("RunWaySpotify", "request failed: ${code(error)} (${error.javaClass.simpleName})")
          main.removeCallbacks(timeout)
          promise.reject(code(error), "Spotify request failed")
        }
      }
  }

  /**
   * Turns an exception's simple class name and message into the rejection code string.
   */
  private fun code(error: Throwable): String =
    SpotifyRemotePolicy.failure(error.javaClass.simpleName, error.message.orEmpty())

  /**
   * A blank URI counts as no track, so going from a track to nothing still resets the cover.
   */
  private fun remember(state: PlayerState, notify: Boolean) {
    player = state
    val track = state.track
    val id = track?.uri?.takeIf { it.isNotBlank() }
    if (artworkId != id) {
      artworkId = id
      artworkPath = null
      val value = remote
      val imageUri = track?.imageUri
      if (id != null && imageUri != null && value != null) {
        val current = generation
        value.imagesApi.getImage(imageUri, Image.Dimension.LARGE).setResultCallback { bitmap ->
          main.post {
            // Skips stale images, and skips work once invalidate has shut the executor down.
            if (generation != current || images.isShutdown) return@post
            images.execute {
              try {
                val directory = File(app.cacheDir, "spotify-art")
                directory.mkdirs()
                // The cover's file name is the lowercase hex SHA-256 of the track URI, 64
                // characters, so the same track always maps to the same file.
                val digest =
                  MessageDigest.getInstance("SHA-256")
                    .digest(id.toByteArray())
                    .joinToString("") { "%02x".format(it) }
                // Pruning keeps the ten newest other covers plus this one, so the directory holds
                // at most eleven files.
                val file = File(directory, "$digest.png")
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                main.post {
                  // Published only if the connection and track are unchanged; otherwise the file
                  // stays cached but unused.
                  if (generation == current && artworkId == id) {
                    artworkPath = Uri.fromFile(file).toString()
                    emit()
                  }
                }
                // Keep only the newest cached covers besides the current one.
                directory
                  .listFiles()
                  ?.filter { it != file }
                  ?.sortedByDescending(File::lastModified)
                  ?.drop(10)
                  ?.forEach(File::delete)
              } catch (_: Exception) {
              }
            }
          }
        }.setErrorCallback {}
      }
    }
    // getState passes false because it returns the snapshot directly.
    if (notify) emit()
  }

  /**
   * Track fields appear only while connected and with a non-blank URI, else track is null. Artists
   * are joined like "A, B", with the single artist as fallback. Durations are clamped at zero, and
   * artworkUri stays null until the cover file exists.
   */
  private fun snapshot(): JSONObject {
    val value = remote
    val connected = value?.isConnected == true
    val state = player
    val track = state?.track?.takeIf { connected && it.uri?.isNotBlank() == true }
    return JSONObject()
      .put("connected", connected)
      .put("playing", connected && state != null && !state.isPaused)
      .put("canPlayOnDemand", canPlayOnDemand)
      .put(
        "track",
        track
          ?.let { value ->
            JSONObject()
              .put("id", value.uri)
              .put("title", value.name.orEmpty())
              .put(
                "artist",
                value.artists?.joinToString(", ") { it.name.orEmpty() }
                  ?: value.artist?.name.orEmpty(),
              )
              .put("durationMs", value.duration.coerceAtLeast(0))
              .put("positionMs", state!!.playbackPosition.coerceAtLeast(0))
              .put("artworkUri", artworkPath ?: JSONObject.NULL)
          } ?: JSONObject.NULL,
      )
  }

  /**
   * Events are dropped while no React instance is active.
   */
  private fun emit() {
    if (app.hasActiveReactInstance()) {
      app
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("SpotifyRemoteState", snapshot().toString())
    }
  }

  /**
   * Present so a JavaScript NativeEventEmitter can call them; no listener count is kept.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  /**
   * Must run on main. Bumping generation voids every in-flight callback, and then waiting connects
   * are rejected and the remote is disconnected. Cached state is cleared and one disconnected
   * snapshot is emitted.
   */
  internal fun close() {
    generation++
    finishConnection("CONNECTION_LOST")
    subscription?.cancel()
    subscription = null
    remote?.let(SpotifyAppRemote::disconnect)
    remote = null
    player = null
    artworkId = null
    artworkPath = null
    canPlayOnDemand = false
    emit()
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    main.post {
      close()
      promise.resolve(null)
    }
  }

  /**
   * The listener is removed at once, but the remaining cleanup is posted to main because those
   * fields are main-thread only. The executor is shut down last.
   */
  override fun invalidate() {
    app.removeActivityEventListener(authorizationResults)
    main.post {
      authorization?.reject("CANCELED", "Spotify sign-in ended")
      authorization = null
      close()
      images.shutdownNow()
    }
    super.invalidate()
  }

  private companion object {
    /**
     * Request code that authorize passes to openLoginActivity and the listener matches.
     */
    const val AUTHORIZATION_REQUEST = 24435
  }
}
