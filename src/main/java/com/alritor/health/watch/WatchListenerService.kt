/*
 * Receives messages from paired wearable nodes and routes each by its path to batch, live metrics,
 * session inbox or daily summary handling, ignoring any other path. Summaries are stored through
 * DailyHrPrefs and then acknowledged to the sending node. Session messages and batches are passed
 * to the JS emitter when one is set, and replies depend on message type or batch status. Every
 * reply send blocks for up to 10 seconds, and every handler catches its exceptions.
 */
package com.alritor.health.watch

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.util.concurrent.TimeUnit

class WatchListenerService : WearableListenerService() {
    private val prefs by lazy { DailyHrPrefs(this) }
    private val sessionInbox by lazy { WatchSessionInbox(this) }
    private val batches by lazy { WatchBatchStore(this) }

    override fun onMessageReceived(event: MessageEvent) {
        if (event.path == BATCH_PATH) return onBatch(event)
        // Live metrics are only forwarded to JS and are never stored or acknowledged, so they are
        // dropped when parsing fails or no emitter is registered.
        if (event.path == LIVE_METRICS_PATH) {
            val js = liveJsEvent(event.data)
            if (js != null) {
                val emitter = WatchSessionModule.emitter
                if (emitter != null) {
                    emitter(js)
                    return
                }
            }
            return
        }
        if (isSessionInboxPath(event.path)) return onSessionMessage(event)
        if (event.path != SUMMARY_PATH) return
        try {
            val summary = parseSummary(event.data) ?: return
            // A null result from the upsert ends handling, so the watch gets a receipt only for
            // summaries that were stored.
            prefs.upsertIfConsented(summary.record) ?: return

            // The receipt echoes the watch's messageId, date, revision and collectionId so the
            // sender can match it to what it sent, and it carries a fresh id from prefs.
            val receipt = receivedReply(
                prefs.nextMessageId(),
                summary.messageId,
                summary.record.metricDate,
                summary.record.revision,
                summary.record.collectionId,
            )
            // A timeout or send failure throws here and is swallowed by the catch below.
            Tasks.await(
                Wearable.getMessageClient(this).sendMessage(
                    event.sourceNodeId,
                    RECEIVED_PATH,
                    receipt,
                ),
                10,
                TimeUnit.SECONDS,
            )
        } catch (_: Exception) {
            // Malformed or undeliverable summaries are dropped silently.
        }
    }

    private fun onSessionMessage(event: MessageEvent) {
        try {
            val envelope = sessionInbox.add(event.data) ?: return
            // The emitter runs before the receipt, so a missing emitter skips only the JS event
            // and the receipt is still sent.
            WatchSessionModule.emitter?.invoke(toJsEvent(envelope))
            if (!needsLocalReceipt(envelope.type)) return
            val receipt = localReceipt(envelope, sessionInbox.nextMessageId(), null)
            Tasks.await(Wearable.getMessageClient(this).sendMessage(
                event.sourceNodeId,
                COMMAND_RECEIVED_PATH,
                receipt,
            ), 10, TimeUnit.SECONDS)
        } catch (error: Exception) {
            diag("RX session failed ${error.javaClass.simpleName}")
        }
    }

    private fun onBatch(event: MessageEvent) {
        try {
            val decoded = decodeBatchMessage(event.data) ?: return
            // Stored and Known both go on to reply, so a redelivered batch gets the acks for its
            // stored status again, while Conflict, Full and Blocked get no reply.
            val batch = when (val arrival = batches.arrive(decoded)) {
                is BatchArrival.Stored -> arrival.batch
                is BatchArrival.Known -> arrival.batch
                BatchArrival.Conflict,
                BatchArrival.Full,
                BatchArrival.Blocked -> return
            }
            val client = Wearable.getMessageClient(this)
            when (batch.status) {
                BatchStatus.RECEIVED -> {
                    WatchSessionModule.emitter?.invoke(batchJsEvent(batch))
                    Tasks.await(client.sendMessage(
                        event.sourceNodeId,
                        BATCH_RECEIVED_PATH,
                        batchReceived(sessionInbox.nextMessageId(), batch),
                    ), 10, TimeUnit.SECONDS)
                }
                // A committed batch sends both acks with no JS event, and the committed ack is
                // sent only after the received ack succeeds.
                BatchStatus.COMMITTED -> {
                    Tasks.await(client.sendMessage(
                        event.sourceNodeId,
                        BATCH_RECEIVED_PATH,
                        batchReceived(sessionInbox.nextMessageId(), batch),
                    ), 10, TimeUnit.SECONDS)
                    Tasks.await(client.sendMessage(
                        event.sourceNodeId,
                        BATCH_COMMITTED_PATH,
                        batchCommitted(sessionInbox.nextMessageId(), batch),
                    ), 10, TimeUnit.SECONDS)
                }
                BatchStatus.FAILED -> Tasks.await(client.sendMessage(
                    event.sourceNodeId,
                    ERROR_PATH,
                    batchError(sessionInbox.nextMessageId(), batch),
                ), 10, TimeUnit.SECONDS)
            }
        } catch (error: Exception) {
            // Only the exception class name is logged, not its message.
            diag("RX batch failed ${error.javaClass.simpleName}")
        }
    }
}
