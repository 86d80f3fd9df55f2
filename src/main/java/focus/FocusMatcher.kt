package focus

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/** How the field focused now relates to the captured one. */
sealed class FocusMatch {
  data object Same : FocusMatch()

  data object Changed : FocusMatch()

  data object Lost : FocusMatch()
}

object FocusMatcher {
  /**
   * Identifies a field by its window, app, class, view id and place on screen, never by its text,
   * which changes as the user types.
   */
  fun fingerprint(node: AccessibilityNodeInfo): String {
    val bounds = Rect().also { node.getBoundsInScreen(it) }
    return listOf(
      node.windowId,
      node.packageName,
      node.className,
      node.viewIdResourceName,
      bounds.flattenToString(),
    ).joinToString("|")
  }

  fun match(fingerprint: String, node: AccessibilityNodeInfo?): FocusMatch = when {
    node == null || !node.isEditable -> FocusMatch.Lost
    fingerprint(node) == fingerprint -> FocusMatch.Same
    else -> FocusMatch.Changed
  }
}
