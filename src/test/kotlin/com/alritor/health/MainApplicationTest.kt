/*
 * Checks what the application sets up at start, using the MainApplication instance that
 * Robolectric creates from the manifest. The push channel exists with high importance.
 * OkHttpClientProvider hands out one shared client with its timeouts. Each package from
 * appPackages yields the expected native module names in order.
 */
package com.alritor.health

import android.app.NotificationManager
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startCreatesChannelSharedClientAndEveryModule() {
    // Robolectric has already run the application's startup by the time the test gets it.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val channel = app.getSystemService(NotificationManager::class.java)!!
      .getNotificationChannel(MainApplication.PUSH_CHANNEL_ID)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)

    val client = OkHttpClientProvider.createClient(app)
    // The same instance comes back on each call, so every React Native caller shares one client.
    assertSame(client, OkHttpClientProvider.createClient(app))
    // The connect timeout is 10 s and the read timeout is 60 s.
    assertEquals(10_000, client.connectTimeoutMillis)
    assertEquals(60_000, client.readTimeoutMillis)

    val packages = appPackages()
    val context = BridgeReactContext(app)
    // The core package is skipped. A BaseReactPackage gives its modules by name through its module
    // info provider, while other packages create theirs directly.
    val names = packages.filterNot { it is MainReactPackage }.flatMap { pkg ->
      if (pkg is BaseReactPackage) {
        pkg.getReactModuleInfoProvider().getReactModuleInfos().keys.map { pkg.getModule(it, context)!!.name }
      } else {
        pkg.createNativeModules(context).map { it.name }
      }
    }
    assertTrue(packages.any { it is MainReactPackage })
    // The comparison is a list, so the order of packages and of modules within them must match
    // too.
    assertEquals(
      listOf(
        "HealthConnect", "SamsungHealth", "WatchHealth", "WatchSession", "MelonMedia", "PlaceName",
        "RunwayNaverMapLegal", "SpotifyRemote", "CoachingVoice", "RunwayScreenCapture",
      ),
      names,
    )
  }
}
