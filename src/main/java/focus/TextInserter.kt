package focus

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo

object TextInserter {
  /**
   * Types text into the field in place of its selection (at the end when the field reports none)
   * and puts the cursor after it. A field that refuses ACTION_SET_TEXT gets the text pasted from
   * the clipboard. Answers whether the field took the text.
   */
  fun insert(context: Context, node: AccessibilityNodeInfo, text: String): Boolean {
    val current = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
    val anchor = node.textSelectionStart
    val focus = node.textSelectionEnd
    val (start, end) = if (anchor in 0..current.length && focus in 0..current.length) {
      minOf(anchor, focus) to maxOf(anchor, focus)
    } else {
      current.length to current.length
    }
    val updated = current.substring(0, start) + text + current.substring(end)
    val setText = Bundle().apply {
      putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, updated)
    }
    if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, setText)) {
      val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
      clipboard.setPrimaryClip(ClipData.newPlainText("GardeLix transcript", text))
      return node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
    }
    val cursor = start + text.length
    node.performAction(
      AccessibilityNodeInfo.ACTION_SET_SELECTION,
      Bundle().apply {
        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursor)
        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursor)
      },
    )
    return true
  }
}
