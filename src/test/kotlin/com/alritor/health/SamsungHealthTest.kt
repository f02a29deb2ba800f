/*
 * Drives SamsungHealthModule end to end against the store that HealthDataService.getStore returns
 * for the app, with points inserted through insert. A test's state comes from installing the fake
 * Samsung Health package with shadow packages, setting an activity on Js for permission requests,
 * and granting through the module. The module's results come back as a value or as a rejection
 * code or message. The last test instead replaces the store with a Mockito mock to map each SDK
 * failure to a rejection code.
 */
package com.alritor.health

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.DataSource
import com.samsung.android.sdk.health.data.data.Field
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.AuthorizationException
import com.samsung.android.sdk.health.data.error.HealthDataException
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataType.ExerciseType
import com.samsung.android.sdk.health.data.request.DataType.SleepType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.response.DataResponse
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SamsungHealthTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val js = Js()
  /**
   * lazy builds the module on first use, after the fields above exist.
   */
  private val module by lazy { js.module<SamsungHealthModule>("SamsungHealth") }
  /**
   * The query window is exactly 24 hours, from 15:00 UTC to 15:00 UTC on the next day.
   */
  private val from = Instant.parse("2026-12-15T15:00:00Z")
  private val to = Instant.parse("2026-12-16T15:00:00Z")
  /**
   * The package name is used for the install checks, the launcher activity and every data point's
   * source.
   */
  private val shealth = "com.sec.android.app.shealth"

  /**
   * This registers the Samsung Health package in the shadow package manager, enabled or disabled
   * as asked.
   */
  private fun install(enabled: Boolean = true) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = shealth
      applicationInfo = ApplicationInfo().apply { packageName = shealth; this.enabled = enabled }
    })
  }

  /**
   * An activity must be set before access is requested. requestReadAccess then grants sleep, heart
   * rate and exercise.
   */
  private fun grantAll() {
    js.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    call { module.requestReadAccess(it) }
  }

  /**
   * Points last 600 s unless end is given. Fields are cast to Field<Any> so values of mixed types
   * can be added.
   */
  private fun insert(type: DataType, start: Instant, vararg values: Pair<Field<*>, Any>, uid: String? = null, end: Instant? = start.plusSeconds(600)) {
    val builder = HealthDataPoint.builder().setStartTime(start).setEndTime(end).setDataSource(DataSource(shealth))
    uid?.let(builder::setUid)
    @Suppress("UNCHECKED_CAST")
    values.forEach { (field, value) -> builder.addFieldData(field as Field<Any>, value) }
    HealthDataService.getStore(app).insertData(type, listOf(builder.build()))
  }

  /**
   * from and to are passed as ISO-8601 strings.
   */
  private fun read(metric: String) = call { module.readMetric(metric, from.toString(), to.toString(), it) }
  /**
   * The returned value is turned through plain into a list of maps.
   */
  private fun rows(metric: String) = (plain(read(metric).value) as List<*>).map { it as Map<*, *> }

  @Test
  fun availabilityFollowsInstalledAndEnabledApp() {
    // Without the app installed, the result is unavailable.
    assertEquals("unavailable", call { module.availability(it) }.value)
    install(enabled = false)
    // An installed but disabled app still counts as unavailable.
    assertEquals("unavailable", call { module.availability(it) }.value)
    install()
    assertEquals("available", call { module.availability(it) }.value)
  }

  @Test
  fun accessStatusesUnavailableRequiredThenGranted() {
    // The three statuses are listed in a fixed order: sleep, heart rate, exercise.
    val statuses = listOf(module::sleepAccessStatus, module::heartRateAccessStatus, module::exerciseAccessStatus)
    assertEquals(List(3) { "unavailable" }, statuses.map { status -> call { status(it) }.value })
    install()
    assertEquals(List(3) { "required" }, statuses.map { status -> call { status(it) }.value })
    js.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertEquals(true, call { module.requestSleepAccess(it) }.value)
    // Sleep access grants only sleep; the other two stay required.
    assertEquals(listOf("granted", "required", "required"), statuses.map { status -> call { status(it) }.value })
    call { module.requestReadAccess(it) }
    assertEquals(List(3) { "granted" }, statuses.map { status -> call { status(it) }.value })
  }

  @Test
  fun requestHealthAccessGrantsOnlySelectedMetrics() {
    install()
    // With no activity set, the request is rejected with SAMSUNG_QUERY.
    assertEquals("SAMSUNG_QUERY", call { module.requestHealthAccess(JavaOnlyArray.of("sleep"), it) }.code)
    js.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val granted = call { module.requestHealthAccess(JavaOnlyArray.of("heartRate", "steps", "exercise"), it) }.value as ReadableMap
    // steps is left out of the result map; only heartRate and exercise come back as true.
    assertEquals(mapOf("heartRate" to true, "exercise" to true), granted.toHashMap())
    // sleep was not asked for, so it stays required.
    assertEquals("required", call { module.sleepAccessStatus(it) }.value)
    // A list holding only steps and weight is rejected even though an activity is set.
    assertEquals("SAMSUNG_QUERY", call { module.requestHealthAccess(JavaOnlyArray.of("steps", "weight"), it) }.code)
  }

  @Test
  fun savedStatesReadBackAndClear() {
    val states = listOf(
      module::saveSleepState to module::loadSleepState,
      module::saveRestingHrState to module::loadRestingHrState,
      module::saveExerciseLoadState to module::loadExerciseLoadState,
    )
    // Each saver stores its own JSON text, and the saved text is read back unchanged.
    states.forEachIndexed { i, (save, load) -> assertEquals(true, call { save("{\"v\":$i}", it) }.value) }
    assertEquals(listOf("{\"v\":0}", "{\"v\":1}", "{\"v\":2}"), states.map { (_, load) -> call { load(it) }.value })
    // Saving null clears only the resting heart rate state; the other two remain.
    call { module.saveRestingHrState(null, it) }
    assertEquals(listOf("{\"v\":0}", null, "{\"v\":2}"), states.map { (_, load) -> call { load(it) }.value })
  }

  @Test
  fun readMetricMapsEachMetric() {
    install()
    // When the app is installed but access has not been granted, reading is rejected with
    // SAMSUNG_PERMISSION.
    assertEquals("SAMSUNG_PERMISSION", read("sleep").code)
    grantAll()
    // The night starts 8 hours before from, so the session reaches into the window and ends at to.
    val night = from.minusSeconds(8 * 3600)
    val stages = listOf(SleepType.StageType.AWAKE, SleepType.StageType.DEEP, SleepType.StageType.UNDEFINED)
      .mapIndexed { i, stage -> SleepType.Stage(night.plusSeconds(i * 600L), night.plusSeconds(i * 600L + 600), stage) }
    insert(DataTypes.SLEEP, night, SleepType.SESSIONS to listOf(SleepType.Session(night, to, stages)),
      SleepType.DURATION to Duration.ofHours(7), SleepType.SLEEP_SCORE to 81, uid = "s1")
    // This sleep point begins 37 h before from and ends 600 s later, outside the window, so only
    // s1 is returned.
    insert(DataTypes.SLEEP, from.minusSeconds(37 * 3600), SleepType.DURATION to Duration.ofHours(6))
    val sleep = rows("sleep").single()
    // A reported duration of 7 h becomes 25,200,000 ms, the score 81 becomes 81.0, and the source
    // is named 삼성 헬스.
    assertEquals(listOf("s1", 25_200_000.0, 81.0, "삼성 헬스"), listOf(sleep["id"], sleep["reportedSleepMs"], sleep["sleepScore"], (sleep["source"] as Map<*, *>)["name"]))
    // AWAKE and DEEP map to lower-case names. UNDEFINED maps to unknown.
    assertEquals(listOf("awake", "deep", "unknown"), (sleep["stages"] as List<*>).map { (it as Map<*, *>)["stage"] })

    insert(DataTypes.STEPS, from.plusSeconds(60), DataType.StepsType.COUNT to 1_000L)
    insert(DataTypes.STEPS, to.minusSeconds(60), DataType.StepsType.COUNT to 2_500L)
    insert(DataTypes.STEPS, to, DataType.StepsType.COUNT to 9_000L)
    // The two steps points inside the window sum to 1,000 + 2,500 = 3,500. The point starting
    // exactly at to is left out.
    assertEquals(listOf(mapOf("id" to "steps-first-0", "value" to 3_500.0)), rows("steps").map { it.filterKeys { k -> k == "id" || k == "value" } })

    // Each sample starts bpm seconds after from, so the value also sets its time.
    val sample = { bpm: Float -> DataType.HeartRateType.Sample(from.plusSeconds(bpm.toLong()), from.plusSeconds(bpm.toLong() + 1), bpm) }
    insert(DataTypes.HEART_RATE, from.plusSeconds(100), DataType.HeartRateType.SERIES_DATA to listOf(sample(70f), sample(75f)),
      DataType.HeartRateType.HEART_RATE to 99f, uid = "h1")
    insert(DataTypes.HEART_RATE, from.plusSeconds(50), DataType.HeartRateType.HEART_RATE to 60f, uid = "h2")
    // h1's series becomes two rows, h1-0 and h1-1, with 70 and 75, and its own HEART_RATE of 99 is
    // not used. h2 has no series, so its single HEART_RATE row keeps the plain uid.
    assertEquals(listOf("h1-0" to 70.0, "h1-1" to 75.0, "h2" to 60.0), rows("heartRate").map { it["id"] to it["value"] })

    val run = ExerciseType.Session(from, from.plusSeconds(1800), ExerciseType.PredefinedExerciseType.RUNNING, 5_000f, null)
    val walk = ExerciseType.Session(from, from.plusSeconds(900), ExerciseType.PredefinedExerciseType.WALKING, null, null)
    insert(DataTypes.EXERCISE, from.plusSeconds(300), ExerciseType.SESSIONS to listOf(run, walk), ExerciseType.CUSTOM_TITLE to "아침 러닝", uid = "e1")
    insert(DataTypes.EXERCISE, from.plusSeconds(200), ExerciseType.EXERCISE_TYPE to ExerciseType.PredefinedExerciseType.HIKING)
    insert(DataTypes.EXERCISE, from.plusSeconds(100))
    // Only the run session has a distance, so the single row is e1-0 with 5,000.
    assertEquals(listOf("e1-0" to 5_000.0), rows("distance").map { it["id"] to it["value"] })
    // details takes the custom title first, then the exercise type's name, and otherwise the fixed
    // text 운동 기록.
    assertEquals(listOf("아침 러닝", "HIKING", "운동 기록"), rows("exercise").map { it["details"] })
    // weight is not a supported metric, so reading it is rejected with SAMSUNG_QUERY.
    assertEquals("SAMSUNG_QUERY", read("weight").code)
  }

  @Test
  fun exerciseHeartRatePairsAcrossPages() {
    install()
    grantAll()
    // This inserts 1,001 exercise points a minute apart. Each has one session with two logs, and
    // the second log has no heart rate.
    repeat(1_001) { i ->
      val start = from.plusSeconds(i * 60L)
      val log = listOf(ExerciseType.Log(start, 140f + i % 10), ExerciseType.Log(start.plusSeconds(5), null))
      insert(DataTypes.EXERCISE, start, ExerciseType.SESSIONS to listOf(ExerciseType.Session(start, start.plusSeconds(60), null, null, log)), uid = "x$i")
    }
    // This extra point has no uid and a session with an empty log list.
    insert(DataTypes.EXERCISE, from, ExerciseType.SESSIONS to listOf(ExerciseType.Session(from, to, null, null, emptyList())))
    val sessions = plain(call { module.readExerciseHeartRate(from.toString(), to.toString(), it) }.value) as List<*>
    // All 1,001 logged sessions must come back with distinct ids.
    assertEquals(1_001, sessions.map { (it as Map<*, *>)["id"] }.toSet().size)
    // The last entry is the earliest point, x0.
    val first = sessions.last() as Map<*, *>
    // A null exercise type becomes UNKNOWN. Only the log with a heart rate survives, as [epoch ms,
    // 140.0], since 140 + 0 % 10 = 140.
    assertEquals(listOf("x0-0", "UNKNOWN", listOf(listOf(from.toEpochMilli().toDouble(), 140.0))), listOf(first["id"], first["exerciseType"], first["logs"]))
  }

  @Test
  fun openSettingsStartsSamsungHealth() {
    // Without the app, the call is rejected with SAMSUNG_UNAVAILABLE.
    assertEquals("SAMSUNG_UNAVAILABLE", call { module.openSettings(it) }.code)
    install()
    val main = ComponentName(shealth, "$shealth.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(main)
    // The main activity gets a MAIN/LAUNCHER filter, so it becomes the app's launch activity.
    shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    assertNull(call { module.openSettings(it) }.code)
    // The activity that was started is Samsung Health's launcher activity.
    assertEquals(main, shadowOf(app).nextStartedActivity.component)
  }

  @Test
  fun errorCodesMapToRejections() {
    install()
    // A mock store replaces the real one so that readData can be made to fail.
    val store = mock(HealthDataStore::class.java)
    var failure: Exception = HealthDataException(1002, "policy")
    // Only the first permission asked for is reported as granted, a set of one.
    doAnswer { setOf(it.getArgument<Set<*>>(0).first()) }.`when`(store).getGrantedPermissions(any())
    // readData throws whatever failure currently holds, and the loop below reassigns it for each
    // case.
    doAnswer { throw failure }.`when`(store).readData(any())
    mockStatic(HealthDataService::class.java).use { service ->
      service.`when`<HealthDataStore> { HealthDataService.getStore(any()) }.thenReturn(store)
      val cases = listOf(
        HealthDataException(1002, "policy") to "SAMSUNG_POLICY",
        AuthorizationException(4000, "denied") to "SAMSUNG_POLICY",
        HealthDataException(3002, "old") to "SAMSUNG_UNAVAILABLE",
        HealthDataException(4000, "other") to "SAMSUNG_QUERY",
        IllegalStateException() to "SAMSUNG_QUERY",
      )
      // Error codes 1002 and any AuthorizationException map to SAMSUNG_POLICY, 3002 maps to
      // SAMSUNG_UNAVAILABLE, and any other code or a non-SDK exception maps to SAMSUNG_QUERY.
      assertEquals(cases.map { it.second }, cases.map { (error, _) -> failure = error; read("exercise").code })
      failure = CancellationException()
      // A cancellation is rejected with a Korean message saying the health data query was
      // cancelled.
      assertEquals("건강 데이터 조회가 취소되었습니다.", read("exercise").message)
      doAnswer { DataResponse(emptyList<HealthDataPoint>(), "same") }.`when`(store).readData(any())
      // A response with no points and "same" as its second argument is still rejected with
      // SAMSUNG_QUERY.
      assertEquals("SAMSUNG_QUERY", read("exercise").code)
    }
  }
}
