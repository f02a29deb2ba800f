package com.alritor.health.watch

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Buffers watch batches and their local commit state, one JSON file per
 * batch: `watch_batches/{batchId}.json` (batchId lowercased).
 *
 * [arrive] stores a batch as [BatchStatus.RECEIVED]; [commit] later marks
 * it committed at the accepted count.
 *
 * Locking is process-wide rather than per store instance, so separate
 * instances over the same directory cannot clobber each other's files.
 */
class WatchBatchStore(private val dir: File) {
  constructor(context: Context) : this(
    File(context.applicationContext.filesDir, "watch_batches"),
  )

  init {
    dir.mkdirs()
  }

  /**
   * Persists [incoming] as a RECEIVED batch, idempotent on [IncomingBatch.batchId]:
   * a retry with the same batchId and identical content returns
   * [BatchArrival.Known]; a different session, device, body or item count
   * reusing it is [BatchArrival.Conflict]. Still-open batches are capped
   * per device (not per session).
   */
  fun arrive(incoming: IncomingBatch): BatchArrival = synchronized(LOCK) {
    // Ids that differ only in case share one file, so they count as the same batch. A committed
    // batch has its body dropped, so a retry of it matches on any body.
    read(incoming.batchId)?.let { existing ->
      return@synchronized if (
        existing.sessionId == incoming.sessionId &&
        existing.deviceId == incoming.deviceId &&
        (existing.body == null || existing.body == incoming.body) &&
        existing.itemCount == incoming.itemCount
      ) BatchArrival.Known(existing) else BatchArrival.Conflict
    }
    // This comes after the duplicate check, so a retry of a batch that is already stored is still
    // answered Known once its session is blocked.
    if (incoming.sessionId in readBlocked()) return@synchronized BatchArrival.Blocked
    // Counts RECEIVED files across all sessions of this device. FAILED and COMMITTED batches do
    // not use up the cap.
    val open = all().count { batch ->
      batch.deviceId == incoming.deviceId && batch.status == BatchStatus.RECEIVED
    }
    if (open >= MAX_OPEN_PER_DEVICE) return@synchronized BatchArrival.Full
    val batch = RelayBatch(
      batchId = incoming.batchId,
      sessionId = incoming.sessionId,
      deviceId = incoming.deviceId,
      messageId = incoming.messageId,
      body = incoming.body,
      itemCount = incoming.itemCount,
      status = BatchStatus.RECEIVED,
      acceptedCount = null,
      errorCode = null,
    )
    write(batch)
    BatchArrival.Stored(batch)
  }

  fun get(batchId: String): RelayBatch? = synchronized(LOCK) { read(batchId) }

  /**
   * Prevents [sessionId] from buffering any new batch. Returns whatever
   * batches of that session were already buffered and still open, read
   * under the same lock.
   */
  fun block(sessionId: String): List<RelayBatch> = synchronized(LOCK) {
    // The block is written before listing under the same lock, so no arrive can land between the
    // two and be missing from the result.
    writeBlocked(readBlocked() + sessionId)
    all().filter { it.sessionId == sessionId && it.status == BatchStatus.RECEIVED }
  }

  fun unblock(sessionId: String) {
    synchronized(LOCK) {
      val blocked = readBlocked()
      if (sessionId in blocked) writeBlocked(blocked - sessionId)
    }
  }

  fun isBlocked(sessionId: String): Boolean = synchronized(LOCK) {
    sessionId in readBlocked()
  }

  /** All batches still awaiting import, oldest first. */
  fun open(): List<RelayBatch> = synchronized(LOCK) {
    all().filter { it.status == BatchStatus.RECEIVED }
  }

  /**
   * Marks the batch committed at [acceptedCount] and drops its body.
   * Returns the already committed record unchanged when it was committed
   * before, and null when [acceptedCount] does not match the sent packet
   * count. A failed batch can still commit.
   */
  fun commit(batchId: String, acceptedCount: Int): RelayBatch? = synchronized(LOCK) {
    val batch = read(batchId) ?: return@synchronized null
    // This is checked before the count, so repeating a commit with any count returns the committed
    // record rather than null.
    if (batch.status == BatchStatus.COMMITTED) return@synchronized batch
    if (acceptedCount != batch.itemCount) return@synchronized null
    val committed = batch.copy(
      body = null,
      status = BatchStatus.COMMITTED,
      acceptedCount = acceptedCount,
    )
    write(committed)
    // Bound storage.
    prune()
    committed
  }

  /** Marks an open batch as failed; any other batch is returned unchanged. */
  fun fail(batchId: String, code: String): RelayBatch? = synchronized(LOCK) {
    val batch = read(batchId) ?: return@synchronized null
    if (batch.status != BatchStatus.RECEIVED) return@synchronized batch
    val failed = batch.copy(status = BatchStatus.FAILED, errorCode = code)
    write(failed)
    failed
  }

  private fun all(): List<RelayBatch> {
    val files = dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()
    // Files that fail to decode are skipped. Every write gives a fresh modification time, so
    // failing or committing a batch moves it to the end.
    return files.sortedBy { it.lastModified() }.mapNotNull(::decode)
  }

  /** Keeps only the newest [MAX_KEPT_COMMITTED] committed batches; open batches are never pruned. */
  private fun prune() {
    val files = dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()
    // Sorting oldest first and then dropping the last 256 keeps the newest ones. With 300
    // committed files, the 44 oldest are deleted.
    files
      .filter { decode(it)?.status == BatchStatus.COMMITTED }
      .sortedBy { it.lastModified() }
      .dropLast(MAX_KEPT_COMMITTED)
      .forEach { it.delete() }
  }

  private fun read(batchId: String): RelayBatch? {
    val file = file(batchId)
    // An id that resolves anywhere other than directly inside dir reads as absent instead of
    // throwing.
    return if (isInDir(file)) decode(file) else null
  }

  private fun write(batch: RelayBatch) {
    val json = JSONObject()
      .put("batchId", batch.batchId)
      .put("sessionId", batch.sessionId)
      .put("deviceId", batch.deviceId)
      .put("messageId", batch.messageId)
      .put("body", batch.body ?: JSONObject.NULL)
      .put("itemCount", batch.itemCount)
      .put("status", batch.status.name)
      .put("acceptedCount", batch.acceptedCount ?: JSONObject.NULL)
      .put("errorCode", batch.errorCode ?: JSONObject.NULL)
    val target = file(batch.batchId)
    val temp = File(dir, "${batch.batchId.lowercase()}.tmp")
    // This is the same rule as in read(), but here it throws IllegalArgumentException.
    require(isInDir(target) && isInDir(temp)) { "invalid batch id" }
    temp.writeText(json.toString(), Charsets.UTF_8)
    // A crash mid-write leaves only a .tmp file, which all() and prune() ignore. If the rename
    // fails, the target is deleted and the rename retried once.
    if (!temp.renameTo(target)) {
      target.delete()
      check(temp.renameTo(target)) { "batch store write failed" }
    }
  }

  private fun decode(file: File): RelayBatch? {
    if (!file.exists()) return null
    return try {
      val json = JSONObject(file.readText(Charsets.UTF_8))
      RelayBatch(
        batchId = json.getString("batchId"),
        sessionId = json.getString("sessionId"),
        deviceId = json.getString("deviceId"),
        messageId = json.getString("messageId"),
        body = if (json.isNull("body")) null else json.getString("body"),
        itemCount = json.getInt("itemCount"),
        status = BatchStatus.valueOf(json.getString("status")),
        acceptedCount = if (json.isNull("acceptedCount")) null else json.getInt("acceptedCount"),
        errorCode = if (json.isNull("errorCode")) null else json.getString("errorCode"),
      )
    } catch (e: Exception) {
      null
    }
  }

  private fun readBlocked(): Set<String> {
    val file = File(dir, BLOCKED_FILE)
    return try {
      // A missing or unreadable file means that no session is blocked.
      if (!file.exists()) emptySet()
      else file.readText(Charsets.UTF_8).split(',').filter(String::isNotBlank).toSet()
    } catch (e: Exception) {
      emptySet()
    }
  }

  private fun writeBlocked(sessions: Set<String>) {
    val target = File(dir, BLOCKED_FILE)
    val temp = File(dir, "$BLOCKED_FILE.tmp")
    temp.writeText(sessions.joinToString(","), Charsets.UTF_8)
    if (!temp.renameTo(target)) {
      target.delete()
      check(temp.renameTo(target)) { "batch store write failed" }
    }
  }

  private fun file(batchId: String): File = File(dir, "${batchId.lowercase()}.json")

  /** True when [file] resolves to an entry directly inside [dir]. */
  private fun isInDir(file: File): Boolean = runCatching {
    // Canonical paths on both sides, so symlinks and relative paths compare equal. Any error
    // counts as outside.
    file.canonicalFile.parentFile == File(dir, ".").canonicalFile
  }.getOrDefault(false)

  companion object {
    private val LOCK = Any()
    private const val MAX_KEPT_COMMITTED = 256
    /** Cap on batches still awaiting import for one device, checked in [arrive]. */
    private const val MAX_OPEN_PER_DEVICE = 64
    private const val BLOCKED_FILE = "blocked_sessions"
  }
}
