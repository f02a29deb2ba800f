package com.alritor.health.watch

import org.json.JSONObject

/** One decoded wire envelope. */
data class SessionEnvelope(
  val type: String,
  val messageId: String,
  val replyTo: String?,
  val senderDeviceId: String?,
  val sessionId: String,
  val payload: JSONObject,
)
