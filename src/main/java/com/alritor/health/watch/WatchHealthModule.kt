/*
 * Exposes consent publishing to the watch and the stored daily heart-rate records to React Native.
 * All storage and publishing work goes through run on one single-thread executor, so calls read
 * and write DailyHrPrefs one at a time, in the order they arrive. run resolves the promise with
 * the block's result, or rejects it with a fixed code and message on any exception. A consent is
 * saved, sent to the watch as a data item, and marked delivered only after the send finishes.
 */
package com.alritor.health.watch

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class WatchHealthModule(private val app: ReactApplicationContext) : ReactContextBaseJavaModule(app) {
    private val executor = Executors.newSingleThreadExecutor()
    private val prefs by lazy { DailyHrPrefs(app) }

    override fun getName() = "WatchHealth"

    override fun invalidate() {
        // shutdownNow interrupts the running task, and queued blocks do not start afterwards.
        executor.shutdownNow()
        super.invalidate()
    }

    private fun run(promise: Promise, code: String, message: String, block: () -> Any?) {
        executor.execute {
            try {
                promise.resolve(block())
            } catch (_: Exception) {
                promise.reject(code, message)
            }
        }
    }

    @ReactMethod
    fun prepareAccount(account: String, promise: Promise) {
        run(promise, "WATCH_STORAGE", "기록 계정을 확인하지 못했습니다.") {
            prefs.prepareAccount(account)
        }
    }

    @ReactMethod
    fun setHealthConsent(access: String, account: String?, promise: Promise) {
        // An invalid value is rejected at once, without queueing.
        if (access != CONSENT_AGREE && access != CONSENT_DISAGREE) {
            promise.reject("WATCH_INVALID", "건강정보 동의 값이 올바르지 않습니다.")
            return
        }
        run(promise, "WATCH_UNAVAILABLE", "워치에 동의 상태를 전달하지 못했습니다.") {
            // A call for an account other than the stored owner resolves with null and changes
            // nothing.
            if (account != null && prefs.owner() != account) return@run null
            // Agreement is recorded only when an account is given and a collection id exists;
            // disagreement needs neither.
            if (access == CONSENT_AGREE && (account == null || prefs.collectionId() == null)) {
                return@run null
            }
            if (
                needsConsentPublish(
                    prefs.consent(),
                    prefs.consentDelivered(),
                    access,
                )
            ) {
                // The consent is saved before publishing and marked delivered only after. If the
                // send throws or exceeds 10 seconds, the consent stays stored but undelivered, so
                // republishConsent sends it again.
                prefs.saveConsent(access)
                publishConsent(access)
                prefs.markConsentDelivered(access)
            }
            null
        }
    }

    @ReactMethod
    fun republishConsent(promise: Promise) {
        run(promise, "WATCH_UNAVAILABLE", "워치에 동의 상태를 전달하지 못했습니다.") {
            val consent = prefs.consent()
            // Only a stored consent whose delivery never completed is sent again.
            if (consent != null && !prefs.consentDelivered()) {
                publishConsent(consent)
                prefs.markConsentDelivered(consent)
            }
            null
        }
    }

    @ReactMethod
    fun getDailyHr(account: String, promise: Promise) {
        run(promise, "WATCH_STORAGE", "워치 심박 기록을 읽지 못했습니다.") {
            val rows = Arguments.createArray()
            for (record in prefs.allForAccount(account)) {
                rows.pushMap(Arguments.createMap().apply {
                    putString("collectionId", record.collectionId)
                    putString("metricDate", record.metricDate)
                    putInt("revision", record.revision)
                    putDouble("estimatedRestingHrBpm", record.estimatedRestingHrBpm)
                    putString("method", record.method)
                    putInt("validSampleCount", record.validSampleCount)
                    putString("computedAt", record.computedAt)
                    // A flag is true only when the marked revision equals the record's current
                    // one. A newer revision for the same date therefore reads as neither uploaded
                    // nor rejected until it is marked.
                    putBoolean(
                        "uploaded",
                        record.uploadedRevision == record.revision,
                    )
                    putBoolean(
                        "rejected",
                        record.rejectedRevision == record.revision,
                    )
                })
            }
            rows
        }
    }

    @ReactMethod
    fun markUploaded(date: String, revision: Int, collectionId: String, promise: Promise) {
        run(promise, "WATCH_STORAGE", "워치 심박 기록을 저장하지 못했습니다.") {
            prefs.markUploaded(date, revision, collectionId)
            null
        }
    }

    @ReactMethod
    fun markRejected(date: String, revision: Int, collectionId: String, promise: Promise) {
        run(promise, "WATCH_STORAGE", "워치 심박 기록을 저장하지 못했습니다.") {
            prefs.markRejected(date, revision, collectionId)
            null
        }
    }

    private fun publishConsent(access: String) {
        val request =
            PutDataMapRequest.create(CONSENT_PATH).apply {
                dataMap.putString("healthDataAccess", access)
                prefs.collectionId()?.let { dataMap.putString("collectionId", it) }
                prefs.collectionStartedAt()?.let {
                    dataMap.putString("collectionStartedAt", it)
                }
                dataMap.putString("updatedAt", prefs.nextConsentUpdatedAt(Instant.now()))
            }.asPutDataRequest().setUrgent()
        // Blocks the executor thread for up to 10 seconds; a timeout or a failed task throws, and
        // run turns that into a rejection.
        Tasks.await(Wearable.getDataClient(app).putDataItem(request), 10, TimeUnit.SECONDS)
    }
}
