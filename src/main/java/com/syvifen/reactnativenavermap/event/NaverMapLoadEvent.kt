/*
 * Carries the map-loaded event to JavaScript as topMapLoaded with an empty payload. Coalescing is
 * off, so no load is merged away.
 */
package com.syvifen.reactnativenavermap.event

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class NaverMapLoadEvent(surfaceId: Int, viewId: Int) :
  Event<NaverMapLoadEvent>(surfaceId, viewId) {
  override fun getEventName(): String = EVENT_NAME

  override fun getEventData(): WritableMap = Arguments.createMap()

  override fun canCoalesce(): Boolean = false

  override fun getCoalescingKey(): Short = 0

  companion object {
    const val EVENT_NAME = "topMapLoaded"
  }
}
