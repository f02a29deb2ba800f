/*
 * Opens the map SDK's legal notice and open-source license screens for JavaScript by starting an
 * Activity named by a string. Both bridge methods pass a class name to open, which starts the
 * screen and settles the promise.
 */
package com.alritor.health

import android.content.ActivityNotFoundException
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RunwayNaverMapLegalModule(private val app: ReactApplicationContext) :
  ReactContextBaseJavaModule(app) {

  override fun getName() = "RunwayNaverMapLegal"

  @ReactMethod
  fun showLegalNotice(promise: Promise) {
    open(LEGAL_NOTICE, promise)
  }

  @ReactMethod
  fun showOpenSourceLicense(promise: Promise) {
    open(OPEN_SOURCE_LICENSE, promise)
  }

  private fun open(className: String, promise: Promise) {
    val activity = app.currentActivity
    val context = activity ?: app
    val intent = Intent().setClassName(context, className)
    // Starting from the application context, with no Activity, needs FLAG_ACTIVITY_NEW_TASK; from
    // a live Activity, the screen joins its task.
    if (activity == null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
      context.startActivity(intent)
      promise.resolve(null)
    } catch (error: ActivityNotFoundException) {
      promise.reject("NOT_AVAILABLE", "NAVER Map SDK screen not found", error)
    } catch (error: RuntimeException) {
      promise.reject("OPEN_FAILED", "NAVER Map SDK screen could not be opened", error)
    }
  }

  private companion object {
    // NAVER Map SDK 내부 Activity 의 클래스 이름.
    const val LEGAL_NOTICE = "com.naver.maps.map.app.LegalNoticeActivity"
    const val OPEN_SOURCE_LICENSE = "com.naver.maps.map.app.OpenSourceLicenseActivity"
  }
}
