/*
 * Draws a round status button and a transcript panel as accessibility overlay windows through the
 * service's WindowManager. It keeps at most one of each: the bubble is added only when none is
 * held, and the old panel is removed before a new one is added. setState drives the label and
 * colour, which are redrawn only while a bubble exists. Panel buttons close the panel before
 * running the caller's action.
 */
package voice.overlay

import android.accessibilityservice.AccessibilityService
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The floating dictation bubble and the correction panel, drawn as accessibility overlay windows
 * above the app that has focus. Each bubble state has its own colour and word.
 */
class BubbleOverlay(private val service: AccessibilityService) {
  enum class BubbleState(val color: Int, val label: String) {
    IDLE(0xFF1565C0.toInt(), "Talk"),
    RECORDING(0xFFC62828.toInt(), "Stop"),
    PROCESSING(0xFFE65100.toInt(), "Wait"),
    SUCCESS(0xFF2E7D32.toInt(), "Done"),
    ERROR(0xFF6A1B9A.toInt(), "Error"),
  }

  private val windowManager = service.getSystemService(WindowManager::class.java)
  private val density = service.resources.displayMetrics.density
  private var bubble: TextView? = null
  private var panel: View? = null
  private var state = BubbleState.IDLE
  private var onTap: () -> Unit = {}

  fun showBubble(onTap: () -> Unit) {
    this.onTap = onTap
    // The handler is replaced before this check, so calling again while shown swaps the tap action
    // without adding a second window.
    if (bubble != null) return
    // 56 density-independent pixels converted to screen pixels; at density 2.0 this is 112 px
    // square.
    val size = (56 * density).toInt()
    val view = TextView(service).apply {
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
      // Reads the field at click time, so a handler swapped in by a later showBubble call takes
      // effect.
      setOnClickListener { this@BubbleOverlay.onTap() }
    }
    bubble = view
    render()
    windowManager.addView(
      view,
      overlayParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL),
    )
  }

  fun removeBubble() {
    bubble?.let { windowManager.removeView(it) }
    bubble = null
  }

  /**
   * The state is kept even when no bubble is shown, and a later showBubble renders it.
   */
  fun setState(state: BubbleState) {
    this.state = state
    render()
  }

  fun showPanel(text: String, onInsert: () -> Unit, onCopy: () -> Unit, onDismiss: () -> Unit) {
    removePanel()
    val padding = (12 * density).toInt()
    val buttons = LinearLayout(service).apply {
      orientation = LinearLayout.HORIZONTAL
      listOf("Insert" to onInsert, "Copy" to onCopy, "Dismiss" to onDismiss).forEach { (label, action) ->
        addView(
          Button(service).apply {
            this.text = label
            // The panel is removed before the action runs, so the action never sees its own panel
            // still on screen.
            setOnClickListener {
              removePanel()
              action()
            }
          },
        )
      }
    }
    val view = LinearLayout(service).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(padding, padding, padding, padding)
      setBackgroundColor(Color.WHITE)
      addView(TextView(service).apply {
        this.text = text
        setTextColor(Color.BLACK)
      })
      addView(buttons)
    }
    panel = view
    windowManager.addView(
      view,
      overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
    )
  }

  private fun removePanel() {
    panel?.let { windowManager.removeView(it) }
    panel = null
  }

  private fun render() {
    // Does nothing without a bubble; the cast below holds because showBubble gives every bubble a
    // GradientDrawable background.
    val view = bubble ?: return
    view.text = state.label
    view.contentDescription = "Voice typing: ${state.label}"
    (view.background as GradientDrawable).setColor(state.color)
  }

  /**
   * FLAG_NOT_FOCUSABLE keeps key input away from these windows, so the app's field beneath keeps
   * its focus.
   */
  private fun overlayParams(width: Int, height: Int, gravity: Int) =
    WindowManager.LayoutParams(
      width,
      height,
      WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
    ).also { it.gravity = gravity }
}
