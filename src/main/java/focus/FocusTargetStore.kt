package focus

import android.view.accessibility.AccessibilityNodeInfo

/** What is kept of the field that was focused when dictation started. */
data class FocusSnapshot(val fingerprint: String)

/** Holds the dictation target between the bubble tap and the transcript's arrival. */
class FocusTargetStore private constructor() {
  @Volatile private var current: FocusSnapshot? = null

  fun capture(node: AccessibilityNodeInfo) {
    current = FocusSnapshot(FocusMatcher.fingerprint(node))
  }

  fun snapshot(): FocusSnapshot? = current

  fun clear() {
    current = null
  }

  companion object {
    val instance = FocusTargetStore()
  }
}
