package com.alritor.health

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.alritor.health.watch.WatchSessionInbox
import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate

class MainActivity : ReactActivity() {
  /**
   * Null until onCreate runs, which is why every callback below uses a safe call.
   */
  private var runWindowRecovery: RunWindowRecovery? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Saved state is discarded so Fragments are not restored by the system.
    super.onCreate(null)
    HealthConnectPermissionDelegate.setPermissionDelegate(this)

    runWindowRecovery = RunWindowRecovery(window.decorView)
  }

  override fun onStop() {
    runWindowRecovery?.onBackground()
    super.onStop()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // The second argument is true only when focus is gained and the inbox reports an active
    // session; on focus loss the inbox is not read.
    runWindowRecovery?.onFocus(
      hasFocus,
      hasFocus && WatchSessionInbox(this).activeSessionId() != null,
    )
  }

  override fun onDestroy() {
    // Disposed before super.onDestroy so it is released while the window still exists.
    runWindowRecovery?.dispose()
    super.onDestroy()
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "RunwayHealth"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
