/*
 * Drives whole dictations through the accessibility service, bubble, capture activity and
 * recording service against a local transcription server, with a microphone that speaks for ten
 * seconds unless a test sets otherwise. Each test checks what reaches the user: bubble label,
 * field text, correction panel, clipboard, toasts and the saved last error, and that no WAV file
 * stays in the cache.
 */
package com.gardelix.app

import android.Manifest
import android.content.ClipboardManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.transcription.DeviceAccess
import com.gardelix.app.accessibility.GardeLixAccessibilityService
import com.gardelix.app.audio.RecordingForegroundService
import com.gardelix.app.capture.VoiceCaptureActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import server.TranscriptionServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFocusSearch::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class VoiceTypingTest {
  private lateinit var server: TranscriptionServer
  private val app = RuntimeEnvironment.getApplication()
  private val settings = app.getSharedPreferences("gardelix_settings", 0)

  @Before
  fun startServer() {
    server = Host.startServer()
    Host.microphone(speechMs = 10_000)
  }

  @After
  fun stopServer() = server.stop()

  /**
   * The panel's second child is the button row; the button is picked by its label and throws when
   * none matches.
   */
  private fun button(panel: LinearLayout, label: String) =
    (panel.getChildAt(1) as LinearLayout).let { row ->
      (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == label }
    }

  /** The service connected, the microphone allowed and an empty note field focused. */
  private fun readyOverANote(): Pair<GardeLixAccessibilityService, AccessibilityNodeInfo> {
    Host.grantMicrophone()
    val service = Host.connectService()
    val field = Host.field("note")
    Host.focus(service, field, focused = field)
    return service to field
  }

  @Test
  fun bubbleShowsOverAFocusedEditableFieldOnly() {
    val service = Host.connectService()
    val note = Host.field("note")
    val pin = Host.field("pin", password = true)
    Host.focus(service, note, pin, focused = note)
    assertEquals("Talk", Host.bubble(service)!!.text)
    // The pin field is a password field, so focusing it hides the bubble just as focusing nothing
    // does.
    Host.focus(service, note, pin, focused = pin)
    assertNull(Host.bubble(service))
    Host.focus(service, note, pin, focused = null)
    assertNull(Host.bubble(service))
    // With the bubbleEnabled setting off, no bubble appears even over the note field.
    settings.edit().putBoolean("bubbleEnabled", false).commit()
    Host.focus(service, note, pin, focused = note)
    assertNull(Host.bubble(service))
  }

  @Test
  fun dictationTypesTheTranscriptIntoTheFocusedField() {
    val (service, field) = readyOverANote()
    // Text already in the field stays, and the transcript follows it.
    field.text = "Dear Sam, "
    Host.dictate(service, speakMs = 1_000) { assertEquals("Stop", Host.bubble(service)!!.text) }
    // The server hears just over one second, declared as 2 after rounding up, in language auto
    // since none is set.
    assertTrue(field.text.toString(), field.text.matches(Regex("Dear Sam, Heard 1\\.\\d+ seconds \\(2 declared\\) of 16000 Hz audio on 1 channel\\(s\\) in auto")))
    assertEquals("Done", Host.bubble(service)!!.text)
    // No WAV file stays in the cache once the dictation ends.
    assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.endsWith(".wav") })
  }

  @Test
  fun recordingStopsOnSilenceStopActionAndTimeLimitAndFailsWhenTooShort() {
    val (service, field) = readyOverANote()

    // Speech stops after 1 second, so silence ends the recording with no second tap.
    Host.microphone(speechMs = 1_000)
    Host.startDictation(service)
    Host.idleUntil { field.text.isNotEmpty() }
    assertTrue(field.text.startsWith("Heard "))

    field.text = ""
    Host.microphone(speechMs = 60_000)
    val recording = Host.startDictation(service)
    Thread.sleep(600)
    // The foreground notification carries a single action, Stop, and sending it ends the
    // recording.
    val stop = shadowOf(recording.get()).lastForegroundNotification.actions.single()
    assertEquals("Stop", stop.title)
    stop.actionIntent.send()
    Host.deliverService(recording)
    Host.idleUntil { field.text.isNotEmpty() }

    field.text = ""
    // With a 5-second limit the bubble still reads Stop after 9 seconds of looper time, and the
    // recording ends within the next second.
    settings.edit().putInt("maxRecordingSeconds", 5).commit()
    Host.startDictation(service)
    Thread.sleep(600)
    Host.idleFor(Duration.ofSeconds(9))
    assertEquals("Stop", Host.bubble(service)!!.text)
    Host.idleFor(Duration.ofSeconds(1))
    Host.idleUntil { field.text.isNotEmpty() }

    // Tapping again at once leaves too little audio, and the bubble shows Error.
    val tooShort = Host.startDictation(service)
    Host.bubble(service)!!.performClick()
    Host.deliverService(tooShort)
    assertEquals("Error", Host.bubble(service)!!.text)
  }

  @Test
  fun cancelDeletesTheRecordingAndSendsNothing() {
    val (service, field) = readyOverANote()
    val recording = Host.startDictation(service)
    Thread.sleep(700)
    // Interrupting the service mid-recording cancels it: nothing is typed and no WAV file remains.
    service.onInterrupt()
    Host.deliverService(recording)
    Host.idleFor(Duration.ofSeconds(2))
    assertEquals("", field.text.toString())
    assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.endsWith(".wav") })
  }

  @Test
  fun correctionPanelInsertsCopiesOrDismisses() {
    Host.grantMicrophone()
    val service = Host.connectService()
    val note = Host.field("note")
    val title = Host.field("title")
    Host.focus(service, note, title, focused = note)
    // Focus moves to the title field while recording, so the transcript goes to the panel instead
    // of the note.
    Host.dictate(service) { Host.focus(service, note, title, focused = title) }
    val panel = Host.panel(service)!!
    val transcript = (panel.getChildAt(0) as TextView).text
    assertTrue(transcript.startsWith("Heard "))
    // Insert types into the field focused now, leaves the note empty and closes the panel.
    button(panel, "Insert").performClick()
    assertEquals(transcript, title.text)
    assertEquals("", note.text.toString())
    assertNull(Host.panel(service))

    Host.focus(service, note, title, focused = note)
    // With no field focused, Copy puts the transcript on the clipboard.
    Host.dictate(service) { Host.focus(service, note, title, focused = null) }
    button(Host.panel(service)!!, "Copy").performClick()
    val clipboard = app.getSystemService(ClipboardManager::class.java)
    assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("Heard "))

    Host.focus(service, note, title, focused = note)
    Host.dictate(service) { Host.focus(service, note, title, focused = title) }
    // Dismiss closes the panel and types nothing.
    button(Host.panel(service)!!, "Dismiss").performClick()
    assertNull(Host.panel(service))
    assertEquals("", note.text.toString())
  }

  @Test
  fun missingMicrophonePermissionShowsErrorAndRecordsNothing() {
    val service = Host.connectService()
    val field = Host.field("note")
    Host.focus(service, field, focused = field)
    // Without the microphone permission a tap shows Error and starts no capture activity.
    Host.bubble(service)!!.performClick()
    assertEquals("Error", Host.bubble(service)!!.text)
    assertNull(shadowOf(app).nextStartedActivity)

    Host.grantMicrophone()
    Host.idleFor(Duration.ofSeconds(2))
    Host.bubble(service)!!.performClick()
    // The permission is withdrawn after the tap but before the capture activity starts, so it
    // shows Error and asks the recording service to cancel.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    Robolectric.buildActivity(VoiceCaptureActivity::class.java, shadowOf(service).nextStartedActivity).setup()
    Host.idle()
    assertEquals("Error", Host.bubble(service)!!.text)
    assertEquals(RecordingForegroundService.ACTION_CANCEL_RECORDING, shadowOf(app).nextStartedService.action)
  }

  @Test
  fun serverErrorsAndWarningsReachTheUser() {
    val (service, field) = readyOverANote()
    // A token the server does not know fails the dictation, and the server's message is saved as
    // lastError and shown in a toast.
    DeviceAccess.storeToken(app, "https://localhost:${Host.PORT}", "ab".repeat(32))
    Host.dictate(service)
    assertEquals("Error", Host.bubble(service)!!.text)
    assertEquals("Unknown device token", settings.getString("lastError", null))
    assertEquals("GardeLix: Unknown device token. Check Settings → Server.", ShadowToast.getTextOfLatestToast())

    // With the token cleared and language bn, the transcript is still typed, but the correction
    // warning is saved and toasted.
    app.getSharedPreferences("gardelix_device_access", 0).edit().clear().commit()
    settings.edit().putString("language", "bn").commit()
    Host.dictate(service)
    assertTrue(field.text.endsWith(" in bn"))
    assertEquals("No correction for bn", settings.getString("lastError", null))
    assertEquals("Correction unavailable; original transcript used.", ShadowToast.getTextOfLatestToast())
  }
}
