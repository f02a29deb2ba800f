/*
 * Exposes Samsung Health data to React Native JavaScript: it checks the Samsung Health package,
 * requests and reports read grants, keeps JSON state strings in one SharedPreferences file, and
 * reads records into JS arrays. Every call that touches the health store goes through run, which
 * launches on the module scope and settles the promise, turning failures into reject codes. The
 * read methods page through results with tokens, remembering each token to stop repeats. They
 * convert each data point into maps through record and append. The status methods check the
 * package first, so an absent app never creates the store.
 */
package com.alritor.health

import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.AuthorizationException
import com.samsung.android.sdk.health.data.error.HealthDataException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.InstantTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.Ordering
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException

/** Samsung Health Data SDK bridge: availability probe, permissions, stored state and record reads. */
class SamsungHealthModule(private val app: ReactApplicationContext) : ReactContextBaseJavaModule(app) {
  /**
   * Main.immediate runs the work at once when called on the main thread. The SupervisorJob keeps
   * one failed call from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * The store is created on first use, so availability, the state load/save calls and the
   * "unavailable" status paths never create it.
   */
  private val store by lazy { HealthDataService.getStore(app) }
  private val types = listOf(DataTypes.SLEEP, DataTypes.HEART_RATE, DataTypes.STEPS, DataTypes.EXERCISE)
  /**
   * Rebuilt on each read and covers all four types, steps included; only requestReadAccess uses
   * it.
   */
  private val permissions get() = types.map { Permission.of(it, AccessType.READ) }.toSet()
  override fun getName() = "SamsungHealth"
  /**
   * Cancelling the scope interrupts in-flight work, and run then rejects those promises with
   * SAMSUNG_QUERY.
   */
  override fun invalidate() { scope.cancel(); super.invalidate() }
  /** Runs the work on the module scope and settles the promise, mapping Samsung error codes to reject codes. */
  private fun run(promise: Promise, work: suspend () -> Any?) {
    scope.launch {
      // Whatever the block returns is resolved as is, so a null result resolves the promise with
      // null.
      try { promise.resolve(work()) } catch (e: CancellationException) {
        promise.reject("SAMSUNG_QUERY", "건강 데이터 조회가 취소되었습니다.")
      } catch (e: Exception) {
        // Non-Samsung exceptions have no code and fall through the code checks. For example, the
        // IllegalStateException thrown when no activity is present becomes SAMSUNG_QUERY.
        val c = (e as? HealthDataException)?.errorCode
        promise.reject(
          when {
            c == 2000 -> "SAMSUNG_PERMISSION"
            c == 1002 || c == 2003 || c == 2005 || c == 3003 -> "SAMSUNG_POLICY"
            c == 3000 || c == 3002 || c == 3001 || c == 2001 -> "SAMSUNG_UNAVAILABLE"
            e is AuthorizationException -> "SAMSUNG_POLICY"
            else -> "SAMSUNG_QUERY"
          },
          "삼성 헬스 접근 상태를 확인해 주세요."
        )
      }
    }
  }

  /** Pure package probe; does not touch the health store. */
  @ReactMethod fun availability(promise: Promise) {
    // A package that is installed but disabled counts as unavailable, as does the exception thrown
    // when the package is missing.
    val installed = try { app.packageManager.getApplicationInfo("com.sec.android.app.shealth", 0).enabled } catch (_: Exception) { false }
    promise.resolve(if (installed) "available" else "unavailable")
  }
  private val sleepPermission: Permission get() = Permission.of(DataTypes.SLEEP, AccessType.READ)
  private val sleepPrefs by lazy { app.getSharedPreferences("samsung_sleep", Context.MODE_PRIVATE) }
  /**
   * This is the same package check as availability, so the status methods can answer "unavailable"
   * without calling the store.
   */
  private fun installed() = try { app.packageManager.getApplicationInfo("com.sec.android.app.shealth", 0).enabled } catch (_: Exception) { false }
  /** Reports whether the Samsung sleep read grant is held. */
  @ReactMethod fun sleepAccessStatus(promise: Promise) {
    if (!installed()) { promise.resolve("unavailable"); return }
    // Only the single sleep permission is queried, and membership in the returned set decides the
    // answer.
    run(promise) { if (sleepPermission in store.getGrantedPermissions(setOf(sleepPermission))) "granted" else "required" }
  }
  /** Requests the Samsung sleep read grant and resolves whether it was granted. */
  @ReactMethod fun requestSleepAccess(promise: Promise) {
    // Resolves a Boolean. Without a foreground activity the IllegalStateException turns into a
    // SAMSUNG_QUERY rejection.
    run(promise) { val activity = app.currentActivity ?: throw IllegalStateException(); store.requestPermissions(setOf(sleepPermission), activity).contains(sleepPermission) }
  }
  /** Persisted sleep state JSON. */
  @ReactMethod fun loadSleepState(promise: Promise) { promise.resolve(sleepPrefs.getString("state", null)) }
  /**
   * A null json removes the key instead of storing null. commit writes synchronously and its
   * Boolean result is what the promise resolves.
   */
  @ReactMethod fun saveSleepState(json: String?, promise: Promise) { val ok = sleepPrefs.edit().apply { if (json == null) remove("state") else putString("state", json) }.commit(); promise.resolve(ok) }
  private val heartRatePermission: Permission get() = Permission.of(DataTypes.HEART_RATE, AccessType.READ)
  /** Requests read grants for the selected metrics and resolves a per-metric grant map. */
  @ReactMethod fun requestHealthAccess(metrics: ReadableArray, promise: Promise) {
    run(promise) {
      val activity = app.currentActivity ?: throw IllegalStateException()
      // mapNotNull drops null entries. Names other than sleep, heartRate and exercise are ignored,
      // so ["sleep","steps"] requests only sleep and resolves {sleep: true/false}.
      val selected = (0 until metrics.size()).mapNotNull(metrics::getString).toSet()
      val required = buildSet { if ("sleep" in selected) add(sleepPermission); if ("heartRate" in selected) add(heartRatePermission); if ("exercise" in selected) add(exercisePermission) }
      // An empty or unrecognised selection fails here with IllegalArgumentException, which run
      // rejects as SAMSUNG_QUERY.
      require(required.isNotEmpty())
      val granted = store.requestPermissions(required, activity)
      // Only selected metrics get a key, so callers must treat a missing key as not requested
      // rather than denied.
      Arguments.createMap().apply { if ("sleep" in selected) putBoolean("sleep", sleepPermission in granted); if ("heartRate" in selected) putBoolean("heartRate", heartRatePermission in granted); if ("exercise" in selected) putBoolean("exercise", exercisePermission in granted) }
    }
  }
  /** Reports whether the Samsung heart-rate read grant is held. */
  @ReactMethod fun heartRateAccessStatus(promise: Promise) {
    if (!installed()) { promise.resolve("unavailable"); return }
    run(promise) { if (heartRatePermission in store.getGrantedPermissions(setOf(heartRatePermission))) "granted" else "required" }
  }
  /** Persisted resting heart-rate state JSON. */
  @ReactMethod fun loadRestingHrState(promise: Promise) { promise.resolve(sleepPrefs.getString("restingHrState", null)) }
  @ReactMethod fun saveRestingHrState(json: String?, promise: Promise) { val ok = sleepPrefs.edit().apply { if (json == null) remove("restingHrState") else putString("restingHrState", json) }.commit(); promise.resolve(ok) }
  private val exercisePermission: Permission get() = Permission.of(DataTypes.EXERCISE, AccessType.READ)
  /** Reports whether the Samsung exercise read grant is held. */
  @ReactMethod fun exerciseAccessStatus(promise: Promise) {
    if (!installed()) { promise.resolve("unavailable"); return }
    run(promise) { if (exercisePermission in store.getGrantedPermissions(setOf(exercisePermission))) "granted" else "required" }
  }
  /** Reads heart-rate samples logged inside exercise sessions. */
  @ReactMethod fun readExerciseHeartRate(start: String, end: String, promise: Promise) {
    run(promise) {
      val granted = store.getGrantedPermissions(setOf(exercisePermission))
      // The read refuses to start without the exercise grant and reports it with code 2000.
      if (exercisePermission !in granted) throw AuthorizationException(2000, "Read permission required")
      // Both bounds must be ISO-8601 instants. A malformed string throws a parse exception and is
      // rejected as SAMSUNG_QUERY.
      val from = Instant.parse(start); val stop = Instant.parse(end)
      val out = Arguments.createArray(); val seen = mutableSetOf<String>()
      var token: String? = null
      do {
        // Pages hold up to 1000 exercise points, newest first.
        val builder = DataTypes.EXERCISE.readDataRequestBuilder
          .setInstantTimeFilter(InstantTimeFilter.of(from, stop, true, false))
          .setPageSize(1000)
          .setOrdering(Ordering.DESC)
        // The first request has no token; later ones continue from the token the previous page
        // returned.
        token?.let { builder.setPageToken(it) }
        val page = store.readData(builder.build())
        for (point in page.dataList) {
          (point.getValue(DataType.ExerciseType.SESSIONS) ?: emptyList()).forEachIndexed { sessionIndex, session ->
            val logs = Arguments.createArray()
            (session.log ?: emptyList()).forEach { log ->
              val bpm = log.heartRate ?: return@forEach
              // Each log becomes a two-element [epochMillis, bpm] array, and logs without a heart
              // rate are skipped.
              logs.pushArray(Arguments.createArray().apply { pushDouble(log.timestamp.toEpochMilli().toDouble()); pushDouble(bpm.toDouble()) })
            }
            // A session with no heart-rate logs is left out, so the output can hold fewer entries
            // than there are sessions.
            if (logs.size() > 0) out.pushMap(Arguments.createMap().apply {
              // Adding the session index keeps ids distinct when one point holds several sessions,
              // e.g. "uid-0" and "uid-1".
              putString("id", "${point.uid}-$sessionIndex"); putString("startTime", session.startTime.toString()); putString("endTime", session.endTime.toString())
              putString("exerciseType", session.exerciseType?.name ?: "UNKNOWN"); putArray("logs", logs)
            })
          }
        }
        // A repeated page token would loop forever.
        token = page.pageToken?.takeIf { it.isNotEmpty() }?.also { check(seen.add(it)) }
      } while (token != null)
      out
    }
  }
  /**
   * This uses the same preferences file as the sleep and resting heart-rate state, under its own
   * key.
   */
  @ReactMethod fun loadExerciseLoadState(promise: Promise) { promise.resolve(sleepPrefs.getString("exerciseLoadState", null)) }
  @ReactMethod fun saveExerciseLoadState(json: String?, promise: Promise) { val ok = sleepPrefs.edit().apply { if (json == null) remove("exerciseLoadState") else putString("exerciseLoadState", json) }.commit(); promise.resolve(ok) }
  @ReactMethod fun requestReadAccess(promise: Promise) {
    // The grant result is discarded and the promise resolves null, so callers must query status
    // separately.
    run(promise) { val activity = app.currentActivity ?: throw IllegalStateException(); store.requestPermissions(permissions, activity); null }
  }
  /**
   * FLAG_ACTIVITY_NEW_TASK is required because the activity starts from the application context. A
   * missing launch intent throws and becomes SAMSUNG_UNAVAILABLE.
   */
  @ReactMethod fun openSettings(promise: Promise) { try { app.startActivity(app.packageManager.getLaunchIntentForPackage("com.sec.android.app.shealth")?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: throw IllegalStateException()); promise.resolve(null) } catch (_: Exception) { promise.reject("SAMSUNG_UNAVAILABLE", "삼성 헬스를 열지 못했습니다.") } }

  /** Builds a record map carrying the source app it came from. */
  private fun record(id: String?, metric: String?, start: Instant, end: Instant, pkg: String?) = Arguments.createMap().apply {
    putString("id", id); putString("metric", metric); putString("startTime", start.toString()); putString("endTime", end.toString())
    // Only the Samsung Health package gets a display name; any other source shows its package id,
    // or null when pkg is null.
    putMap("source", Arguments.createMap().apply { putString("id", pkg); putString("name", if (pkg == "com.sec.android.app.shealth") "삼성 헬스" else pkg) })
  }
  /**
   * "distance" and "exercise" both read EXERCISE points and differ only in append. Any other
   * metric throws IllegalArgumentException before the permission check.
   */
  @ReactMethod fun readMetric(metric: String, start: String, end: String, promise: Promise) {
    run(promise) {
      val type = when (metric) { "sleep" -> DataTypes.SLEEP; "steps" -> DataTypes.STEPS; "heartRate" -> DataTypes.HEART_RATE; "distance", "exercise" -> DataTypes.EXERCISE; else -> throw IllegalArgumentException() }
      val permission = Permission.of(type, AccessType.READ); val granted = store.getGrantedPermissions(setOf(permission))
      if (permission !in granted) throw AuthorizationException(2000, "Read permission required")
      val from = Instant.parse(start); val stop = Instant.parse(end)
      val out = Arguments.createArray(); val seen = mutableSetOf<String>()
      var token: String? = null
      // Steps are aggregated totals rather than raw points, filtered by local date-time in the
      // device's default zone.
      if (metric == "steps") do {
        val b = DataType.StepsType.TOTAL.getRequestBuilder().setLocalTimeFilter(LocalTimeFilter.of(LocalDateTime.ofInstant(from, ZoneId.systemDefault()), LocalDateTime.ofInstant(stop, ZoneId.systemDefault()), true, false)).setPageSize(1000)
        token?.let { b.setPageToken(it) }
        val page = store.aggregateData(b.build())
        // Points with a null value are skipped, but the index still counts them. Ids are
        // "steps-first-i" on the first page and carry the request token after that.
        for ((i, d) in page.dataList.withIndex()) d.value?.let { out.pushMap(record("steps-${token ?: "first"}-$i", metric, d.startTime, d.endTime, "com.sec.android.app.shealth").apply { putDouble("value", it.toDouble()); putString("unit","걸음"); putString("aggregation","period") }) }
        token = page.pageToken?.takeIf { it.isNotEmpty() }?.also { check(seen.add(it)) }
      } while (token != null)
      else {
        // Sleep reads reach 36 hours back so sessions that began before the window are included.
        val recordStart = if (metric == "sleep") from.minusSeconds(36L * 3600) else from
        do {
          // This repeats the mapping from the top of readMetric; steps never reach this branch.
          val type = when (metric) { "sleep" -> DataTypes.SLEEP; "heartRate" -> DataTypes.HEART_RATE; else -> DataTypes.EXERCISE }
          val b = type.getReadDataRequestBuilder().setInstantTimeFilter(InstantTimeFilter.of(recordStart, stop, true, false)).setPageSize(1000).setOrdering(Ordering.DESC)
          token?.let { b.setPageToken(it) }
          // Each point may add zero, one or several entries, depending on the metric handled in
          // append.
          val page = store.readData(b.build()); for (d in page.dataList) append(out, metric, d)
          token = page.pageToken?.takeIf { it.isNotEmpty() }?.also { check(seen.add(it)) }
        } while (token != null)
      }
      out
    }
  }
  /**
   * Turns one data point into output maps for heartRate, distance, exercise or sleep. Any other
   * metric adds nothing.
   */
  private fun append(out: WritableArray, metric: String, d: HealthDataPoint) {
    // Points without a data source or app id are tagged "unknown".
    val pkg = d.getDataSource()?.getAppId() ?: "unknown"
    // The id is the point uid plus an optional suffix. A point with no end time ends at its own
    // start.
    fun entry(idSuffix: String? = null, start: Instant = d.startTime, end: Instant = d.endTime ?: start) = record("${d.uid}${idSuffix.orEmpty()}", metric, start, end, pkg)
    when (metric) {
      "heartRate" -> {
        val series = d.getValue(DataType.HeartRateType.SERIES_DATA)
        // When a series exists, each sample becomes its own entry with suffix "-i" and its own
        // times. Otherwise the point's single heart-rate value is used.
        if (!series.isNullOrEmpty()) series.forEachIndexed { i, s -> out.pushMap(entry("-$i", s.startTime, s.endTime).apply { putDouble("value", s.heartRate.toDouble()); putString("unit","bpm") }) }
        else d.getValue(DataType.HeartRateType.HEART_RATE)?.let { out.pushMap(entry().apply { putDouble("value", it.toDouble()); putString("unit","bpm") }) }
      }
      "distance" -> (d.getValue(DataType.ExerciseType.SESSIONS) ?: emptyList()).forEachIndexed { i,s -> s.distance?.let { out.pushMap(entry("-$i", s.startTime, s.endTime).apply { putDouble("value", it.toDouble()); putString("unit","m"); putString("distanceKind","workout") }) } }
      "exercise" -> out.pushMap(entry().apply { putString("details", d.getValue(DataType.ExerciseType.CUSTOM_TITLE) ?: d.getValue(DataType.ExerciseType.EXERCISE_TYPE)?.name ?: "운동 기록") })
      "sleep" -> {
        // Stages from every session of the point are merged into one array, and stage types
        // outside the four named ones become "unknown".
        val stages = Arguments.createArray()
        (d.getValue(DataType.SleepType.SESSIONS) ?: emptyList()).forEach { s -> val inner = s.stages.orEmpty(); inner.forEach { st -> stages.pushMap(Arguments.createMap().apply { putString("startTime", st.startTime.toString()); putString("endTime", st.endTime.toString()); putString("stage", when(st.stage){ DataType.SleepType.StageType.AWAKE -> "awake"; DataType.SleepType.StageType.LIGHT -> "light"; DataType.SleepType.StageType.DEEP -> "deep"; DataType.SleepType.StageType.REM -> "rem"; else -> "unknown"}) }) } }
        // The point always yields one entry. reportedSleepMs and sleepScore are added only when
        // the SDK supplies them.
        out.pushMap(entry().apply { putArray("stages", stages); d.getValue(DataType.SleepType.DURATION)?.let{putDouble("reportedSleepMs", it.toMillis().toDouble())}; d.getValue(DataType.SleepType.SLEEP_SCORE)?.let{putInt("sleepScore", it)} })
      }
    }
  }
}
