package com.alritor.health

import android.view.View

/**
 * 러닝 루트 뷰가 백그라운드→포그라운드로 돌아온 뒤 다시 레이아웃·드로잉을 요청한다.
 *
 * 조건:
 *  - 그 전에 백그라운드로 갔다(onBackground);
 *  - 포그라운드 포커스를 받았다(= 창이 실제로 화면에 올라왔다);
 *  - 러닝이 진행 중이다(일반 화면은 건드리지 않는다).
 */
internal class RunWindowRecovery(private val root: View) {
  private var needsDraw = false
  private var disposed = false

  private val redraw =
    Runnable {
      // Rechecked when the frame runs, since the view may have been detached or hidden after
      // posting. Clearing needsDraw limits this to one redraw per background trip.
      if (!disposed && needsDraw && root.isAttachedToWindow && root.windowVisibility == View.VISIBLE) {
        needsDraw = false
        root.requestLayout()
        root.invalidate()
      }
    }

  /** 백그라운드 전환 시 대기 중인 다시 그리기를 취소하고, 복귀 후 다시 그려야 함을 표시한다. */
  fun onBackground() {
    root.removeCallbacks(redraw)
    needsDraw = true
  }

  /**
   * 포커스 변화. 포커스를 얻었고 러닝 중이며 다시 그려야 하면 다음 애니메이션 프레임에 다시 그린다.
   */
  fun onFocus(hasFocus: Boolean, runActive: Boolean) {
    // Removing first keeps at most one redraw pending.
    root.removeCallbacks(redraw)
    if (!disposed && hasFocus && runActive && needsDraw) {
      root.postOnAnimation(redraw)
    }
  }

  fun dispose() {
    disposed = true
    root.removeCallbacks(redraw)
  }
}
