/*
 * Robolectric tests of the app's native shell around React Native. Most tests get a module from
 * Js().module with its JavaScript name and drive its methods through call, then check the value or
 * the rejection code that comes back. Platform services are stubbed at their edges so the module
 * code in between runs for real: a local HTTP server, a Geocoder mocked at construction, shadow
 * text-to-speech and audio, a static mock of PixelCopy and UIManagerHelper, and a mocked event
 * emitter. The shortName and fullName rules are also checked directly on built Address objects.
 */
package com.alritor.health

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.PixelCopy
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import com.sun.net.httpserver.HttpServer
import com.syvifen.reactnativenavermap.event.NaverMapLoadEvent
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale
import java.util.concurrent.Executor
import java.util.function.Consumer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyDouble
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.mockingDetails
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Native graphics mode makes Robolectric draw real pixels, so the colours read back from captured
 * PNGs are meaningful.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellTest {
  /**
   * This getter reads the current Robolectric application on each access rather than holding a
   * copy.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  @Test
  fun rationaleIntentOpensDisclosure() {
    // The rationale action is scoped to this app's package, so resolving it proves the manifest
    // routes it to HealthRationaleActivity.
    val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
    val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
    assertEquals(HealthRationaleActivity::class.java.name, target.name)
    // setup() takes the activity through create, start and resume, so its content view is already
    // built.
    val activity = Robolectric.buildActivity(HealthRationaleActivity::class.java, intent).setup().get()
    val text = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0) as TextView
    assertTrue(text.text.startsWith("RunWay 건강 데이터 이용 안내"))
  }

  @Test
  fun httpClientLogsSlowAndFailedCallsWithIdsMasked() {
    // install runs before createClient, so the client handed out below is built from what install
    // set up.
    RunwayHttpClient.install(app)
    val client = OkHttpClientProvider.createClient(app)
    // Port 0 lets the OS choose a free port, which is read back when building the base URL.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Paths under /slow wait 2,100 ms before answering. Every other path answers at once.
    server.createContext("/") { exchange ->
      if (exchange.requestURI.path.startsWith("/slow")) Thread.sleep(2_100)
      // The length of 2 matches the two bytes of "ok" written next.
      exchange.sendResponseHeaders(200, 2)
      exchange.responseBody.use { it.write("ok".toByteArray()) }
    }
    server.start()
    val base = "http://127.0.0.1:${server.address.port}"
    try {
      // runCatching swallows the connection failure, so the test can go on to inspect the log.
      fun get(url: String) = runCatching { client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() } }
      get("$base/runs/42/comments")
      // A fast successful call writes no log entry, so the slow limit lies somewhere between an
      // instant reply and 2.1 s.
      assertTrue(ShadowLog.getLogsForTag("RunWayHttp").isEmpty())
      get("$base/slow/3f2b8c1e-9a4d-4c2e-8b1a-0d9e7f6a5b4c/x7")
      // Binding port 0 and closing the socket at once yields a port with no listener, so the next
      // call fails with ConnectException.
      val closed = ServerSocket(0).use { it.localPort }
      get("http://127.0.0.1:$closed/runs/7")
      val logs = ShadowLog.getLogsForTag("RunWayHttp").map { it.msg }
      // Only two entries are expected: one for the slow call and one for the failed call.
      assertEquals(2, logs.size)
      // The slow call succeeded, so its entry carries a total but no failure.
      assertTrue(logs[0], logs[0].startsWith("GET /slow/{id}/x7 total=") && "failed" !in logs[0])
      // The numeric segment 7 is masked as well, and a failed call ends with its exception's
      // simple class name.
      assertTrue(logs[1], logs[1].startsWith("GET /runs/{id} total=") && logs[1].endsWith("failed=ConnectException"))
    } finally {
      // stop(0) closes the server without waiting for open exchanges.
      server.stop(0)
    }
  }

  @Test
  fun placeNamesFromGeocoderAddress() {
    // The module is looked up by its JavaScript name, "PlaceName".
    val module = Js().module<PlaceNameModule>("PlaceName")
    val address = Address(Locale.KOREA).apply {
      setAddressLine(0, "대한민국 서울특별시 마포구 망원동")
      adminArea = "서울특별시"
    }
    // The mock reads found on every lookup, so reassigning it changes what later calls see.
    var found = listOf(address)
    // Every Geocoder built inside the block is a mock. Its listener-based getFromLocation calls
    // the listener (argument 3) synchronously with found.
    mockConstruction(Geocoder::class.java) { geocoder, _ ->
      doAnswer { it.getArgument<Geocoder.GeocodeListener>(3).onGeocode(found) }
        .`when`(geocoder).getFromLocation(anyDouble(), anyDouble(), anyInt(), any())
    }.use {
      // nameOf follows the shortName rules: the tokens are 서울특별시, 마포구 and 망원동. There are three of
      // them and the first equals adminArea, so it is dropped.
      assertEquals("마포구 망원동", call { module.nameOf(37.55, 126.9, it) }.value)
      // addressOf keeps the whole line minus the country token, as fullName does.
      assertEquals("서울특별시 마포구 망원동", call { module.addressOf(37.55, 126.9, it) }.value)
      found = emptyList()
      // When the geocoder returns no addresses, nameOf yields null.
      assertNull(call { module.nameOf(37.55, 126.9, it) }.value)
    }
    // This runs after the construction mock has closed, so the real shadow Geocoder reports that
    // it is not present.
    ShadowGeocoder.setIsPresent(false)
    assertNull(call { module.addressOf(37.55, 126.9, it) }.value)
  }

  @Test
  fun shortAndFullNameRules() {
    // The fallback fields are fixed. locality and thoroughfare equal 성남시 and 분당구, and subLocality
    // is 분당구 as well, so distinct can collapse repeats.
    fun address(line: String?, admin: String? = null) = Address(Locale.KOREA).apply {
      line?.let { setAddressLine(0, it) }
      adminArea = admin
      locality = "성남시"
      subLocality = "분당구"
      thoroughfare = "분당구"
      subAdminArea = null
    }
    // 대한민국 is removed, leaving four tokens. 경기도 ends in 도, so it counts as a province and is
    // dropped.
    assertEquals("성남시 분당구 백현동", shortName(address("대한민국 경기도 성남시 분당구 백현동")))
    // Only two tokens remain, which is not more than two, so 세종특별자치시 is kept.
    assertEquals("세종특별자치시 한솔동", shortName(address("세종특별자치시 한솔동")))
    // 서울 has none of the province suffixes, but it equals adminArea, so it is still dropped.
    assertEquals("강남구 역삼동", shortName(address("서울 강남구 역삼동", admin = "서울")))
    // The two-word English country name is cut from the line before splitting, leaving 서울특별시, 중구
    // and 명동.
    assertEquals("중구 명동", shortName(address("South Korea 서울특별시 중구 명동", admin = "서울특별시")))
    // fullName never drops the leading province, so 서울특별시 stays.
    assertEquals("서울특별시 중구 명동", fullName(address("South Korea 서울특별시 중구 명동")))
    // With no line, subLocality 분당구 and thoroughfare 분당구 collapse through distinct to a single
    // 분당구.
    assertEquals("분당구", shortName(address(null)))
    // A line holding only the country filters down to nothing, so the fallback fields are used.
    assertEquals("분당구", shortName(address("대한민국")))
    // With subAdminArea null, locality fills its place: 경기도, then 성남시, then 분당구.
    assertEquals("경기도 성남시 분당구", fullName(address(null, admin = "경기도")))
    assertEquals("경기도 성남시 분당구 백현동", fullName(address("대한민국 경기도 성남시 분당구 백현동")))
    // When every field is blank, fullName returns null.
    assertNull(fullName(Address(Locale.KOREA)))
  }

  @Test
  fun coachingVoiceSpeaksLatestSentenceOnceReady() {
    // Korean is marked as available in the shadow engine.
    ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
    val module = Js().module<CoachingVoiceModule>("CoachingVoice")
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    // Text that is only whitespace is refused with false.
    assertEquals(false, call { module.speak("   ", it) }.value)
    assertEquals(true, call { module.speak("첫 문장", it) }.value)
    // Both calls before the engine is ready return true. After init, only this latest text,
    // trimmed, is spoken; 첫 문장 is never spoken.
    assertEquals(true, call { module.speak("  페이스를 유지하세요 ", it) }.value)
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(listOf("페이스를 유지하세요"), tts.spokenTextList)
    // Audio focus is requested for the speech.
    assertNotNull(audio.lastAudioFocusRequest)
    // Running the main looper's pending work lets focus be given up again.
    shadowOf(Looper.getMainLooper()).idle()
    assertNotNull(audio.lastAbandonedAudioFocusRequest)
    // Once the engine is ready, a new sentence is still accepted.
    assertEquals(true, call { module.speak("1킬로미터", it) }.value)
    // stop() halts the engine itself.
    module.stop()
    assertTrue(tts.isStopped)
  }

  @Test
  fun coachingVoiceWithoutKoreanResolvesFalse() {
    // Korean availability is not added here, so the engine lacks the language.
    val module = Js().module<CoachingVoiceModule>("CoachingVoice")
    // Before init the call is accepted with true.
    assertEquals(true, call { module.speak("출발", it) }.value)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    // After a successful init without Korean, the same call gives false.
    assertEquals(false, call { module.speak("출발", it) }.value)
  }

  /**
   * The value returned by captureView is treated as a file path, and the file is decoded from PNG
   * bytes.
   */
  private fun png(path: Any?) = File(path as String).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

  @Test
  fun captureViewSavesCroppedPng() {
    // The activity is only created at this point, so the views can be added before it starts.
    val controller = Robolectric.buildActivity(Activity::class.java).create()
    val activity = controller.get()
    val display = activity.resources.displayMetrics
    val root = FrameLayout(activity).also(activity::setContentView)
    val inside = View(activity).apply { setBackgroundColor(Color.RED) }
    val overEdge = View(activity).apply { setBackgroundColor(Color.BLUE) }
    root.addView(inside, FrameLayout.LayoutParams(100, 50).apply { leftMargin = 10; topMargin = 20 })
    // This view starts 40 px before the right edge of the display and is 200 px wide, so 160 px of
    // it lie off screen.
    root.addView(overEdge, FrameLayout.LayoutParams(200, 30).apply { leftMargin = display.widthPixels - 40; topMargin = 100 })
    controller.start().resume().visible()
    // Idling the main looper completes the layout, so both views have their final bounds.
    shadowOf(Looper.getMainLooper()).idle()
    val js = Js()
    val uiManager = mock(UIManager::class.java)
    // React tags 5 and 6 resolve to the red view and the blue view.
    doReturn(inside).`when`(uiManager).resolveView(5)
    doReturn(overEdge).`when`(uiManager).resolveView(6)
    val module = js.module<ScreenCaptureModule>("RunwayScreenCapture")
    // The compositor's copy of the window stands in as the window drawn into a bitmap.
    val copy = mockStatic(PixelCopy::class.java)
    // The answer draws the decor view into a bitmap and wraps it in a success Result. Result's
    // constructor is reached by reflection.
    copy.`when`<Unit> { PixelCopy.request(any(PixelCopy.Request::class.java), any(), any()) }.thenAnswer { request ->
      val decor = activity.window.decorView
      val window = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
      val result = PixelCopy.Result::class.java.getDeclaredConstructor(Int::class.java, Bitmap::class.java)
        .apply { isAccessible = true }.newInstance(PixelCopy.SUCCESS, window)
      // The result is delivered through the executor the caller passed (argument 1) to its
      // consumer (argument 2).
      request.getArgument<Executor>(1).execute { request.getArgument<Consumer<PixelCopy.Result>>(2).accept(result) }
    }
    // Both static mocks are closed when the nested blocks end.
    copy.use { mockStatic(UIManagerHelper::class.java).use { helper ->
      helper.`when`<UIManager> { UIManagerHelper.getUIManagerForReactTag(js.context, 5) }.thenReturn(uiManager)
      helper.`when`<UIManager> { UIManagerHelper.getUIManagerForReactTag(js.context, 6) }.thenReturn(uiManager)
      val saved = png(call { module.captureView(5.0, it) }.value)
      // The crop matches the view's 100×50 size, and its centre pixel is red.
      assertEquals(100 to 50, saved.width to saved.height)
      assertEquals(Color.RED, saved.getPixel(50, 25))
      val clamped = png(call { module.captureView(6.0, it) }.value)
      // The crop is clamped at the display edge: width − (width − 40) leaves 40 px, and the height
      // stays 30.
      assertEquals(40 to 30, clamped.width to clamped.height)
      assertEquals(Color.BLUE, clamped.getPixel(0, 0))
      // Tag 9 has no UIManager, so the call is rejected with NO_VIEW.
      assertEquals("NO_VIEW", call { module.captureView(9.0, it) }.code)
    } }
  }

  @Test
  fun naverLegalScreensOpenByClassName() {
    val module = Js().module<RunwayNaverMapLegalModule>("RunwayNaverMapLegal")
    // With activity checks on, starting an activity that cannot be resolved fails.
    shadowOf(app).checkActivities(true)
    // No Naver activity is registered yet, so the notice is rejected with NOT_AVAILABLE.
    assertEquals("NOT_AVAILABLE", call { module.showLegalNotice(it) }.code)
    val notice = ComponentName(app, "com.naver.maps.map.app.OpenSourceLicenseActivity")
    // Registering the license activity by class name makes it resolvable.
    shadowOf(app.packageManager).addActivityIfNotPresent(notice)
    // A null code means the call was not rejected.
    assertNull(call { module.showOpenSourceLicense(it) }.code)
    val started = shadowOf(app).nextStartedActivity
    assertEquals(notice, started.component)
    // The intent that was started carries FLAG_ACTIVITY_NEW_TASK.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun mapLoadEventReachesJsUncoalesced() {
    val emitter = mock(RCTModernEventEmitter::class.java)
    // The event is built with 3 and 17, which come back first in the emitter call below.
    val event = NaverMapLoadEvent(3, 17)
    event.dispatchModern(emitter)
    val args = mockingDetails(emitter).invocations.single().arguments
    // The first six emitter arguments are checked: 3, 17, the event name topMapLoaded, coalescing
    // off, coalescing key 0, and an empty map.
    assertEquals(listOf(3, 17, "topMapLoaded", false, 0, JavaOnlyMap()), args.take(6))
    // The event refuses coalescing, so repeated load events are not merged.
    assertFalse(event.canCoalesce())
  }
}
