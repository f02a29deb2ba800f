/*
 * Exposes watch messaging, inbox, batch and run-state operations to React Native JS, and settles
 * each call through its Promise. Most methods run on an IO coroutine scope and use Wearable node
 * and message clients with up to three attempts per send. Inbox envelopes are drained as a JSON
 * array and then removed by ackInbox using messageIds. Batches can be listed, blocked, unblocked,
 * committed or failed, and a commit or failure is then reported to the watch. The static emitter
 * is set in initialize and cleared in invalidate, so native events reach JS only in between and
 * only while a React instance is active.
 */
package com.alritor.health.watch

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Event name under which emitter delivers events to JS listeners.
 */
internal const val WATCH_SESSION_EVENT = "RunwayWatchSession"

fun diag(line: String) {
    Log.i("RunWayWatch", line)
}

/**
 * Watch leg of the native bridge: exposes the inbox drain/ack, send, batch and
 * run-timer API to JS and emits watch session events.
 */
class WatchSessionModule(private val app: ReactApplicationContext) :
    ReactContextBaseJavaModule(app) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; invalidate cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so each store is built on first use inside a coroutine rather than at module
     * construction.
     */
    private val inbox by lazy { WatchSessionInbox(app) }
    private val batches by lazy { WatchBatchStore(app) }
    private val readiness by lazy { WatchReadinessProbe(app) }
    private val timers by lazy { RunTimersKeeper(app) }

    override fun getName(): String = "WatchSession"

    override fun initialize() {
        super.initialize()
        // Events emitted while no React instance is active are silently dropped.
        emitter = { event ->
            if (app.hasActiveReactInstance()) {
                app.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(WATCH_SESSION_EVENT, event)
            }
        }
    }

    override fun invalidate() {
        // The emitter is cleared before the scope is cancelled, so no further events reach a
        // torn-down bridge.
        emitter = null
        scope.cancel()
        super.invalidate()
    }

    @ReactMethod
    fun send(path: String, type: String, sessionId: String, payloadJson: String, promise: Promise) {
        // An unsupported path is rejected at once, without launching a coroutine.
        if (!isSendablePath(path)) {
            promise.reject("WATCH_INVALID", "지원하지 않는 워치 메시지입니다.")
            return
        }
        scope.launch {
            // A messageId is taken even when encoding then fails.
            val messageId = inbox.nextMessageId()
            val bytes = try {
                // Encoding throws on a non-numeric sessionId, invalid payload JSON or an oversized
                // result; all three map to WATCH_INVALID.
                encodeSessionMessage(type, messageId, null, null, sessionId, payloadJson)
            } catch (_: Exception) {
                promise.reject("WATCH_INVALID", "워치 메시지를 만들지 못했습니다.")
                return@launch
            }
            val t0 = SystemClock.elapsedRealtime()
            for (delayMillis in retryDelaysMs(random = { Random.nextLong(0L, 501L) })) {
                if (delayMillis > 0) delay(delayMillis)
                try {
                    val nodes = Tasks.await(
                        Wearable.getNodeClient(app).connectedNodes, 10, TimeUnit.SECONDS,
                    )
                    // No connected node counts as a failed attempt and moves on to the next delay.
                    if (nodes.isEmpty()) continue
                    // Sends go to every connected node. A failure on any node throws and retries
                    // the whole attempt, so nodes reached earlier can receive the same bytes and
                    // messageId again.
                    for (node in nodes) {
                        Tasks.await(
                            Wearable.getMessageClient(app)
                                .sendMessage(node.id, path, bytes),
                            10, TimeUnit.SECONDS,
                        )
                    }
                    // Resolves with the generated messageId once every node has accepted the
                    // message.
                    promise.resolve(messageId)
                    return@launch
                } catch (_: Exception) {
                    // Transport loss is retried after the next delay.
                }
            }
            // Logs total elapsed time once all three attempts have failed.
            diag("TX $type gave up after=${SystemClock.elapsedRealtime() - t0}ms")
            promise.reject("WATCH_UNAVAILABLE", "워치에 메시지를 보내지 못했습니다.")
        }
    }

    @ReactMethod
    fun pendingBatches(promise: Promise) {
        scope.launch {
            try {
                val array = JSONArray()
                for (batch in batches.open()) {
                    // Each batch string is parsed back into an object, so the result is an array
                    // of objects rather than an array of quoted strings.
                    array.put(JSONObject(batchJsEvent(batch)))
                }
                promise.resolve(array.toString())
            } catch (_: Exception) {
                promise.reject("WATCH_STORAGE", "워치 기록을 읽지 못했습니다.")
            }
        }
    }

    @ReactMethod
    fun blockBatches(sessionId: String, promise: Promise) {
        scope.launch {
            try {
                val array = JSONArray()
                // Same conversion as pendingBatches, applied to whatever batches.block returns for
                // this session.
                for (batch in batches.block(sessionId)) {
                    array.put(JSONObject(batchJsEvent(batch)))
                }
                promise.resolve(array.toString())
            } catch (_: Exception) {
                promise.reject("WATCH_STORAGE", "워치 기록을 잠그지 못했습니다.")
            }
        }
    }

    @ReactMethod
    fun unblockBatches(sessionId: String, promise: Promise) {
        scope.launch {
            try {
                batches.unblock(sessionId)
                promise.resolve(null)
            } catch (_: Exception) {
                promise.reject("WATCH_STORAGE", "워치 기록 수신을 다시 열지 못했습니다.")
            }
        }
    }

    @ReactMethod
    fun isWatchConnected(promise: Promise) {
        scope.launch {
            try {
                val nodes = Tasks.await(
                    Wearable.getNodeClient(app).connectedNodes, 10, TimeUnit.SECONDS,
                )
                promise.resolve(nodes.isNotEmpty())
            } catch (_: Exception) {
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun getConnectedWatch(promise: Promise) {
        scope.launch {
            try {
                val nodes = Tasks.await(
                    Wearable.getNodeClient(app).connectedNodes, 10, TimeUnit.SECONDS,
                )
                // Prefers a nearby node, otherwise takes the first one, and resolves null when
                // none is connected.
                val node = nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull()
                if (node == null) {
                    promise.resolve(null)
                    return@launch
                }
                promise.resolve(Arguments.createMap().apply {
                    putString("id", node.id)
                    // A blank display name is replaced with a fixed fallback label.
                    putString("displayName", node.displayName.trim().ifEmpty { "워치" })
                    putBoolean("nearby", node.isNearby)
                })
            } catch (_: Exception) {
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun commitBatch(batchId: String, acceptedCount: Double, promise: Promise) {
        scope.launch {
            val committed = try {
                // The JS number is truncated by toInt, so 3.9 becomes 3. A null result or an
                // exception rejects the call before anything is sent.
                batches.commit(batchId, acceptedCount.toInt())
            } catch (_: Exception) {
                null
            }
            if (committed == null) {
                promise.reject("WATCH_BATCH", "저장 확인이 기록과 맞지 않습니다.")
                return@launch
            }
            val bytes = batchCommitted(inbox.nextMessageId(), committed)
            // Resolves with whether delivery succeeded; the stored commit is not undone when it
            // fails.
            promise.resolve(sendToWatch(BATCH_COMMITTED_PATH, bytes))
        }
    }

    @ReactMethod
    fun failBatch(batchId: String, code: String, promise: Promise) {
        scope.launch {
            val failed = try {
                batches.fail(batchId, code)
            } catch (_: Exception) {
                null
            }
            if (failed == null) {
                // A null or throwing fail resolves false instead of rejecting.
                promise.resolve(false)
                return@launch
            }
            promise.resolve(sendToWatch(ERROR_PATH, batchError(inbox.nextMessageId(), failed)))
        }
    }

    /**
     * Uses the same three-attempt loop as send but reports true or false instead of settling a
     * Promise.
     */
    private suspend fun sendToWatch(path: String, bytes: ByteArray): Boolean {
        for (delayMillis in retryDelaysMs(random = { Random.nextLong(0L, 501L) })) {
            if (delayMillis > 0) delay(delayMillis)
            try {
                val nodes = Tasks.await(
                    Wearable.getNodeClient(app).connectedNodes, 10, TimeUnit.SECONDS,
                )
                if (nodes.isEmpty()) continue
                for (node in nodes) {
                    Tasks.await(
                        Wearable.getMessageClient(app).sendMessage(node.id, path, bytes),
                        10, TimeUnit.SECONDS,
                    )
                }
                return true
            } catch (_: Exception) {
                // Transport loss is retried after the next delay.
            }
        }
        return false
    }

    @ReactMethod
    fun drainInbox(promise: Promise) {
        scope.launch {
            try {
                val array = JSONArray()
                // Returns every stored envelope; entries stay stored until ackInbox removes them
                // by messageId.
                for (envelope in inbox.all()) {
                    array.put(JSONObject(toJsEvent(envelope)))
                }
                promise.resolve(array.toString())
            } catch (_: Exception) {
                promise.reject("WATCH_STORAGE", "워치 메시지를 읽지 못했습니다.")
            }
        }
    }

    @ReactMethod
    fun ackInbox(messageIds: ReadableArray, promise: Promise) {
        scope.launch {
            try {
                // Null entries are skipped and duplicates collapse in toSet.
                val idList = (0 until messageIds.size()).mapNotNull { messageIds.getString(it) }
                inbox.ack(idList.toSet())
                promise.resolve(null)
            } catch (_: Exception) {
                promise.reject("WATCH_STORAGE", "워치 메시지를 정리하지 못했습니다.")
            }
        }
    }

    @ReactMethod
    fun setRunActive(active: Boolean, sessionId: String?, location: Boolean, promise: Promise) {
        // Runs without the coroutine scope. timers.set sits outside the try, so only the later
        // steps map to RUN_SERVICE.
        timers.set(active)
        try {
            // When active with no sessionId, the stored one is kept; deactivating always clears
            // it.
            val activeSessionId = if (active) sessionId ?: inbox.activeSessionId() else null
            inbox.setActiveSessionId(activeSessionId)
            val intent = Intent(app, RunForegroundService::class.java)
                .putExtra("location", location)
            // The location flag travels to the service as an intent extra.
            if (active) app.startForegroundService(intent) else app.stopService(intent)
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("RUN_SERVICE", "러닝 알림을 시작하지 못했습니다.")
        }
    }

    @ReactMethod
    fun getActiveSessionId(promise: Promise) {
        scope.launch {
            try {
                promise.resolve(inbox.activeSessionId())
            } catch (_: Exception) {
                // A read failure resolves null rather than rejecting.
                promise.resolve(null)
            }
        }
    }

    @ReactMethod
    fun getWatchReadiness(nodeId: String, promise: Promise) {
        // Resolves with whatever readiness.read returns for the given node.
        scope.launch { promise.resolve(readiness.read(nodeId)) }
    }

    /**
     * No-op listener hooks that the React Native event emitter calls; events go out through
     * emitter instead.
     */
    @ReactMethod fun addListener(eventName: String) = Unit

    @ReactMethod fun removeListeners(count: Double) = Unit

    companion object {
        /**
         * Volatile so the value written by initialize or invalidate is visible to threads that
         * call emitter.
         */
        @Volatile
        var emitter: ((String) -> Unit)? = null
    }
}
