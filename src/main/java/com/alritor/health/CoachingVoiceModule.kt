/*
 * Exposes a React Native module that speaks trimmed sentences with TextToSpeech and creates the
 * engine only on the first speak call. A state machine guarded by lock goes from IDLE to STARTING;
 * onReady then moves it to READY or UNAVAILABLE, depending on whether Korean can be set. A
 * sentence that arrives while the engine is starting is held in waiting and spoken once it is
 * ready; a later one replaces it. Each read requests ducking transient focus and tags the
 * utterance with a fresh id. The progress listener releases focus only when the finished id is
 * still current, and invalidate shuts the engine and returns to IDLE.
 */
package com.alritor.health

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale

/** Speaks short coaching sentences through TextToSpeech while holding transient audio focus. */
class CoachingVoiceModule(
  private val app: ReactApplicationContext,
) : ReactContextBaseJavaModule(app) {
  private val lock = Any()
  private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()
  private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
    .setAudioAttributes(attributes)
    .build()

  private var tts: TextToSpeech? = null
  private var state = State.IDLE
  private var waiting: String? = null
  private var current: String? = null
  private var sequence = 0L

  override fun getName() = "CoachingVoice"

  @ReactMethod
  fun speak(text: String, promise: Promise) {
    val sentence = text.trim()
    if (sentence.isEmpty()) return promise.resolve(false)
    synchronized(lock) {
      when (state) {
        State.UNAVAILABLE -> promise.resolve(false)
        // Resolves with whether the engine accepted the utterance, not with whether it was heard.
        State.READY -> promise.resolve(read(sentence))
        State.STARTING -> { waiting = sentence; promise.resolve(true) }
        State.IDLE -> {
          waiting = sentence
          start()
          // This is true whenever the engine constructor did not throw. The language check runs
          // later in onReady, so true does not promise speech.
          promise.resolve(state != State.UNAVAILABLE)
        }
      }
    }
  }

  @ReactMethod
  fun stop() {
    synchronized(lock) {
      waiting = null
      current = null
      tts?.stop()
      audio.abandonAudioFocusRequest(focus)
    }
  }

  override fun invalidate() {
    synchronized(lock) {
      waiting = null
      current = null
      tts?.stop()
      tts?.shutdown()
      tts = null
      state = State.IDLE
      audio.abandonAudioFocusRequest(focus)
    }
    super.invalidate()
  }

  private fun start() {
    state = State.STARTING
    tts = try { TextToSpeech(app) { onReady(it) } } catch (_: Exception) { null }
    if (tts == null) { state = State.UNAVAILABLE; waiting = null }
  }

  private fun onReady(status: Int) = synchronized(lock) {
    val engine = tts ?: return@synchronized
    // Ignores the callback unless startup is still pending; start may already have set
    // UNAVAILABLE.
    if (state != State.STARTING) return@synchronized
    val language = if (status == TextToSpeech.SUCCESS) engine.setLanguage(Locale.KOREAN) else TextToSpeech.LANG_NOT_SUPPORTED
    if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
      state = State.UNAVAILABLE
      waiting = null
      engine.shutdown()
      tts = null
      return@synchronized
    }
    engine.setAudioAttributes(attributes)
    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String?) = Unit
      override fun onDone(utteranceId: String?) = finished(utteranceId)
      override fun onStop(utteranceId: String?, interrupted: Boolean) = finished(utteranceId)
      @Deprecated("Deprecated in Java")
      override fun onError(utteranceId: String?) = finished(utteranceId)
      override fun onError(utteranceId: String?, errorCode: Int) = finished(utteranceId)
    })
    state = State.READY
    waiting?.let { read(it) }
    waiting = null
  }

  private fun read(sentence: String): Boolean {
    val engine = tts ?: return false
    // Ids grow per call, so "coaching-1" and then "coaching-2"; this lets finished tell a stale
    // callback from the current one.
    val id = "coaching-${++sequence}"
    current = id
    audio.requestAudioFocus(focus)
    // QUEUE_FLUSH cuts off any utterance still playing. Its onStop then arrives with the older id,
    // which finished ignores, so focus stays held.
    val queued = engine.speak(sentence, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS
    if (!queued) {
      current = null
      audio.abandonAudioFocusRequest(focus)
    }
    return queued
  }

  private fun finished(utteranceId: String?) = synchronized(lock) {
    // Null or outdated ids leave focus in place for the utterance now playing.
    if (utteranceId != null && utteranceId == current) {
      current = null
      audio.abandonAudioFocusRequest(focus)
    }
  }

  private enum class State { IDLE, STARTING, READY, UNAVAILABLE }
}
