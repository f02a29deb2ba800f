package com.alritor.health

import android.content.Context
import android.util.Log
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.OkHttpClient

/**
 * RN 이 fetch/WebSocket 에 쓰는 OkHttp 클라이언트를 **앱 단일 공유 인스턴스**로 대체한다.
 *
 *  - 프로세스당 OkHttpClient 를 **하나**만 두고 팩토리로 돌려줘 연결 풀을 공유한다.
 *  - 2s 넘게 걸렸거나 실패한 요청만 연결 단계별로 로깅한다.
 */
object RunwayHttpClient {
  private const val TAG = "RunWayHttp"
  /**
   * Compared against the total call time. A call taking exactly 2000 ms is logged.
   */
  private const val SLOW_MS = 2_000L

  @Volatile
  private var shared: OkHttpClient? = null

  /**
   * 앱 부팅 때 1회 호출 — RN 요청 클라이언트 팩토리를 이 공유 인스턴스로 교체한다. 공유 인스턴스는
   * 팩토리가 처음 불릴 때 만든다.
   */
  fun install(context: Context) {
    // Only the application context is captured, so the factory never holds an Activity.
    val app = context.applicationContext
    OkHttpClientProvider.setOkHttpClientFactory {
      // Double-checked with the @Volatile field: concurrent first calls still create a single
      // client, and later calls skip the lock.
      shared ?: synchronized(this) {
        shared ?: create(app).also { shared = it }
      }
    }
  }

  /**
   * RN 기본 빌더(OkHttpClientProvider.createClientBuilder) 위에 타임아웃·연결 풀·타이밍 리스너를 얹어
   * 새 클라이언트를 만든다.
   */
  fun create(context: Context): OkHttpClient =
    OkHttpClientProvider
      .createClientBuilder(context)
      .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
      .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
      .writeTimeout(WRITE_TIMEOUT_S, TimeUnit.SECONDS)
      // 유휴 소켓은 최대 5개, IDLE_KEEP_ALIVE_S 동안 유지한다.
      .connectionPool(ConnectionPool(5, IDLE_KEEP_ALIVE_S, TimeUnit.SECONDS))
      .eventListenerFactory { TimingListener() }
      .build()

  /**
   * A new listener is created per call, so these fields hold one call's state and are not shared
   * between calls.
   */
  private class TimingListener : EventListener() {
    private var startNs = 0L
    private var responseNs = 0L
    private var newConnection = false

    override fun callStart(call: Call) {
      startNs = System.nanoTime()
    }

    // 새 연결이 열릴 때만 불린다 — 풀에서 재사용하면 불리지 않는다.
    override fun connectStart(
      call: Call,
      inetSocketAddress: InetSocketAddress,
      proxy: Proxy,
    ) {
      // Stays true once set, even if a later attempt for the same call reuses a pooled connection.
      newConnection = true
    }

    override fun responseHeadersStart(call: Call) {
      responseNs = System.nanoTime()
    }

    override fun callEnd(call: Call) = report(call, null)

    override fun callFailed(call: Call, ioe: IOException) = report(call, ioe)

    // 숫자·UUID 경로 세그먼트를 {id} 로 마스킹 — 개인 id 가 로그에 남지 않게.
    private fun maskIds(path: String): String =
      path.split('/').joinToString("/") { if (ID_PART.matches(it)) "{id}" else it }

    // Returns -1 when either timestamp was never recorded, e.g. firstByte=-1ms for a call that
    // failed before headers. A gap of 2_500_000_000 ns gives 2500 ms.
    private fun ms(
      fromNs: Long,
      toNs: Long,
    ): Long = if (fromNs == 0L || toNs == 0L) -1L else (toNs - fromNs) / 1_000_000

    private fun report(
      call: Call,
      error: IOException?,
    ) {
      val totalMs = ms(startNs, System.nanoTime())
      // 빠른 성공 요청은 소음이라 삼킨다 — 느린 것/실패만 남긴다.
      if (error == null && totalMs < SLOW_MS) return
      val request = call.request()
      Log.i(
        TAG,
        "${request.method} ${maskIds(request.url.encodedPath)} total=${totalMs}ms " +
          "connection=${if (newConnection) "new" else "reused"} " +
          "firstByte=${ms(startNs, responseNs)}ms" +
          (if (error != null) " failed=${error.javaClass.simpleName}" else ""),
      )
    }
  }

  /**
   * Matches a whole segment that is all digits or a 36-character UUID shape: 8 hex digits, a
   * hyphen, then 27 hex digits or hyphens. "/runs/42/comments" logs as "/runs/{id}/comments".
   */
  private val ID_PART = Regex("[0-9]+|[0-9a-fA-F]{8}-[0-9a-fA-F-]{27}")

  private const val CONNECT_TIMEOUT_S = 10L
  private const val READ_TIMEOUT_S = 60L
  private const val WRITE_TIMEOUT_S = 30L

  private const val IDLE_KEEP_ALIVE_S = 10L
}
