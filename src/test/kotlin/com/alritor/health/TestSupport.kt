package com.alritor.health

import android.app.Activity
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.spy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val handedOver = java.util.WeakHashMap<MainApplication, List<ReactPackage>>()

/** The package list MainApplication hands React Native when its host is first built. */
fun appPackages(): List<ReactPackage> = handedOver.getOrPut(RuntimeEnvironment.getApplication() as MainApplication) {
  var packages: List<ReactPackage> = emptyList()
  mockStatic(DefaultReactHost::class.java) { call ->
    @Suppress("UNCHECKED_CAST")
    packages = call.arguments[1] as List<ReactPackage>
    mock(ReactHost::class.java)
  }.use { (RuntimeEnvironment.getApplication() as MainApplication).reactHost }
  packages
}

/** JavaScript's side: a React context whose instance is live, recording the events it is sent. */
class Js {
  val events = mutableListOf<Pair<String, Any?>>()
  var activity: Activity? = null
  val context: ReactApplicationContext = spy(BridgeReactContext(RuntimeEnvironment.getApplication()))

  init {
    val emitter = mock(RCTDeviceEventEmitter::class.java)
    doAnswer { synchronized(events) { events.add(it.getArgument<String>(0) to it.getArgument<Any?>(1)) }; null }
      .`when`(emitter).emit(org.mockito.ArgumentMatchers.anyString(), org.mockito.ArgumentMatchers.any())
    doReturn(true).`when`(context).hasActiveReactInstance()
    doReturn(emitter).`when`(context).getJSModule(RCTDeviceEventEmitter::class.java)
    doAnswer { activity }.`when`(context).currentActivity
  }

  /** The named module, created from the app's package list as React Native creates it. */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T =
    appPackages().filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(context) }.first { it.name == name } as T

  fun eventsNamed(name: String): List<Any?> = synchronized(events) { events.filter { it.first == name }.map { it.second } }
}

/** A promise as JavaScript holds it: settled once, with a value or an error code. */
class TestPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  val settled get() = latch.count == 0L

  private fun settle(value: Any?, code: String?, message: String? = null) {
    if (settled) return
    this.value = value
    this.code = code
    this.message = message
    latch.countDown()
  }

  /** Waits for the promise, running the main looper meanwhile as the app's main thread would. */
  fun await(seconds: Long = 15): TestPromise {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!settled && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      latch.await(5, TimeUnit.MILLISECONDS)
    }
    check(settled) { "promise not settled" }
    return this
  }

  override fun resolve(value: Any?) = settle(value, null)
  override fun reject(code: String, message: String?) = settle(null, code, message)
  override fun reject(code: String, throwable: Throwable?) = settle(null, code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code)
  override fun reject(throwable: Throwable) = settle(null, "EUNSPECIFIED")
  override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, "EUNSPECIFIED")
  override fun reject(code: String, userInfo: WritableMap) = settle(null, code)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle(null, code)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(null, code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code)
  @Deprecated("Deprecated in React Native")
  override fun reject(message: String) = settle(null, "EUNSPECIFIED")
}

/** Calls a module method as JavaScript would and waits for its promise. */
fun call(block: (Promise) -> Unit): TestPromise = TestPromise().also(block).await()

/** A value as JavaScript would see it: plain lists and maps. */
fun plain(value: Any?): Any? = when (value) {
  is ReadableArray -> value.toArrayList().map(::plain)
  is ReadableMap -> value.toHashMap().mapValues { plain(it.value) }
  else -> value
}
