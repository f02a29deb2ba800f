package com.alritor.health

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper
import java.io.File
import java.io.FileOutputStream

class ScreenCaptureModule(private val app: ReactApplicationContext) :
  ReactContextBaseJavaModule(app) {

  override fun getName() = "RunwayScreenCapture"

  // Copies the whole window with PixelCopy, crops it to the view and saves it
  // as a PNG in the cache directory; resolves with the file's path.
  @ReactMethod
  fun captureView(reactTag: Double, promise: Promise) {
    // PixelCopy.Request.Builder.ofWindow exists only from API 34, so older devices are rejected
    // before any UI work.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      promise.reject("UNSUPPORTED", "Window capture needs Android 14")
      return
    }

    // Tags from JavaScript arrive as Double; the UI manager takes an Int.
    val tag = reactTag.toInt()
    UiThreadUtil.runOnUiThread {
      // Resolving a tag that is no longer known may throw; that counts as no view.
      val view = try {
        UIManagerHelper.getUIManagerForReactTag(app, tag)?.resolveView(tag)
      } catch (_: RuntimeException) {
        null
      }
      // A zero width or height would leave nothing to crop, and Bitmap.createBitmap rejects sizes
      // below one.
      if (view == null || !view.isAttachedToWindow || view.width == 0 || view.height == 0) {
        promise.reject("NO_VIEW", "The view to capture is not shown")
        return@runOnUiThread
      }

      // The view is read here on the UI thread. The copy's result is delivered
      // on the main looper, and cropping and saving run on a separate thread.
      val location = IntArray(2)
      // These are window coordinates, matching the whole-window bitmap that PixelCopy returns.
      view.getLocationInWindow(location)
      val width = view.width
      val height = view.height
      val request = try {
        PixelCopy.Request.Builder.ofWindow(view).build()
      } catch (error: RuntimeException) {
        promise.reject("CAPTURE_FAILED", "The window could not be copied", error)
        return@runOnUiThread
      }

      PixelCopy.request(request, { Handler(Looper.getMainLooper()).post(it) }, { result ->
        if (result.status != PixelCopy.SUCCESS) {
          promise.reject("CAPTURE_FAILED", "PixelCopy status ${result.status}")
          return@request
        }

        Thread {
          try {
            val picture = crop(result.bitmap, location[0], location[1], width, height)
            promise.resolve(save(picture))
          } catch (error: Exception) {
            promise.reject("CAPTURE_FAILED", "The picture could not be saved", error)
          }
        }.start()
      })
    }
  }

  private fun crop(window: Bitmap, left: Int, top: Int, width: Int, height: Int): Bitmap {
    // Clamping keeps the crop inside the window: in a 1080-pixel-wide window, a view at left 1000
    // with width 200 gives x 1000 and w 80.
    val x = left.coerceIn(0, window.width - 1)
    val y = top.coerceIn(0, window.height - 1)
    val w = width.coerceAtMost(window.width - x)
    val h = height.coerceAtMost(window.height - y)
    // A full-window crop returns the window bitmap itself.
    if (x == 0 && y == 0 && w == window.width && h == window.height) return window
    return Bitmap.createBitmap(window, x, y, w, h)
  }

  private fun save(bitmap: Bitmap): String {
    // createTempFile picks a new name on each call, so captures do not overwrite one another.
    val file = File.createTempFile("runway-replay-", ".png", app.cacheDir)
    FileOutputStream(file).use { out ->
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    return file.absolutePath
  }
}
