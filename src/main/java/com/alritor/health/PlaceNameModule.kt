package com.alritor.health

import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale

/**
 * 위도·경도 → 한국어 행정구역명을 노출하는 네이티브 모듈. Android 기본 지오코더(Geocoder)를 쓴다.
 */
class PlaceNameModule(private val app: ReactApplicationContext) :
    ReactContextBaseJavaModule(app) {

  override fun getName(): String = "PlaceName"

  /** 짧은 지명 — 주소 줄에서 맨 앞 시/도를 뗀 이름. */
  @ReactMethod
  fun nameOf(latitude: Double, longitude: Double, promise: Promise) {
    geocode(latitude, longitude, promise, ::shortName)
  }

  /** 도~동 단위 풀 주소. */
  @ReactMethod
  fun addressOf(latitude: Double, longitude: Double, promise: Promise) {
    geocode(latitude, longitude, promise, ::fullName)
  }

  private fun geocode(
    latitude: Double,
    longitude: Double,
    promise: Promise,
    name: (Address) -> String?,
  ) {
    if (!Geocoder.isPresent()) {
      // 지오코더가 없는 기기 — 이름을 못 만든다(실패 아님).
      promise.resolve(null)
      return
    }
    // Korean locale so address tokens come back in Korean, which the country-token and
    // province-suffix matching in shortName/fullName depends on.
    val geocoder = Geocoder(app, Locale.KOREA)
    // Both branches settle the promise exactly once and never reject. Errors and empty results
    // both reach JS as null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // API 33+: 콜백형 — 지오코딩을 백그라운드에서 돌리고 main 루퍼를 막지 않는다.
      geocoder.getFromLocation(
        latitude,
        longitude,
        1,
        object : Geocoder.GeocodeListener {
          override fun onGeocode(addresses: MutableList<Address>) {
            // An empty list, or a formatter returning null, resolves null.
            promise.resolve(addresses.firstOrNull()?.let(name))
          }

          override fun onError(errorMessage: String?) {
            promise.resolve(null)
          }
        },
      )
    } else {
      // 구버전: 동기 호출이라 백그라운드 스레드에서 받는다.
      Thread {
        // Runs off the main thread. Any exception, including an I/O failure while looking up,
        // becomes null.
        val resolved =
          try {
            @Suppress("DEPRECATION") geocoder.getFromLocation(latitude, longitude, 1)
              ?.firstOrNull()
              ?.let(name)
          } catch (e: Exception) {
            null
          }
        promise.resolve(resolved)
      }.start()
    }
  }
}
