/*
 * Tests WatchHealthModule and WatchSessionModule through the Js bridge helper against the fake
 * Watch. The areas covered are account preparation, consent publishing, daily HR summaries,
 * session messages and the inbox, batch storage and commands, sending to nodes, the run foreground
 * service and readiness queries. Each test instance builds its Watch in a field initializer, which
 * registers with ShadowWearable before the lazily created modules are first used. Results are read
 * back from watch.sent, watch.published, JS events, and new DailyHrPrefs, WatchSessionInbox and
 * WatchBatchStore objects built on the same application.
 */
package com.alritor.health.watch

import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import com.alritor.health.Js
import com.alritor.health.TestPromise
import com.alritor.health.call
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
  /**
   * This is a getter, so it fetches the current Robolectric application on each use.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  private val watch = Watch()
  private val js = Js()
  private val health by lazy { js.module<WatchHealthModule>("WatchHealth") }
  /**
   * initialize runs once, on first access. Tests that write a bare session statement do so only to
   * force it before the watch sends anything.
   */
  private val session by lazy { js.module<WatchSessionModule>("WatchSession").also { it.initialize() } }
  /**
   * This is the ISO-8601 form, matching the metricDate text used in summaries and rows.
   */
  private val today = LocalDate.now().toString()

  /**
   * Each RunwayWatchSession event carries a JSON string, which is parsed here for assertions.
   */
  private fun jsEvents() = js.eventsNamed("RunwayWatchSession").map { JSONObject(it as String) }

  /**
   * Prepares account "42" and agrees to consent, then returns the collection id this started.
   * prepareAccount must come first, because before it collectionId is null.
   */
  private fun agreed(): String {
    assertEquals(true, call { health.prepareAccount("42", it) }.value)
    call { health.setHealthConsent("AGREE", "42", it) }
    return DailyHrPrefs(app).collectionId()!!
  }

  @Test
  fun prepareAccountStartsCollectionForValidIdOnly() {
    // "042" is refused with false and starts no collection. "42" is accepted and becomes the
    // owner.
    assertEquals(false, call { health.prepareAccount("042", it) }.value)
    assertNull(DailyHrPrefs(app).collectionId())
    assertEquals(true, call { health.prepareAccount("42", it) }.value)
    assertEquals("42", DailyHrPrefs(app).owner())
  }

  @Test
  fun consentPublishedAndRepublishedAfterFailedPublish() {
    val collection = agreed()
    // single() checks that agreeing published exactly one data item.
    val (path, map) = watch.published.single()
    assertEquals("/runway/v1/state/health-consent", path)
    assertEquals(listOf("AGREE", collection), listOf(map.getString("healthDataAccess"), map.getString("collectionId")))
    assertTrue(map.containsKey("collectionStartedAt") && map.containsKey("updatedAt"))
    assertTrue(DailyHrPrefs(app).consentDelivered())
    // A failed publish rejects with WATCH_UNAVAILABLE. After publishing is restored,
    // republishConsent sends DISAGREE, so the choice was kept despite the failure.
    watch.publishFails = true
    assertEquals("WATCH_UNAVAILABLE", call { health.setHealthConsent("DISAGREE", "42", it) }.code)
    watch.publishFails = false
    call { health.republishConsent(it) }
    assertEquals("DISAGREE", watch.published.last().second.getString("healthDataAccess"))
    assertTrue(DailyHrPrefs(app).consentDelivered())
    // A consent value other than the ones above rejects with WATCH_INVALID.
    assertEquals("WATCH_INVALID", call { health.setHealthConsent("MAYBE", "42", it) }.code)
  }

  @Test
  fun dailyHrSummaryStoredRepliedListedAndMarked() {
    val collection = agreed()
    val yesterday = LocalDate.now().minusDays(1).toString()
    // There are four deliveries: today and yesterday under the agreed collection, today under a
    // different collection at revision 2, and a truncated body. Only two replies follow.
    watch.deliver("/runway/v1/health/daily-hr", summaryJson(collection, today))
    watch.deliver("/runway/v1/health/daily-hr", summaryJson(collection, yesterday))
    watch.deliver("/runway/v1/health/daily-hr", summaryJson("another", today, revision = 2))
    watch.deliver("/runway/v1/health/daily-hr", "{\"protocolVersion\":1")
    val replies = watch.sentOn("/runway/v1/health/daily-hr-received")
    assertEquals(2, replies.size)
    // The reply echoes the summary's messageId as replyTo and carries the collection id in its
    // payload.
    assertEquals(listOf("DAILY_HR_RECEIVED", "w:hr", collection), replies[0].let { listOf(it["type"], it["replyTo"], it.getJSONObject("payload")["collectionId"]) })
    call { health.markUploaded(today, 1, collection, it) }
    call { health.markRejected(yesterday, 1, collection, it) }
    // The collection does not match, and the row below shows yesterday still not uploaded.
    call { health.markUploaded(yesterday, 1, "another", it) }
    val rows = call { health.getDailyHr("42", it) }.value as ReadableArray
    fun row(i: Int) = rows.getMap(i)!!.let { listOf(it.getString("metricDate"), it.getBoolean("uploaded"), it.getBoolean("rejected")) }
    // Rows come back with the older date first, and each carries its own mark.
    assertEquals(listOf(listOf(yesterday, false, true), listOf(today, true, false)), listOf(row(0), row(1)))
    // Another account sees none of account 42's rows.
    assertEquals(0, (call { health.getDailyHr("7", it) }.value as ReadableArray).size())
  }

  @Test
  fun sessionResultKeptEmittedAndReceipted() {
    session
    watch.deliver("/runway/v1/session/command-result", sessionJson("COMMAND_RESULT", "w:5", """{"commandId":12}"""))
    watch.deliver("/runway/v1/session/prepared", sessionJson("SESSION_PREPARED", "w:6"))
    // Both messages reach JS in delivery order.
    assertEquals(listOf("w:5", "w:6"), jsEvents().map { it["messageId"] })
    // In the JS event commandId is the string "12", while the receipt to the watch carries the
    // number 12.
    assertEquals("12", jsEvents()[0].getJSONObject("payload")["commandId"])
    val receipt = watch.sentOn("/runway/v1/session/command-received").single()
    assertEquals(listOf("COMMAND_RECEIVED", "w:5", 12), listOf(receipt["type"], receipt["replyTo"], receipt.getJSONObject("payload")["commandId"]))
    // Both messages are also kept in the inbox.
    assertEquals(2, WatchSessionInbox(app).all().size)
  }

  @Test
  fun drainAndAckInbox() {
    // The inbox is filled directly, with no delivery. drainInbox returns a JSON array string, and
    // ackInbox removes only the acknowledged ids.
    WatchSessionInbox(app).add(sessionJson("START_REQUEST", "w:1").toByteArray())
    WatchSessionInbox(app).add(sessionJson("STATE_QUERY", "w:2").toByteArray())
    val drained = JSONArray(call { session.drainInbox(it) }.value as String)
    assertEquals("START_REQUEST", drained.getJSONObject(0)["type"])
    call { session.ackInbox(JavaOnlyArray.of("w:1"), it) }
    assertEquals(listOf("w:2"), WatchSessionInbox(app).all().map { it.messageId })
  }

  @Test
  fun batchesStoredAckedRetriedAndRefused() {
    session
    watch.deliver("/runway/v1/data/batch", batchJson(BATCH_A))
    assertEquals(listOf(BATCH_A), jsEvents().map { it["batchId"] })
    // receivedCount equals the item count of the delivered batch, which is 2 here.
    assertEquals(2, watch.sentOn("/runway/v1/data/batch-received").single().getJSONObject("payload")["receivedCount"])
    // The batch is committed through the store, so resending it now yields both a received reply
    // and a committed reply.
    WatchBatchStore(app).commit(BATCH_A, 2)
    watch.deliver("/runway/v1/data/batch", batchJson(BATCH_A))
    assertEquals(listOf("/runway/v1/data/batch-received", "/runway/v1/data/batch-committed"), watch.sent.takeLast(2).map { it.second })
    // The same id with 3 items plus 64 new UUID-shaped ids make 65 deliveries, yet only 64
    // messages are added. After them, BATCH_B adds none.
    val before = watch.sent.size
    watch.deliver("/runway/v1/data/batch", batchJson(BATCH_A, items = 3))
    // "%08d" turns 0 into "00000000", which keeps each id in UUID form.
    repeat(64) { watch.deliver("/runway/v1/data/batch", batchJson("%08d-9a4d-4c2e-8b1a-0d9e7f6a5b4c".format(it))) }
    assertEquals(before + 64, watch.sent.size)
    watch.deliver("/runway/v1/data/batch", batchJson(BATCH_B))
    assertEquals(before + 64, watch.sent.size)
  }

  @Test
  fun liveMetricsForwardedWithAllowedFields() {
    session
    // The secret field is absent from the forwarded payload, which holds exactly the six allowed
    // keys in that order.
    watch.deliver("/runway/v1/data/live", """{"type":"LIVE_METRICS","sessionId":7,"payload":{"heartRateBpm":151,"secret":1}}""")
    val payload = jsEvents().single().getJSONObject("payload")
    assertEquals(listOf("measuredAt", "paceSecPerKm", "heartRateBpm", "cadenceSpm", "distanceM", "activeSec"), payload.keys().asSequence().toList())
    assertEquals(151, payload["heartRateBpm"])
  }

  @Test
  fun sendReachesEveryNodeRetriesThenGivesUp() {
    watch.nodes = listOf(WatchNode("node-1"), WatchNode("node-2"))
    // One send reaches both nodes. Its id is "phone:1", and each later send gets the next number.
    assertEquals("phone:1", call { session.send("/runway/v1/session/command", "COMMAND_REQUEST", "7", "{}", it) }.value)
    assertEquals(listOf("node-1", "node-2"), watch.sent.map { it.first })
    // With one failing sendMessage the send still resolves, as "phone:2". With 99 failures it
    // rejects with WATCH_UNAVAILABLE.
    watch.sendFailures = 1
    assertEquals("phone:2", call { session.send("/runway/v1/coaching/guide", "COMMAND_REQUEST", "7", "{}", it) }.value)
    watch.sendFailures = 99
    assertEquals("WATCH_UNAVAILABLE", call { session.send("/runway/v1/error", "ERROR", "7", "{}", it) }.code)
    // This path and type pair rejects with WATCH_INVALID.
    assertEquals("WATCH_INVALID", call { session.send("/runway/v1/data/live", "LIVE_METRICS", "7", "{}", it) }.code)
  }

  @Test
  fun batchCommandsFromJs() {
    // Nothing touches session before these deliveries, yet pendingBatches lists both batches.
    // Storage therefore does not wait for the module.
    watch.deliver("/runway/v1/data/batch", batchJson(BATCH_A))
    watch.deliver("/runway/v1/data/batch", batchJson(BATCH_B, session = 8))
    assertEquals(2, JSONArray(call { session.pendingBatches(it) }.value as String).length())
    // Blocking session 8 returns a JSON array whose first entry is BATCH_B, the batch from that
    // session.
    assertEquals(BATCH_B, JSONArray(call { session.blockBatches("8", it) }.value as String).getJSONObject(0)["batchId"])
    val before = watch.sent.size
    watch.deliver("/runway/v1/data/batch", batchJson("%08d-9a4d-4c2e-8b1a-0d9e7f6a5b4c".format(1), session = 8))
    // A batch for the blocked session sends nothing to the watch.
    assertEquals(before, watch.sent.size)
    call { session.unblockBatches("8", it) }
    assertFalse(WatchBatchStore(app).isBlocked("8"))
    // A commit count other than the batch's 2 items rejects with WATCH_BATCH.
    assertEquals("WATCH_BATCH", call { session.commitBatch(BATCH_A, 3.0, it) }.code)
    assertEquals(true, call { session.commitBatch(BATCH_A, 2.0, it) }.value)
    assertEquals(2, watch.sentOn("/runway/v1/data/batch-committed").single().getJSONObject("payload")["acceptedCount"])
    assertEquals(true, call { session.failBatch(BATCH_B, "IMPORT_FAILED", it) }.value)
    watch.deliver("/runway/v1/data/batch", batchJson(BATCH_B, session = 8))
    // By now the error path holds two IMPORT_FAILED messages.
    assertEquals(List(2) { "IMPORT_FAILED" }, watch.sentOn("/runway/v1/error").map { it.getJSONObject("payload")["code"] })
    // An unknown id resolves false.
    assertEquals(false, call { session.failBatch("unknown", "X", it) }.value)
  }

  @Test
  fun connectedWatchPrefersNearbyNode() {
    // "far" is not nearby, and "near" has a blank name. The nearby node is chosen, and its blank
    // name gives way to a fixed fallback display name.
    watch.nodes = listOf(WatchNode("far", nearby = false), WatchNode("near", name = "  "))
    assertEquals(true, call { session.isWatchConnected(it) }.value)
    val node = call { session.getConnectedWatch(it) }.value as ReadableMap
    assertEquals(listOf("near", "워치", true), listOf(node.getString("id"), node.getString("displayName"), node.getBoolean("nearby")))
    // With no nodes the watch counts as disconnected, and no node map is returned.
    watch.nodes = emptyList()
    assertEquals(false, call { session.isWatchConnected(it) }.value)
    assertNull(call { session.getConnectedWatch(it) }.value)
  }

  @Test
  fun runActiveStartsServiceHoldsWakeLockAndStoresSession() {
    // This starts RunForegroundService, takes a wake lock and stores session "7".
    call { session.setRunActive(true, "7", true, it) }
    val started = shadowOf(app).nextStartedService
    assertEquals(RunForegroundService::class.java.name, started.component!!.className)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals("7", call { session.getActiveSessionId(it) }.value)
    // The service is built from the intent that was actually started and given a start command, so
    // that it goes to the foreground.
    val service = Robolectric.buildService(RunForegroundService::class.java, started).create().startCommand(0, 1).get()
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.foregroundServiceType)
    assertTrue(shadowOf(service).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    // Turning the run off stops the service, releases the wake lock and clears the session id.
    call { session.setRunActive(false, null, false, it) }
    assertEquals(RunForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertNull(call { session.getActiveSessionId(it) }.value)
  }

  @Test
  fun readinessFromMatchingReplyElseStatus() {
    // Captures the listener that getWatchReadiness registers, so that the fake send below can
    // answer through it.
    var listener: DataClient.OnDataChangedListener? = null
    doAnswer { listener = it.getArgument(0); Tasks.forResult<Void>(null) }.`when`(watch.dataClient).addListener(any(), any(Uri::class.java), anyInt())
    doAnswer { Tasks.forResult(true) }.`when`(watch.dataClient).removeListener(any())
    doAnswer {
      // Only for a readiness query, the fake watch answers at once with a data change whose
      // requestId equals the query body.
      if (it.getArgument<String>(1) == "/runway/v1/state/readiness-query") {
        val reply = DataMap().apply {
          putString("requestId", String(it.getArgument<ByteArray>(2)))
          putInt("protocolVersion", 1)
          putBoolean("heartRate", true)
          putBoolean("activity", false)
        }
        val item = mock(DataItem::class.java)
        doReturn(Uri.parse("wear://node-1/runway/v1/state/watch-readiness")).`when`(item).uri
        doReturn(reply.toByteArray()).`when`(item).data
        // freeze returns the same item, so the frozen copy still carries this URI and data.
        doReturn(item).`when`(item).freeze()
        val event = mock(DataEvent::class.java)
        doReturn(DataEvent.TYPE_CHANGED).`when`(event).type
        doReturn(item).`when`(event).dataItem
        val events = mock(DataEventBuffer::class.java)
        // A new iterator is made on each call, so the buffer can be iterated more than once.
        doAnswer { mutableListOf(event).iterator() }.`when`(events).iterator()
        listener!!.onDataChanged(events)
      }
      Tasks.forResult(1)
    }.`when`(watch.messageClient).sendMessage(anyString(), anyString(), any())
    val ready = call { session.getWatchReadiness("node-1", it) }.value as ReadableMap
    assertEquals(listOf("responded", true, false), listOf(ready.getString("appStatus"), ready.getBoolean("heartRate"), ready.getBoolean("activity")))
    // node-9 is not among the connected nodes, so it is reported disconnected without any reply.
    assertEquals("disconnected", (call { session.getWatchReadiness("node-9", it) }.value as ReadableMap).getString("appStatus"))
    // From here the watch never answers readiness queries.
    doAnswer { Tasks.forResult(1) }.`when`(watch.messageClient).sendMessage(anyString(), anyString(), any())
    watch.nodes = listOf(WatchNode("node-1"), WatchNode("node-2"))
    watch.withoutApp = setOf("node-2")
    // Both queries start before either is awaited, so they run at the same time. node-1 has the
    // app but stays silent. node-2 is connected but left out of the capability.
    val silent = TestPromise().also { session.getWatchReadiness("node-1", it) }
    val missing = TestPromise().also { js.module<WatchSessionModule>("WatchSession").getWatchReadiness("node-2", it) }
    assertEquals("noResponse", (silent.await().value as ReadableMap).getString("appStatus"))
    assertEquals("missingOrOutdated", (missing.await().value as ReadableMap).getString("appStatus"))
  }
}
