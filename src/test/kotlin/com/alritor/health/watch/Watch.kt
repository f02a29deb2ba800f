/*
 * Sets up a fake paired watch for Robolectric tests. ShadowWearable replaces Wearable's static
 * client getters, so the code under test receives the Mockito clients of the most recently built
 * Watch. Each Watch records the messages sent through sendMessage and the data items put through
 * putDataItem. Tests steer failures with sendFailures, publishFails and withoutApp. deliver runs a
 * new WatchListenerService's onMessageReceived on another thread and waits for it. The batchJson,
 * sessionJson and summaryJson helpers build the message bodies that tests deliver. A Watch must
 * exist before anything asks Wearable for a client.
 */
package com.alritor.health.watch

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import kotlin.concurrent.thread
import org.json.JSONObject
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Google Play services' clients: the watch's side, set by each test. */
@Implements(Wearable::class, isInAndroidSdk = false)
class ShadowWearable {
  /**
   * Static state shared by every test in the process: each Watch's init overwrites watch. Any
   * getter called before a Watch exists throws through the !! below.
   */
  companion object {
    var watch: Watch? = null

    /**
     * The context is ignored, so every caller gets the same mock for the current watch.
     */
    @JvmStatic @Implementation
    fun getNodeClient(context: Context): NodeClient = watch!!.nodeClient

    @JvmStatic @Implementation
    fun getMessageClient(context: Context): MessageClient = watch!!.messageClient

    @JvmStatic @Implementation
    fun getDataClient(context: Context): DataClient = watch!!.dataClient

    @JvmStatic @Implementation
    fun getCapabilityClient(context: Context): CapabilityClient = watch!!.capabilityClient
  }
}

/**
 * A Node with fixed values. Nodes are nearby unless told otherwise, which the nearby-preference
 * test relies on.
 */
class WatchNode(private val id: String, private val name: String = "Galaxy Watch", private val nearby: Boolean = true) : Node {
  override fun getId() = id
  override fun getDisplayName() = name
  override fun isNearby() = nearby
}

/** A paired watch: its nodes, what the phone sent it, and the data items published to it. */
class Watch(@Volatile var nodes: List<Node> = listOf(WatchNode("node-1"))) {
  /**
   * Each entry is (node id, path, body decoded as UTF-8). The list is synchronized because deliver
   * runs the listener service off the test thread, and replies are recorded from there.
   */
  val sent = java.util.Collections.synchronizedList(mutableListOf<Triple<String, String, String>>())
  /**
   * Holds (URI path, DataMap decoded from the request bytes) for each successful putDataItem, in
   * order.
   */
  val published = mutableListOf<Pair<String, DataMap>>()
  /**
   * The count of upcoming sendMessage calls that fail. It is post-decremented on every call: with
   * 1, the first call sees 1 > 0 and fails, and every later call sees 0 or less and succeeds.
   */
  @Volatile var sendFailures = 0
  @Volatile var publishFails = false
  /**
   * Node ids left out of the capability's node set, so those nodes look as if they lack the app
   * while still counting as connected.
   */
  @Volatile var withoutApp = setOf<String>()
  val nodeClient: NodeClient = mock(NodeClient::class.java)
  val messageClient: MessageClient = mock(MessageClient::class.java)
  val dataClient: DataClient = mock(DataClient::class.java)
  val capabilityClient: CapabilityClient = mock(CapabilityClient::class.java)

  init {
    ShadowWearable.watch = this
    // doAnswer reads nodes at call time, so reassigning nodes in a test changes later results.
    doAnswer { Tasks.forResult(nodes) }.`when`(nodeClient).connectedNodes
    doAnswer {
      // A failed send returns a failed Task and is not recorded in sent.
      if (sendFailures-- > 0) return@doAnswer Tasks.forException<Int>(IllegalStateException("out of range"))
      sent.add(Triple(it.getArgument(0), it.getArgument(1), String(it.getArgument<ByteArray>(2))))
      Tasks.forResult(1)
    }.`when`(messageClient).sendMessage(anyString(), anyString(), any())
    doAnswer {
      val request = it.getArgument<PutDataRequest>(0)
      if (publishFails) return@doAnswer Tasks.forException<Any>(IllegalStateException("no watch"))
      // The request's data is turned back into a DataMap, so tests can read the fields the phone
      // published.
      published.add(request.uri.path!! to DataMap.fromByteArray(request.data!!))
      Tasks.forResult(null)
    }.`when`(dataClient).putDataItem(any())
    val capability = mock(CapabilityInfo::class.java)
    // A fresh set is computed on each call, so changes to nodes or withoutApp take effect
    // immediately. The capability name and filter flag are ignored.
    doAnswer { nodes.filter { it.id !in withoutApp }.toSet() }.`when`(capability).nodes
    doAnswer { Tasks.forResult(capability) }.`when`(capabilityClient).getCapability(anyString(), org.mockito.ArgumentMatchers.anyInt())
  }

  /** JSON the phone sent on the path. */
  fun sentOn(path: String) = sent.filter { it.second == path }.map { JSONObject(it.third) }

  /** The watch sends a message; Play services delivers it to the listener service off the main thread. */
  fun deliver(path: String, json: String) {
    // Each delivery creates a new service instance, so no service state carries over between
    // deliveries.
    val service = Robolectric.buildService(WatchListenerService::class.java).create().get()
    val event = object : MessageEvent {
      override fun getRequestId() = 1
      override fun getPath() = path
      override fun getData() = json.toByteArray()
      // The source is always node-1, whatever nodes currently holds.
      override fun getSourceNodeId() = "node-1"
    }
    // join makes the delivery finish before deliver returns, while the handler still runs off the
    // test thread.
    thread { service.onMessageReceived(event) }.join()
  }
}

/**
 * Both ids are in UUID form. WatchRulesTest shows that decodeBatchMessage refuses an id that is
 * not.
 */
const val BATCH_A = "3f2b8c1e-9a4d-4c2e-8b1a-0d9e7f6a5b4c"
const val BATCH_B = "5a6b7c8d-1e2f-4a3b-9c4d-5e6f7a8b9c0d"

/**
 * With items = 2 the payload holds items [{"n": 0},{"n": 1}]. The session goes into both the
 * envelope and the payload, and messageId defaults to "w:" followed by the id.
 */
fun batchJson(id: String, items: Int = 2, session: Long = 7, device: Long = 3, message: String = "w:$id") =
  """{"protocolVersion":1,"type":"BATCH_DATA","messageId":"$message","sessionId":$session,""" +
    """"payload":{"id":"$id","deviceId":$device,"sessionId":$session,"items":[${List(items) { "{\"n\": $it}" }.joinToString(",")}]}}"""

/**
 * session is inserted without quotes, so "7", "7.0" and "0" arrive as JSON numbers.
 */
fun sessionJson(type: String, id: String, payload: String = "{}", session: String = "7") =
  """{"protocolVersion":1,"type":"$type","messageId":"$id","replyTo":null,"senderDeviceId":3,"sessionId":$session,"payload":$payload}"""

/**
 * A null collection is written as a JSON null, and any other value is quoted.
 */
fun summaryJson(collection: String?, date: String, revision: Int = 1) =
  """{"protocolVersion":1,"type":"DAILY_HR_SUMMARY","messageId":"w:hr","payload":{"metricDate":"$date","revision":$revision,""" +
    """"estimatedRestingHrBpm":52.5,"method":"p10","validSampleCount":40,"computedAt":"2026-12-16T06:00:00Z","collectionId":${collection?.let { "\"$it\"" }}}}"""
