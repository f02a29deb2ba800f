/*
 * Drives SpotifyRemoteModule under Robolectric with SpotifyAppRemote's static entry points mocked.
 * connect only records the ConnectionListener, so each test decides when a connection succeeds or
 * fails by calling onConnected or onFailure itself. The fake remote hands out player, connect,
 * user and images APIs whose CallResults answer synchronously and log each request in asked.
 * Player-state events are pushed through the captured subscription callback, and the module's
 * emitted SpotifyRemoteState JSON is read back from the Js event log. Further tests cover the
 * authorization activity round trip, install detection and the pure helpers in SpotifyRemotePolicy
 * and SpotifyRemoteContext.
 */
package com.alritor.health.music

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import com.alritor.health.Js
import com.alritor.health.TestPromise
import com.alritor.health.call
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.spotify.android.appremote.api.ConnectApi
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.ImagesApi
import com.spotify.android.appremote.api.PlayerApi
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.android.appremote.api.UserApi
import com.spotify.protocol.client.CallResult
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.Capabilities
import com.spotify.protocol.types.ImageUri
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpotifyTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Kept as a field so emitted events and the current activity can be inspected and set after the
   * module has been created from its context.
   */
  private val js = Js()
  private val module by lazy { js.module<SpotifyRemoteModule>("SpotifyRemote") }
  /** What the Spotify app was asked to do. */
  private val asked = mutableListOf<String>()
  /**
   * Every listener passed to SpotifyAppRemote.connect, in order; the count shows how many real
   * connection attempts the module made.
   */
  private val connections = mutableListOf<Connector.ConnectionListener>()
  private var events: Subscription.EventCallback<PlayerState>? = null
  /**
   * A track with two artists and a 180,000 ms duration; the state test expects the artists joined
   * as one comma-separated string.
   */
  private val track = Track(Artist("비비", "spotify:artist:1"), listOf(Artist("비비", "a"), Artist("이찬혁", "b")), null, 180_000, "밤양갱", "spotify:track:abc", ImageUri("img"), false, false)
  private val remote = mock(SpotifyAppRemote::class.java)
  /**
   * The static mock lives as long as this test instance and is closed in closeStatics, since
   * static mocks are bound to the creating thread.
   */
  private val statics = mockStatic(SpotifyAppRemote::class.java).also { remotes ->
    // Spotify's own signature check stands in as: the Spotify app can be launched.
    remotes.`when`<Boolean> { SpotifyAppRemote.isSpotifyInstalled(any()) }
      .thenAnswer { app.packageManager.getLaunchIntentForPackage("com.spotify.music") != null }
    // Records the listener without answering it, so every connection stays pending until a test
    // resolves it.
    remotes.`when`<Unit> { SpotifyAppRemote.connect(any(), any(), any()) }.thenAnswer { connections += it.getArgument<Connector.ConnectionListener>(2); null }
  }

  /**
   * Builds a CallResult that, once a result callback is set, logs name in asked and answers with
   * value immediately; setErrorCallback returns the same mock so chained calls keep working.
   */
  private fun <T> answered(name: String, value: T): CallResult<T> {
    @Suppress("UNCHECKED_CAST")
    val result = mock(CallResult::class.java) as CallResult<T>
    // The name is logged when the callback is attached rather than when the API method is called,
    // so requests whose result is never awaited do not show up.
    doAnswer { asked += name; it.getArgument<CallResult.ResultCallback<T>>(0).onResult(value); result }.`when`(result).setResultCallback(any())
    doReturn(result).`when`(result).setErrorCallback(any())
    return result
  }

  init {
    val player = mock(PlayerApi::class.java)
    // The state returned on request is paused at 42,000 ms, which getState is expected to report.
    val state = PlayerState(track, false, 1f, 42_000, null, null)
    @Suppress("UNCHECKED_CAST")
    val subscription = mock(Subscription::class.java) as Subscription<PlayerState>
    // Captures the module's event callback so tests can push player-state changes with
    // events.onEvent.
    doAnswer { events = it.getArgument(0); subscription }.`when`(subscription).setEventCallback(any())
    doReturn(subscription).`when`(player).subscribeToPlayerState()
    doAnswer { answered("state", state) }.`when`(player).playerState
    doAnswer { answered("resume", null) }.`when`(player).resume()
    doAnswer { answered("pause", null) }.`when`(player).pause()
    doAnswer { answered("next", null) }.`when`(player).skipNext()
    doAnswer { answered("previous", null) }.`when`(player).skipPrevious()
    doAnswer { answered("play ${it.getArgument<String>(0)}", null) }.`when`(player).play(anyString())
    val connect = mock(ConnectApi::class.java)
    doAnswer { answered("here", null) }.`when`(connect).connectSwitchToLocalDevice()
    val user = mock(UserApi::class.java)
    doAnswer { answered("capabilities", Capabilities(true)) }.`when`(user).capabilities
    val images = mock(ImagesApi::class.java)
    // Any image request answers with a small 4×4 bitmap; the state test expects the emitted
    // artwork to end up as a file URI.
    doAnswer { answered("cover", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) }.`when`(images).getImage(any(), any())
    doReturn(true).`when`(remote).isConnected
    doReturn(player).`when`(remote).playerApi
    doReturn(connect).`when`(remote).connectApi
    doReturn(user).`when`(remote).userApi
    doReturn(images).`when`(remote).imagesApi
  }

  @After
  fun closeStatics() = statics.close()

  /**
   * The default version code passes the module's version check, while 100 is expected to be
   * rejected as too old; the launcher activity lets getLaunchIntentForPackage, and so the
   * isSpotifyInstalled stub, succeed.
   */
  private fun install(versionCode: Int = 132_384_743) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.spotify.music"
      @Suppress("DEPRECATION")
      this.versionCode = versionCode
      applicationInfo = ApplicationInfo().apply { packageName = "com.spotify.music" }
    })
    val main = ComponentName("com.spotify.music", "com.spotify.music.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(main)
    shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  /**
   * Returns the pending promise without awaiting it, so callers can start several attempts or
   * settle the connection themselves first.
   */
  private fun connect(interactive: Boolean = false) = TestPromise().also { module.connect("client", "runway://cb", interactive, it) }

  private fun connected() {
    install()
    val pending = connect()
    // Idles the looper before taking the last listener, so any posted work leading up to
    // SpotifyAppRemote.connect has run by then.
    shadowOf(Looper.getMainLooper()).idle()
    connections.last().onConnected(remote)
    assertEquals(null, pending.await().code)
  }

  /**
   * Each SpotifyRemoteState event carries a JSON string, parsed here in emission order.
   */
  private fun states() = js.eventsNamed("SpotifyRemoteState").map { JSONObject(it as String) }

  @Test
  fun authorizeOpensSignInAndSettlesFromResult() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    js.activity = activity
    fun authorize() = TestPromise().also { module.authorize("client", "runway://cb", JavaOnlyArray.of("streaming"), "challenge", "st", it) }
    // With nothing installed, authorization fails at once without starting an activity.
    assertEquals("INSTALL_REQUIRED", authorize().await().code)
    install(versionCode = 100)
    assertEquals("APP_UPDATE_REQUIRED", authorize().await().code)
    install()
    fun answer(code: Int, data: Intent?): TestPromise {
      val pending = authorize()
      shadowOf(Looper.getMainLooper()).idle()
      // The sign-in request is expected to go out through startActivityForResult on the current
      // activity, carrying the PKCE challenge and the requested scope as extras.
      val request = shadowOf(activity).nextStartedActivityForResult
      assertEquals(listOf(24435, "challenge", "streaming"), listOf(request.requestCode, request.intent.getStringExtra("code_challenge"), request.intent.getStringExtra("scope")))
      // Feeding the result back through the React context reaches the module as React Native would
      // deliver it.
      js.context.onActivityResult(activity, request.requestCode, code, data)
      return pending.await()
    }
    // A successful result resolves with a map of exactly the returned code and state.
    val signedIn = answer(Activity.RESULT_OK, Intent().putExtra("code", "c0de").putExtra("state", "st")).value as ReadableMap
    assertEquals(mapOf("code" to "c0de", "state" to "st"), signedIn.toHashMap())
    // A cancelled result, an access_denied error and any other error each reject with their own
    // code.
    assertEquals("CANCELED", answer(Activity.RESULT_CANCELED, null).code)
    assertEquals("DENIED", answer(Activity.RESULT_OK, Intent().putExtra("error", "access_denied")).code)
    assertEquals("FAILED", answer(Activity.RESULT_OK, Intent().putExtra("error", "server_error")).code)
  }

  @Test
  fun installedAndOpenApp() {
    assertEquals(false, call { module.installed(it) }.value)
    call { module.openApp(it) }
    // Without the app installed, openApp sends the user to the app's store page.
    assertEquals("https://play.google.com/store/apps/details?id=com.spotify.music", shadowOf(app).nextStartedActivity.dataString)
    install()
    assertEquals(true, call { module.installed(it) }.value)
  }

  @Test
  fun connectSharesAttemptEmitsStateAndDisconnects() {
    install()
    val first = connect()
    val second = connect()
    shadowOf(Looper.getMainLooper()).idle()
    connections.single().onConnected(remote)
    assertEquals(listOf(null, null), listOf(first.await().code, second.await().code))
    // Once connected, a further connect resolves at once without a new attempt, as the single
    // listener shows.
    assertEquals(null, connect().await().code)
    assertEquals(1, connections.size)
    events!!.onEvent(PlayerState(track, true, 1f, 5_000, null, null))
    val deadline = System.currentTimeMillis() + 5_000
    // The artwork is fetched after the event arrives, so the loop keeps idling the looper until a
    // state with non-null artwork is emitted, giving up after five seconds.
    while (states().none { it.optJSONObject("track")?.isNull("artworkUri") == false } && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    val last = states().last()
    // The last state should show the event's playing flag and on-demand play from the stubbed
    // capabilities.
    assertEquals(listOf(true, false, true), listOf(last["connected"], last["playing"], last["canPlayOnDemand"]))
    assertTrue(last.getJSONObject("track").getString("artworkUri").startsWith("file:"))
    // Disconnecting is expected to emit a disconnected state and to call
    // SpotifyAppRemote.disconnect with the same remote.
    call { module.disconnect(it) }
    assertEquals(false, states().last()["connected"])
    statics.verify { SpotifyAppRemote.disconnect(remote) }
  }

  @Test
  fun connectFailuresAndTimeoutReject() {
    install()
    // Failure messages map to specific codes, and an exception with an unrecognised message maps
    // to FAILED.
    val failures = listOf(
      IllegalStateException("User is not registered for this application") to "USER_NOT_REGISTERED",
      IllegalStateException("Premium required") to "PREMIUM_REQUIRED",
      object : RuntimeException("x") {} to "FAILED",
    )
    assertEquals(failures.map { it.second }, failures.map { (error, _) ->
      val pending = connect()
      shadowOf(Looper.getMainLooper()).idle()
      connections.last().onFailure(error)
      pending.await().code
    })
    val slow = connect(interactive = false)
    // No callback ever arrives; advancing the looper 21 seconds is expected to reject the attempt
    // with CONNECTION_LOST.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
    assertEquals("CONNECTION_LOST", slow.await().code)
  }

  @Test
  fun stateCommandsAndPlayUri() {
    install()
    // Without a connection, state queries reject with CONNECTION_LOST.
    assertEquals("CONNECTION_LOST", call { module.getState(it) }.code)
    connected()
    val state = JSONObject(call { module.getState(it) }.value as String)
    val song = state.getJSONObject("track")
    assertEquals(listOf(true, "밤양갱", "비비, 이찬혁", 42_000), listOf(state["playing"], song["title"], song["artist"], song["positionMs"]))
    asked.clear()
    // The play command first switches playback to this device, then resumes; the other commands
    // map one to one.
    listOf("play", "pause", "next", "previous").forEach { command -> call { module.command(command, it) } }
    assertEquals(listOf("here", "resume", "pause", "next", "previous"), asked)
    // An album URI is refused before anything is asked of the app, while the playlist URI is
    // played after switching to this device.
    assertEquals("FAILED", call { module.playUri("spotify:album:x", it) }.code)
    call { module.playUri("spotify:playlist:37i9", it) }
    assertEquals(listOf("here", "play spotify:playlist:37i9"), asked.takeLast(2))
  }

  @Test
  fun policyAndBindFlags() {
    // Expected: only SDK 34, interactive and the com.spotify.music package together turn flag 1
    // into 0x201; dropping any one of them leaves the flags unchanged.
    assertEquals(listOf(0x201, 1, 1, 1), listOf(
      SpotifyRemotePolicy.bindFlags(34, true, "com.spotify.music", 1),
      SpotifyRemotePolicy.bindFlags(33, true, "com.spotify.music", 1),
      SpotifyRemotePolicy.bindFlags(34, false, "com.spotify.music", 1),
      SpotifyRemotePolicy.bindFlags(34, true, "com.other", 1),
    ))
    // A trailing space or an artist URI makes the URI unplayable.
    assertEquals(listOf(true, false, false), listOf("spotify:track:4uLU6", "spotify:track:4uLU6 ", "spotify:artist:1").map(SpotifyRemotePolicy::playableUri))
    // The exception class name alone is enough to yield AUTH_REQUIRED here.
    assertEquals("AUTH_REQUIRED", SpotifyRemotePolicy.failure("NotAuthorizedException", "nope"))
    // PKCE support holds when the first number reaches the second, 10 ≥ 10, and fails at 9.
    assertEquals(listOf(true, false), listOf(10, 9).map { SpotifyRemotePolicy.supportsPkce(it, 10) })
    val flags = mutableListOf<Int>()
    // Its application context is itself, so a wrapper that binds through the application context
    // still reaches this recording bindService.
    val base = object : ContextWrapper(app) {
      override fun getApplicationContext() = this
      override fun bindService(service: Intent, connection: ServiceConnection, flag: Int) = flags.add(flag)
    }
    val intent = Intent("com.spotify.app.remote").setPackage("com.spotify.music")
    // The interactive wrapper's application context binds with the widened flags, while the
    // non-interactive wrapper passes flag 1 through, giving the recorded 0x201 then 1.
    SpotifyRemoteContext(base, interactive = true).applicationContext.bindService(intent, mock(ServiceConnection::class.java), 1)
    SpotifyRemoteContext(base, interactive = false).bindService(intent, mock(ServiceConnection::class.java), 1)
    assertEquals(listOf(0x201, 1), flags)
  }
}
