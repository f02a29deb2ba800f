package com.alritor.health

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.alritor.health.music.MelonMediaPackage
import com.alritor.health.music.SpotifyRemotePackage
import com.alritor.health.watch.WatchHealthPackage
import com.alritor.health.watch.WatchSessionPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, so the package list below is assembled only once and added packages
   * take effect from that point on.
   */
  override val reactHost: ReactHost by lazy {
    DefaultReactHost.getDefaultReactHost(
      context = applicationContext,
      // Their defaults, named so that React Native 0.81 has one overload to call.
      jsRuntimeFactory = null,
      bindingsInstaller = null,
      packageList =
        PackageList(this).packages.apply {
          // Manual packages here:
          add(SamsungHealthPackage())
          add(WatchHealthPackage())
          add(WatchSessionPackage())
          add(MelonMediaPackage())
          add(PlaceNamePackage())
          add(RunwayNaverMapLegalPackage())
          add(SpotifyRemotePackage())
          add(CoachingVoicePackage())
          add(ScreenCapturePackage())
        },
    )
  }

  /** The app runs bridgeless (see [ReactNativeApplicationEntryPoint]), so React Native reads [reactHost]. */
  override val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("RunWay runs bridgeless: use reactHost")

  override fun onCreate() {
    // The HTTP client factory is installed before React Native is loaded, so the first client
    // React Native asks for comes from the shared factory.
    super.onCreate()
    // RN 의 HTTP 클라이언트 팩토리를 공유 OkHttpClient 로 교체한다.
    RunwayHttpClient.install(this)
    // 푸시 알림 채널을 만든다.
    createPushChannel()
    // Load the native entry point for this app.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }

  private fun createPushChannel() {
    // When the service is unavailable, no channel is created.
    val mgr = getSystemService(NotificationManager::class.java) ?: return
    mgr.createNotificationChannel(
      NotificationChannel(PUSH_CHANNEL_ID, "알림", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "그룹런·크루·댓글·팔로우 소식"
      },
    )
  }

  companion object {
    /**
     * Changing this id creates a separate channel, and user settings on the old channel no longer
     * apply.
     */
    const val PUSH_CHANNEL_ID = "runway_default"
  }
}
