/*
 * Tests the pure rules and the stores beneath the watch modules. These are the DailyHrPrefs
 * collection and consent lifecycle, merging and retention of daily HR records, and summary
 * validation in parseSummary. Also covered are batch and session decoding with rawMember,
 * WatchBatchStore transitions in a temporary directory, the inbox cap and readiness matching. Most
 * tests call top-level functions directly with small hand-built values and check each rejection
 * case on its own.
 */
package com.alritor.health.watch

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatchRulesTest {
  private val today = LocalDate.now()

  /**
   * The bpm, method, sample count and computedAt are fixed. uploaded and rejected are Ints that
   * merge keeps across a newer revision.
   */
  private fun record(date: LocalDate = today, revision: Int = 1, uploaded: Int? = null, rejected: Int? = null, collection: String? = "c") =
    DailyHrRecord(date.toString(), revision, 50.0, "p10", 10, "t", uploaded, rejected, collection)

  @Test
  fun prefsCollectionConsentAndUpsertRules() {
    val prefs = DailyHrPrefs(RuntimeEnvironment.getApplication())
    prefs.prepareAccount("42")
    val first = prefs.collectionId()
    prefs.saveConsent("AGREE")
    // Once consent is agreed, only a record from the current collection is upserted. Others return
    // null.
    assertNull(prefs.upsertIfConsented(record(collection = "other")))
    assertNotNull(prefs.upsertIfConsented(record(collection = first)))
    // Preparing the same account again keeps both the collection and its record.
    prefs.prepareAccount("42")
    assertEquals(listOf(first, 1), listOf(prefs.collectionId(), prefs.allForAccount("42").size))
    // Disagreeing starts a new collection and clears all stored records.
    prefs.saveConsent("DISAGREE")
    val second = prefs.collectionId()
    assertNotEquals(first, second)
    assertTrue(prefs.all().isEmpty())
    // Disagreeing again keeps the collection id.
    prefs.saveConsent("DISAGREE")
    assertEquals(second, prefs.collectionId())
    assertNull(prefs.upsertIfConsented(record(collection = second)))
    // Switching account starts a new collection, but the consent value carries over.
    prefs.prepareAccount("43")
    assertNotEquals(second, prefs.collectionId())
    assertEquals("DISAGREE", prefs.consent())
    // The timestamp never goes backwards. After a 2099 stamp, a 2020 clock yields the previous
    // stamp plus 1 ms, which is 2099-01-01T00:00:00.001Z.
    val later = prefs.nextConsentUpdatedAt(Instant.parse("2099-01-01T00:00:00Z"))
    assertEquals("2099-01-01T00:00:00.001Z", prefs.nextConsentUpdatedAt(Instant.parse("2020-01-01T00:00:00Z")))
    assertEquals("2099-01-01T00:00:00Z", later)
  }

  @Test
  fun mergeKeepsReceiptsAndRetentionDropsSettledAndOld() {
    val fresh = record()
    // With no existing record, merge returns the incoming one itself.
    assertSame(fresh, merge(null, fresh))
    val uploaded = record(revision = 2, uploaded = 2)
    // At the same revision the existing instance is kept. A newer revision replaces the fields but
    // keeps uploaded = 2.
    assertSame(uploaded, merge(uploaded, record(revision = 2)))
    assertEquals(record(revision = 3, uploaded = 2), merge(uploaded, record(revision = 3)))
    // consentedMerge yields nothing without agreement.
    assertNull(consentedMerge("DISAGREE", null, fresh))
    // A record 7 days old is kept and one 8 days old is dropped. Records settled as uploaded or
    // rejected survive 1 day and are dropped at 2. A date that does not parse is kept.
    val kept = listOf(record(today.minusDays(7)), record(today.minusDays(1), uploaded = 1), record().copy(metricDate = "someday"))
    val dropped = listOf(record(today.minusDays(8)), record(today.minusDays(2), uploaded = 1), record(today.minusDays(2), rejected = 1))
    assertTrue(kept.all { retainRecord(it, today) })
    assertTrue(dropped.none { retainRecord(it, today) })
  }

  @Test
  fun parseSummaryRejectsContractViolations() {
    val good = summaryJson("c", "2026-12-15")
    assertEquals(record(LocalDate.parse("2026-12-15")).copy(estimatedRestingHrBpm = 52.5, computedAt = "2026-12-16T06:00:00Z", validSampleCount = 40),
      parseSummary(good.toByteArray())!!.record)
    // A JSON null collectionId leaves the record without a collection, or yields no record at all.
    // let covers both.
    assertNull(parseSummary(summaryJson(null, "2026-12-15")).let { it?.record?.collectionId })
    // The rejected inputs are protocol version 2, a numeric messageId, revision 0, month 13, a
    // non-string method, and the good body padded with 32 KiB of spaces. Each input is also the
    // failure message.
    listOf(
      good.replace("\"protocolVersion\":1", "\"protocolVersion\":2"),
      good.replace("\"w:hr\"", "7"),
      good.replace("\"revision\":1", "\"revision\":0"),
      good.replace("2026-12-15", "2026-13-15"),
      good.replace("\"method\":\"p10\"", "\"method\":3"),
      good + " ".repeat(32 * 1024),
    ).forEach { assertNull(it, parseSummary(it.toByteArray())) }
  }

  private fun parseSummary(json: String) = parseSummary(json.toByteArray())

  @Test
  fun batchAndSessionDecoding() {
    // Adds spaces around the payload member and an extra member after it. body must equal the raw
    // payload text that rawMember extracts.
    val spaced = batchJson(BATCH_A).replace("\"payload\":{", "\"payload\" : {").replace("}]}}", "}] } , \"x\":1}")
    assertEquals(rawMember(spaced, "payload"), decodeBatchMessage(spaced.toByteArray())!!.body)
    // rawMember matches a key written with a JSON escape and ignores braces inside strings.
    assertEquals("""[1,{"b":"}"}]""", rawMember("""{"a":"{\"","\u0070ayload":[1,{"b":"}"}]}""", "payload"))
    // The rejected batches are a payload session that differs from the envelope, a non-UUID id,
    // zero items, a string deviceId and a mangled messageId.
    listOf(
      batchJson(BATCH_A).replace("\"sessionId\":7,\"items\"", "\"sessionId\":8,\"items\""),
      batchJson("not-a-uuid"),
      batchJson(BATCH_A, items = 0),
      batchJson(BATCH_A).replace("\"deviceId\":3", "\"deviceId\":\"3\""),
      batchJson(BATCH_A).replace("\"messageId\":\"w:$BATCH_A\"", "\"messageId\":\"w"),
    ).forEach { assertNull(it, decodeBatchMessage(it.toByteArray())) }
    // A sessionId written as 7.0 is returned as "7".
    assertEquals("7", decodeSessionMessage(sessionJson("ERROR", "w:1", session = "7.0").toByteArray())!!.sessionId)
    // The rejected messages are type PING, session 0, an empty messageId, and a payload over 32
    // KiB.
    listOf(sessionJson("PING", "w:1"), sessionJson("ERROR", "w:1", session = "0"), sessionJson("ERROR", "", "{}"),
      sessionJson("ERROR", "w:1", payload = "{\"p\":\"${"x".repeat(32768)}\"}")).forEach { assertNull(it, decodeSessionMessage(it.toByteArray())) }
    // A string sessionId passes through to the live event unchanged. The wrong type, or a missing
    // sessionId, gives null.
    assertEquals("s1", JSONObject(liveJsEvent("""{"type":"LIVE_METRICS","sessionId":"s1","payload":{}}""".toByteArray())!!)["sessionId"])
    assertNull(liveJsEvent("""{"type":"LIVE","sessionId":7,"payload":{}}""".toByteArray()))
    assertNull(liveJsEvent("""{"type":"LIVE_METRICS","payload":{}}""".toByteArray()))
  }

  @Test
  fun batchStoreArrivalCommitFailBlockAndPrune() {
    val dir = Files.createTempDirectory("batches").toFile()
    val store = WatchBatchStore(dir)
    // Builds a batch with messageId "m", device "3" and body "body" followed by the item count.
    fun incoming(id: String, items: Int = 2, session: String = "7") = IncomingBatch("m", session, id, "3", "body$items", items)
    // The first arrival is Stored. The same id in uppercase is Known, so ids match regardless of
    // case. The same id with a different item count is a Conflict.
    assertTrue(store.arrive(incoming(BATCH_A)) is BatchArrival.Stored)
    assertTrue(store.arrive(incoming(BATCH_A.uppercase())) is BatchArrival.Known)
    assertTrue(store.arrive(incoming(BATCH_A, items = 3)) is BatchArrival.Conflict)
    // A commit with the wrong count returns null. A matching commit marks the batch COMMITTED,
    // drops its body and records acceptedCount 2.
    assertNull(store.commit(BATCH_A, 3))
    val committed = store.commit(BATCH_A, 2)!!
    assertEquals(listOf(BatchStatus.COMMITTED, null, 2), listOf(committed.status, committed.body, committed.acceptedCount))
    // After a commit, later commits and fails return the stored record unchanged, even with count
    // 9.
    assertEquals(committed, store.commit(BATCH_A, 9))
    assertEquals(committed, store.fail(BATCH_A, "X"))
    store.arrive(incoming(BATCH_B))
    // fail records the error code, yet a later matching commit still turns the batch COMMITTED.
    assertEquals("X", store.fail(BATCH_B, "X")!!.errorCode)
    assertEquals(BatchStatus.COMMITTED, store.commit(BATCH_B, 2)!!.status)
    store.block("9")
    assertEquals(BatchArrival.Blocked, store.arrive(incoming("b1", session = "9")))
    // A path-like id finds nothing through get and throws IllegalArgumentException on arrival.
    assertNull(store.get("../batches"))
    assertThrows(IllegalArgumentException::class.java) { store.arrive(incoming("../escape")) }
    // After 256 more committed batches, exactly 256 .json files remain and BATCH_A is gone.
    repeat(256) { store.arrive(incoming("p$it")); store.commit("p$it", 2) }
    assertEquals(256, dir.listFiles { f: File -> f.name.endsWith(".json") }!!.size)
    assertNull(store.get(BATCH_A))
  }

  @Test
  fun inboxMergeAndReadinessMatching() {
    // Folding 65 envelopes, w:0 through w:64, leaves w:1 first and w:64 last, so w:0 is dropped.
    val envelopes = List(65) { decodeSessionMessage(sessionJson("ERROR", "w:$it").toByteArray())!! }
    val full = envelopes.fold(emptyList<SessionEnvelope>(), ::mergeInbox)
    assertEquals(listOf("w:1", "w:64"), listOf(full.first().messageId, full.last().messageId))
    // A messageId already present returns the same list instance.
    assertSame(full, mergeInbox(full, envelopes[30]))
    // The arguments are two node ids, two request ids, the protocol version and the two sensor
    // values. A node mismatch, a request mismatch, version 2 or a non-Boolean sensor value each
    // yield null.
    assertEquals(SensorReadiness(true, false), matchingReadiness("n", "n", "r", "r", 1, true, false))
    listOf(
      matchingReadiness("m", "n", "r", "r", 1, true, false),
      matchingReadiness("n", "n", "q", "r", 1, true, false),
      matchingReadiness("n", "n", "r", "r", 2, true, false),
      matchingReadiness("n", "n", "r", "r", 1, "true", false),
    ).forEach(::assertNull)
  }
}
