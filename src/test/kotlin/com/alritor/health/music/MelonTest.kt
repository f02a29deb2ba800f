/*
 * Drives MelonMediaModule and MelonListenerService under Robolectric against a simulated Melon
 * player. Mocked constructions stand in for every MediaController and MediaBrowser the code
 * builds, and they answer from this class's mutable fields: session package, playback state,
 * metadata, queue and a browse tree. A shadow of TransportControls records each command that would
 * reach the player's session. Each test installs the package through the shadow package manager,
 * then calls module methods through call, which idles the main looper until the promise settles.
 * It then checks the settled values and the recorded commands. The last test exercises
 * MelonPolicy's pure helpers directly.
 */
package com.alritor.health.music

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.media.MediaBrowserService
import com.alritor.health.Js
import com.alritor.health.TestPromise
import com.alritor.health.call
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.MockedConstruction
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mockConstruction
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Melon's transport controls: what reaches Melon's session. */
@Implements(MediaController.TransportControls::class)
class ShadowTransportControls {
  /**
   * A companion list is static, so it outlives one test instance; closeMocks and sent() clear it
   * to keep commands from leaking between tests.
   */
  companion object {
    val sent = mutableListOf<String>()
  }

  /**
   * Each shadowed transport call appends a short tag (the command name, or a prefix plus its
   * argument) that the tests compare against expected lists.
   */
  @Implementation fun skipToNext() { sent += "next" }

  @Implementation fun playFromMediaId(mediaId: String, extras: Bundle?) { sent += "id:$mediaId" }

  @Implementation fun skipToQueueItem(id: Long) { sent += "queue:$id" }

  @Implementation fun playFromSearch(query: String, extras: Bundle?) { sent += "search:$query" }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTransportControls::class])
class MelonTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val melon = "com.iloen.melon"
  /**
   * Lazy, so the module is created only after the mocked constructions below are active and any
   * install() has run.
   */
  private val module by lazy { Js().module<MelonMediaModule>("MelonMedia") }
  /** Melon's browser tree: parent id to children. */
  private val tree = mutableMapOf<String, List<MediaBrowser.MediaItem>>()
  /**
   * Read on every packageName call through the controller stub, so changing it mid-test makes the
   * next controller report another package.
   */
  private var sessionPackage = melon
  private val session = MediaSession(RuntimeEnvironment.getApplication(), "melon")
  /**
   * This controller is built while the field initializers are still running, before the mocked
   * construction below starts, so it is a real controller whose transport controls go through
   * ShadowTransportControls.
   */
  private val controls = MediaController(RuntimeEnvironment.getApplication(), session.sessionToken).transportControls
  /**
   * The state, metadata and queue fields are read lazily by the stubbed getters, so assigning them
   * later changes what every mocked controller reports from then on.
   */
  private var state = PlaybackState.Builder().build()
  private var metadata: MediaMetadata? = null
  private var queue: List<MediaSession.QueueItem>? = null
  /**
   * Collects the callbacks that code under test registers on a controller; the listener test fires
   * metadata changes through them.
   */
  private val controllerCallbacks = mutableListOf<MediaController.Callback>()

  // Melon's media session, as a controller in this app sees it.
  private val controllers: MockedConstruction<MediaController> = mockConstruction(MediaController::class.java) { controller, _ -> stub(controller) }
  // Melon's browser service: answers from the tree once the connection is made.
  private val browsers: MockedConstruction<MediaBrowser> = mockConstruction(MediaBrowser::class.java) { browser, context ->
    var connected = false
    // The third constructor argument of MediaBrowser is its ConnectionCallback, which the stubbed
    // connect() later invokes.
    val callback = context.arguments()[2] as MediaBrowser.ConnectionCallback
    // onConnected is posted to the main looper rather than called directly, so a connection
    // completes only when the looper is idled, as TestPromise.await does; until then isConnected
    // stays false.
    doAnswer { Handler(Looper.getMainLooper()).post { connected = true; callback.onConnected() } }.`when`(browser).connect()
    doAnswer { connected }.`when`(browser).isConnected
    doReturn("root").`when`(browser).root
    doReturn(session.sessionToken).`when`(browser).sessionToken
    // Answers synchronously from the tree; a parent with no entry gets an empty child list, which
    // is how unbrowsable branches and the cleared tree behave.
    doAnswer {
      val parent = it.getArgument<String>(0)
      it.getArgument<MediaBrowser.SubscriptionCallback>(1).onChildrenLoaded(parent, tree[parent].orEmpty().toMutableList())
    }.`when`(browser).subscribe(anyString(), any(MediaBrowser.SubscriptionCallback::class.java))
  }

  /**
   * Takes a snapshot of the recorded commands and empties the list, so each assertion sees only
   * what happened since the previous call.
   */
  private fun sent() = ShadowTransportControls.sent.toList().also { ShadowTransportControls.sent.clear() }

  /**
   * Applied to every MediaController constructed while the mock is active, including the one the
   * listener test builds by hand.
   */
  private fun stub(controller: MediaController) {
    doAnswer { sessionPackage }.`when`(controller).packageName
    doReturn(controls).`when`(controller).transportControls
    doAnswer { state }.`when`(controller).playbackState
    doAnswer { metadata }.`when`(controller).metadata
    doAnswer { queue }.`when`(controller).queue
    doReturn(session.sessionToken).`when`(controller).sessionToken
    // Recording instead of calling through lets the listener test fire onMetadataChanged itself.
    doAnswer { controllerCallbacks.add(it.getArgument(0)) }.`when`(controller).registerCallback(any())
  }

  /**
   * Both MockedConstruction handles are bound to the test thread and must be closed, or
   * constructions in later tests would still be intercepted.
   */
  @After
  fun closeMocks() {
    ShadowTransportControls.sent.clear()
    controllers.close()
    browsers.close()
  }

  /**
   * With browsable false only the package is installed, with no service answering the
   * MediaBrowserService interface.
   */
  private fun install(browsable: Boolean = true) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = melon })
    val service = ComponentName(melon, "$melon.Browser")
    if (browsable) {
      shadowOf(app.packageManager).addServiceIfNotPresent(service)
      shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(MediaBrowserService.SERVICE_INTERFACE))
    }
  }

  /**
   * An item is either playable or browsable, never both; the optional icon becomes its
   * description's icon URI.
   */
  private fun item(id: String, title: String, playable: Boolean, icon: String? = null) = MediaBrowser.MediaItem(
    MediaDescription.Builder().setMediaId(id).setTitle(title).setIconUri(icon?.let(Uri::parse)).build(),
    if (playable) MediaBrowser.MediaItem.FLAG_PLAYABLE else MediaBrowser.MediaItem.FLAG_BROWSABLE,
  )

  /**
   * Every track built here gets a 200,000 ms duration and an artwork URI derived from its id,
   * which nowPlayingAndCommands checks.
   */
  private fun track(id: String, title: String, artist: String) = MediaMetadata.Builder()
    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, id).putText(MediaMetadata.METADATA_KEY_TITLE, title)
    .putText(MediaMetadata.METADATA_KEY_ARTIST, artist).putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000)
    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, "https://img.example/$id.jpg").build()

  /**
   * Returns the resolved value, which the tests expect to be a Boolean telling whether the
   * connection was made and accepted.
   */
  private fun connect() = call { module.connect(it) }.value

  @Test
  fun statusFollowsThePhone() {
    // The status is compared as JSON text, so key order matters; permission comes from granting
    // notification-listener access to MelonListenerService.
    assertEquals(JSONObject("""{"installed":false,"browsable":false,"permitted":false}""").toString(), call { module.getStatus(it) }.value)
    install()
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(ComponentName(app, MelonListenerService::class.java), true)
    assertEquals(JSONObject("""{"installed":true,"browsable":true,"permitted":true}""").toString(), call { module.getStatus(it) }.value)
  }

  @Test
  fun connectSharesOneAttemptAndTrustsOnlyMelon() {
    // Before install() no player is present, so connect resolves false.
    assertEquals(false, connect())
    install()
    // Two promises are started before either is awaited; the single browser construction asserted
    // below shows they share one connection attempt.
    val first = TestPromise().also(module::connect)
    val second = TestPromise().also(module::connect)
    assertEquals(listOf(true, true), listOf(first.await().value, second.await().value))
    assertEquals(1, browsers.constructed().size)
    assertEquals(true, connect())
    sessionPackage = "com.other.player"
    // A fresh module is used so it has to connect again; the browser's session now reports another
    // package, and the connection is expected to be refused.
    assertEquals(false, call { Js().module<MelonMediaModule>("MelonMedia").connect(it) }.value)
  }

  @Test
  fun nowPlayingAndCommands() {
    install()
    connect()
    // The state is stamped with the current elapsed realtime; after idling two more seconds,
    // 10,000 + 2,000 × speed 1 gives the 12,000 ms position asserted below.
    state = PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 10_000, 1f, SystemClock.elapsedRealtime())
      .setActions(PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT).build()
    metadata = track("m1", "밤양갱", "비비")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    val now = JSONObject(call { module.getNowPlaying(it) }.value as String)
    // The commands list is expected to hold only what the playback state's actions allow, here
    // pause and skip to next.
    assertEquals(listOf(true, JSONArray(listOf("pause", "next")).toString()), listOf(now["playing"], now["commands"].toString()))
    val track = now.getJSONObject("track")
    assertEquals(listOf("m1", "밤양갱", "비비", 12_000, "https://img.example/m1.jpg"),
      listOf(track["id"], track["title"], track["artist"], track.getLong("positionMs").toInt(), track["artworkUri"]))
    // Skipping back is not among the advertised actions, so it resolves false and sends nothing,
    // as the following sent() check confirms.
    assertEquals(false, call { module.command("previous", it) }.value)
    assertEquals(true, call { module.command("next", it) }.value)
    assertEquals(listOf("next"), sent())
  }

  @Test
  fun playDefaultPrefersPlaylistThenTop100() {
    install()
    connect()
    tree["root"] = listOf(item("pl", "재생목록", false), item("charts", "차트", false))
    tree["charts"] = listOf(item("top", "멜론 TOP 100", false))
    tree["top"] = listOf(item("t1", "1위", true))
    // The first child of root has no children yet, so playback falls back to the first playable
    // item under the charts branch.
    assertEquals("TOP100", call { module.playDefault(it) }.value)
    tree["pl"] = listOf(item("p1", "내 곡", true))
    // Once that first child has a playable item it is chosen ahead of the chart; both choices are
    // sent as playFromMediaId.
    assertEquals("PLAYLIST", call { module.playDefault(it) }.value)
    assertEquals(listOf("id:t1", "id:p1"), sent())
    tree.clear()
    // With an empty tree nothing is playable, so the result is NONE and no further command is
    // recorded.
    assertEquals("NONE", call { module.playDefault(it) }.value)
  }

  @Test
  fun libraryListsDrawerAndPlayItemRemembersCover() {
    install()
    connect()
    tree["root"] = listOf(item("drawer", "음악서랍", false))
    tree["drawer"] = listOf(item("liked", "좋아요 한 곡", true), item("folder", "내 리스트", false))
    tree["folder"] = listOf(item("mix", "러닝 믹스", true, "https://img.example/mix.jpg"))
    val library = JSONArray(call { module.getLibrary(it) }.value as String)
    // A playable item directly in the drawer is listed as LIKED; the browsable folder is not
    // listed itself, but its playable child is, as PLAYLIST.
    assertEquals(listOf("liked:LIKED", "mix:PLAYLIST"), List(library.length()) { library.getJSONObject(it).let { e -> "${e["id"]}:${e["kind"]}" } })
    assertEquals("https://img.example/mix.jpg", library.getJSONObject(1)["artworkUri"])
    // An id that does not appear in the library is refused without sending anything.
    assertEquals(false, call { module.playItem("other", it) }.value)
    assertEquals(true, call { module.playItem("liked", it) }.value)
    assertEquals(listOf("id:liked"), sent())
    // Gives the now-playing session a three-item queue whose items carry an icon; after a second
    // of looper time the library's entry for the played item is expected to carry that icon and a
    // trackCount of 3.
    queue = List(3) { MediaSession.QueueItem(MediaDescription.Builder().setMediaId("q$it").setIconUri(Uri.parse("https://img.example/q.jpg")).build(), it.toLong()) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val liked = JSONArray(call { module.getLibrary(it) }.value as String).getJSONObject(0)
    assertEquals(listOf("https://img.example/q.jpg", 3), listOf(liked["artworkUri"], liked["trackCount"]))
  }

  @Test
  fun listenerRecordsRecentTracksThatPlayTrackReplays() {
    install()
    // The listener service is created and connected by hand, as the system would, before a
    // controller for the session is handed to the shadow MediaSessionManager.
    val listener = Robolectric.buildService(MelonListenerService::class.java).create().get()
    listener.onListenerConnected()
    metadata = track("a", "첫 곡", "가수")
    shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(MediaController(app, session.sessionToken))
    // single() asserts that exactly one callback was registered on the added controller; the
    // change to track b then lands after the initial track a.
    controllerCallbacks.single().onMetadataChanged(track("b", "둘째 곡", "가수"))
    // Recent tracks come back newest first.
    assertEquals(listOf("b", "a"), JSONArray(call { module.getRecent(it) }.value as String).let { r -> List(r.length()) { r.getJSONObject(it)["id"] } })
    connect()
    queue = listOf(MediaSession.QueueItem(MediaDescription.Builder().setMediaId("b").build(), 9))
    // Track b is in the session queue under id 9, so playTrack skips to that queue item; track a
    // is not, so it is played by a search on its title and artist.
    assertEquals(true, call { module.playTrack("b", it) }.value)
    assertEquals(true, call { module.playTrack("a", it) }.value)
    // An id never recorded in history resolves false and sends nothing.
    assertEquals(false, call { module.playTrack("never", it) }.value)
    assertEquals(listOf("queue:9", "search:첫 곡 가수"), sent())
  }

  @Test
  fun opensListenerSettingsAndMelon() {
    assertEquals(true, call { module.openPermissionSettings(it) }.value)
    assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", shadowOf(app).nextStartedActivity.action)
    assertEquals(true, call { module.openMelon(it) }.value)
    // Opening the player is expected to start an intent whose data is a store details URI for the
    // com.iloen.melon package.
    assertEquals(Uri.parse("market://details?id=com.iloen.melon"), shadowOf(app).nextStartedActivity.data)
  }

  @Test
  fun policyRules() {
    assertEquals(listOf("play", "pause"), MelonPolicy.commandsOf(MelonPolicy.ACTION_PLAY_PAUSE))
    // A package other than the player's is refused whatever the command.
    assertEquals(false, MelonPolicy.canSend("com.other", -1L, "play"))
    // First case: 10,000 + (3,000 − 1,000) × 1.5 = 13,000. With a last argument of 12,000 the
    // result stops at 12,000; with the fourth-from-last argument false, or an update time of 0,
    // the position stays at 10,000.
    assertEquals(listOf(13_000L, 12_000L, 10_000L, 10_000L), listOf(
      MelonPolicy.positionMs(10_000, 1_000, 1.5f, 3_000, true, 0),
      MelonPolicy.positionMs(10_000, 1_000, 1.5f, 3_000, true, 12_000),
      MelonPolicy.positionMs(10_000, 1_000, 1.5f, 3_000, false, 0),
      MelonPolicy.positionMs(10_000, 0, 1.5f, 3_000, true, 0),
    ))
    // With a true second argument the result here is PLAYLIST; otherwise the title decides, and a
    // null title gives LIST.
    assertEquals(listOf("PLAYLIST", "LIKED", "RECENT", "LIST"),
      listOf(MelonPolicy.kindOf("최근", true), MelonPolicy.kindOf("최근 좋아요", false), MelonPolicy.kindOf("최근 들은 곡", false), MelonPolicy.kindOf(null, false)))
    val library = JSONArray(MelonPolicy.libraryJson(listOf(
      MelonEntry("a", "첫", "content://x", trackCount = 0), MelonEntry("a", "둘", null), MelonEntry(" ", "셋", null), MelonEntry("b", "넷", "https://i", "LIKED", 4),
    )))
    // Expected output keeps only the first entry for the repeated id a, drops the blank id, and
    // turns the content URI and a zero trackCount into null while keeping the https artwork.
    assertEquals("""[{"id":"a","title":"첫","kind":"PLAYLIST","artworkUri":null,"trackCount":null},{"id":"b","title":"넷","kind":"LIKED","artworkUri":"https:\/\/i","trackCount":4}]""",
      library.toString())
    val heard = { id: String -> MelonHeard(id, "곡 $id", "가수", "file:///x", 1) }
    // Folding a, b, c, a with a limit of 2 leaves a then c: a repeat moves to the front and the
    // oldest entries fall off.
    val history = listOf("a", "b", "c", "a").fold("[]") { json, id -> MelonPolicy.addHistory(json, heard(id), 2) }
    assertEquals(listOf("a", "c"), MelonPolicy.historyOf(history).map { it.id })
    // The file URI stored with each heard track reads back as null.
    assertEquals(null, MelonPolicy.historyOf(history).first().artworkUri)
    // A blank id leaves the history text unchanged, and text that is not JSON reads as an empty
    // history.
    assertEquals(history, MelonPolicy.addHistory(history, heard(" "), 2))
    assertTrue(MelonPolicy.historyOf("not json").isEmpty())
  }
}
