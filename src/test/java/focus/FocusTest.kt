package focus

import android.content.ClipboardManager
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.gardelix.app.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun matcherTellsSameChangedAndLost() {
    val note = Host.field("note", text = "before")
    val fingerprint = FocusMatcher.fingerprint(note)
    note.text = "typed since"
    assertEquals(FocusMatch.Same, FocusMatcher.match(fingerprint, note))
    assertEquals(FocusMatch.Changed, FocusMatcher.match(fingerprint, Host.field("title")))
    val moved = Host.field("note").apply { setBoundsInScreen(Rect(0, 400, 100, 450)) }
    assertEquals(FocusMatch.Changed, FocusMatcher.match(fingerprint, moved))
    assertEquals(FocusMatch.Lost, FocusMatcher.match(fingerprint, null))
    assertEquals(FocusMatch.Lost, FocusMatcher.match(fingerprint, note.apply { isEditable = false }))
  }

  @Test
  fun inserterReplacesTheSelectionAndPutsTheCursorAfterIt() {
    val field = Host.field("note", text = "Hello world!")
    field.setTextSelection(6, 11)
    assertTrue(TextInserter.insert(context, field, "there"))
    assertEquals("Hello there!", field.text.toString())
    val (action, arguments) = shadowOf(field).performedActionsWithArgs.last().let { it.first to it.second }
    assertEquals(AccessibilityNodeInfo.ACTION_SET_SELECTION, action)
    assertEquals(11, arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT))

    val hinted = Host.field("title", text = "Title").apply { isShowingHintText = true }
    hinted.setTextSelection(-1, -1)
    assertTrue(TextInserter.insert(context, hinted, "Notes"))
    assertEquals("Notes", hinted.text.toString())
  }

  @Test
  fun inserterPastesWhenTheFieldRefusesTextAndSaysWhetherItTookIt() {
    val field = Host.field("note")
    shadowOf(field).setOnPerformActionListener { action, _ -> action == AccessibilityNodeInfo.ACTION_PASTE }
    assertTrue(TextInserter.insert(context, field, "pasted"))
    assertEquals("pasted", context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    shadowOf(field).setOnPerformActionListener { _, _ -> false }
    assertFalse(TextInserter.insert(context, field, "lost"))
  }
}
