/*
 * Launches MainActivity with React Native's host mocked, to check three things. The activity
 * creates one surface for RunwayHealth and shows its view. It relays the Health Connect permission
 * result back to the library, granted permissions only. It requests a relayout on window focus
 * only after returning from the background while a run session is active, and only once per
 * return. The steps must run in order, because the activity and controller are shared.
 */
package com.alritor.health

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.ViewGroup
import com.alritor.health.watch.WatchSessionInbox
import com.facebook.react.ReactHost
import com.facebook.react.ReactRootView
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.interfaces.fabric.ReactSurface
import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.RETURNS_DEFAULTS
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
  @Test
  fun launchShowsRunwaySurfaceHandsBackGrantedHealthPermissionsAndRedrawsOnceAfterBackgroundDuringRun() {
    val app = RuntimeEnvironment.getApplication()
    // React Native's host stands in: its surface records the component and shows a real root view.
    val root = ReactRootView(app)
    val surface = mock(ReactSurface::class.java).also { doReturn(root).`when`(it).view }
    val components = mutableListOf<String>()
    // The mock answers createSurface with the stub surface and records argument 1, the component
    // name. Every other call gets Mockito's defaults.
    val host = mock(ReactHost::class.java) { call ->
      if (call.method.name != "createSurface") RETURNS_DEFAULTS.answer(call)
      else surface.also { components += call.getArgument<String>(1) }
    }
    // Using the launcher intent also checks that MainActivity is the app's launch entry.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Any static call on DefaultReactHost returns the mocked host while setup runs. The static
    // mock closes right after.
    val controller = mockStatic(DefaultReactHost::class.java) { host }.use {
      Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }
    val activity = controller.get()
    // Exactly one surface was created, named RunwayHealth.
    assertEquals(listOf("RunwayHealth"), components)
    // The surface's root view is the first child of the content frame.
    assertSame(root, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    // The set holds two READ permissions and one WRITE permission, all under
    // android.permission.health.
    val permissions = setOf("READ_STEPS", "READ_HEART_RATE", "WRITE_STEPS").map { "android.permission.health.$it" }.toSet()
    // The library call suspends until the permission result arrives, so it runs on the IO
    // dispatcher while this thread answers the request.
    val request = CoroutineScope(Dispatchers.IO).async { HealthConnectPermissionDelegate.launchPermissionsDialog(permissions) }
    // This polls for up to 1,000 × 5 ms = 5 s for the activity to issue the permission request.
    repeat(1_000) { if (shadowOf(activity).lastRequestedPermission == null) Thread.sleep(5) }
    val asked = shadowOf(activity).lastRequestedPermission
    assertEquals(permissions, asked.requestedPermissions.toSet())
    // Android answers: both READ permissions granted, WRITE denied; the library gets back the granted ones.
    val grants = asked.requestedPermissions.map { if ("READ" in it) PERMISSION_GRANTED else PERMISSION_DENIED }
    // The result is fed back through the activity with the request code it used.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants.toIntArray())
    // The awaited result is exactly the two READ permissions, with a 5 s limit on the wait.
    assertEquals(permissions.filter { "READ" in it }.toSet(), runBlocking { withTimeout(5_000) { request.await() } })

    // A trip to the background, then window focus: the decor view's layout requests on the next frame.
    val decor = shadowOf(activity.window.decorView)
    // One frame advances the main looper by 50 ms.
    fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // This is a full background trip, pause through resume, followed by one frame.
    fun background() = controller.pause().stop().restart().start().resume().also { frame() }
    // The layout flag is cleared first, then window focus is given, a frame runs, and the function
    // reports whether the decor view asked for layout.
    fun focusLaysOut(): Boolean {
      decor.setDidRequestLayout(false)
      controller.windowFocusChanged(true)
      frame()
      return decor.didRequestLayout()
    }
    background()
    // With no active session, returning from the background causes no relayout.
    assertFalse(focusLaysOut())
    // Recording session 41 as active means the next background trip happens during a run.
    WatchSessionInbox(activity).setActiveSessionId("41")
    background()
    // The first focus after a background trip during a run triggers a relayout.
    assertTrue(focusLaysOut())
    // The second focus, without another trip, does not, so the redraw happens once per return.
    assertFalse(focusLaysOut())
    // After the activity is destroyed, a late focus change must not request layout.
    controller.pause().stop().destroy()
    activity.onWindowFocusChanged(true)
    frame()
    assertFalse(decor.didRequestLayout())
  }
}
