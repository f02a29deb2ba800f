/*
 * Queries one watch node for sensor readiness and returns a React Native map whose appStatus
 * starts at noResponse and may become disconnected, missingOrOutdated or responded. Each call
 * checks the node is connected and whether it has the capability. It then subscribes to that
 * node's readiness data item, sends a fresh request id as a message, and waits for a reply
 * carrying that id. Finally it rechecks connectivity before trusting the reply.
 */
package com.alritor.health.watch

import android.content.Context
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Asks the Wear app for its sensor readiness with a one-off request id. Only a matching reply
 * marks the watch as responded; the capability alone is never accepted as proof of sensor access.
 */
internal class WatchReadinessProbe(private val app: Context) {
  /**
   * Held for the whole probe, so concurrent read calls on this instance never interleave listeners
   * or pending replies.
   */
  private val mutex = Mutex()

  suspend fun read(nodeId: String): WritableMap = mutex.withLock {
    val out = Arguments.createMap().apply { putString("appStatus", "noResponse") }
    val dataClient = Wearable.getDataClient(app)
    val response = CompletableDeferred<SensorReadiness>()
    // New for every call, so a readiness item written for an earlier request fails the match.
    val requestId = UUID.randomUUID().toString()
    val listener = DataClient.OnDataChangedListener { events ->
      for (event in events) {
        if (event.type != DataEvent.TYPE_CHANGED ||
          event.dataItem.uri.path != READINESS_STATE_PATH
        ) continue
        // A malformed data map throws here and only that event is dropped. matchingReadiness
        // yields null on mismatch. Completing an already completed deferred has no effect, so only
        // the first match counts.
        runCatching {
          DataMapItem.fromDataItem(event.dataItem).dataMap.let { map ->
            val sensorBundle = map.toBundle()
            matchingReadiness(
              eventNodeId = event.dataItem.uri.host,
              expectedNodeId = nodeId,
              receivedRequestId = map.getString("requestId"),
              expectedRequestId = requestId,
              protocolVersion = map.getInt("protocolVersion"),
              heartRateValue = sensorBundle.get("heartRate"),
              activityValue = sensorBundle.get("activity"),
            )
          }?.let(response::complete)
        }
      }
    }
    try {
      // A node missing from the connected list ends the probe before any listener is added or
      // message is sent.
      if (!Tasks.await(Wearable.getNodeClient(app).connectedNodes, 3, TimeUnit.SECONDS).any { it.id == nodeId }) {
        out.putString("appStatus", "disconnected")
        return@withLock out
      }
      // Null when the lookup fails or times out, which leaves the status untouched.
      val capabilityProven = runCatching {
        Tasks.await(
          Wearable.getCapabilityClient(app).getCapability("runway_readiness_v1", CapabilityClient.FILTER_REACHABLE),
          3,
          TimeUnit.SECONDS,
        ).nodes.any { it.id == nodeId }
      }.getOrNull()
      // The probe continues, so a later matching reply can still raise the status to responded.
      if (capabilityProven == false) out.putString("appStatus", "missingOrOutdated")
      // Registered before the message is sent, so a fast reply cannot arrive unheard.
      // FILTER_LITERAL limits it to this exact node and path.
      Tasks.await(
        dataClient.addListener(
          listener,
          Uri.Builder()
            .scheme(PutDataRequest.WEAR_URI_SCHEME)
            .authority(nodeId)
            .path(READINESS_STATE_PATH)
            .build(),
          DataClient.FILTER_LITERAL,
        ),
        3,
        TimeUnit.SECONDS,
      )
      // The request id is the message body, and the reply must carry it back to match.
      Tasks.await(
        Wearable.getMessageClient(app).sendMessage(
          nodeId,
          READINESS_QUERY_PATH,
          requestId.toByteArray(Charsets.UTF_8),
        ),
        3,
        TimeUnit.SECONDS,
      )
      // Null after six seconds without a matching reply.
      val result = withTimeoutOrNull(6_000) { response.await() }
      // For example, a reply arrives but the node then drops: the status becomes disconnected and
      // no sensor booleans are written.
      val stillConnected = Tasks.await(Wearable.getNodeClient(app).connectedNodes, 3, TimeUnit.SECONDS)
        .any { it.id == nodeId }
      if (!stillConnected) out.putString("appStatus", "disconnected")
      if (result != null && stillConnected) {
        out.putString("appStatus", "responded")
        out.putBoolean("heartRate", result.heartRate)
        out.putBoolean("activity", result.activity)
      }
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      // Failures keep the status reached so far.
    } finally {
      // Runs on every exit, including the early disconnected return.
      dataClient.removeListener(listener)
    }
    out
  }
}
