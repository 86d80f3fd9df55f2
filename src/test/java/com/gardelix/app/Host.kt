package com.gardelix.app

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.gardelix.app.accessibility.GardeLixAccessibilityService
import com.gardelix.app.audio.RecordingForegroundService
import com.gardelix.app.capture.VoiceCaptureActivity
import java.io.File
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import server.TranscriptionServer

/**
 * The host's part of the runs: the device's keystore and the server stand-ins, the active window's
 * fields, the microphone, and the system starting the activity and services that the app asks for.
 */
object Host {
  const val PORT = 47443

  fun startServer(): TranscriptionServer {
    AndroidKeyStoreProvider.install()
    return TranscriptionServer(PORT).start()
  }

  /** Binds the accessibility service as the system does once the user turns it on. */
  fun connectService(): GardeLixAccessibilityService {
    val service = Robolectric.setupService(GardeLixAccessibilityService::class.java)
    val connected = GardeLixAccessibilityService::class.java.superclass.getDeclaredMethod("onServiceConnected")
    connected.isAccessible = true
    connected.invoke(service)
    return service
  }

  fun grantMicrophone() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
  }

  /** A text field in the active window that takes ACTION_SET_TEXT as a real field would. */
  fun field(id: String, text: String = "", password: Boolean = false): AccessibilityNodeInfo {
    val node = AccessibilityNodeInfo.obtain()
    node.packageName = "com.example.notes"
    node.className = "android.widget.EditText"
    node.viewIdResourceName = "com.example.notes:id/$id"
    node.isEditable = true
    node.isFocusable = true
    node.isPassword = password
    node.text = text
    shadowOf(node).setOnPerformActionListener { action, arguments ->
      if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
        node.text = arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
      }
      true
    }
    return node
  }

  /** Shows a window whose input focus is [focused] (none when null). */
  fun focus(service: GardeLixAccessibilityService, vararg fields: AccessibilityNodeInfo, focused: AccessibilityNodeInfo?) {
    val root = AccessibilityNodeInfo.obtain()
    fields.forEach {
      it.isFocused = it === focused
      shadowOf(root).addChild(it)
    }
    shadowOf(service).setRootInActiveWindow(root)
    service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED))
  }

  private fun windows(service: GardeLixAccessibilityService) =
    Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

  fun bubble(service: GardeLixAccessibilityService) = windows(service).filterIsInstance<TextView>().firstOrNull()

  /** Speech-level samples for the first [speechMs] of each recording, quiet ones after, paced as a real microphone. */
  fun microphone(speechMs: Long) {
    val sources = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
    ShadowAudioRecord.setSourceProvider { record ->
      sources.getOrPut(record) {
        var deliveredMs = 0L
        object : ShadowAudioRecord.AudioRecordSource {
          override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            val chunkMs = size * 1000L / 32_000
            Thread.sleep(chunkMs)
            val level = if (deliveredMs < speechMs) 8_000 else 100
            deliveredMs += chunkMs
            for (i in offset until offset + size - 1 step 2) {
              val sample = if ((i / 2) % 2 == 0) level else -level
              data[i] = sample.toByte()
              data[i + 1] = (sample shr 8).toByte()
            }
            return size
          }
        }
      }
    }
  }

  /** One second of 16 kHz mono 16-bit PCM at [level], behind a 44-byte WAV header. */
  fun wav(level: Int): File {
    val header = "RIFF\u0000\u0000\u0000\u0000WAVEfmt \u0010\u0000\u0000\u0000\u0001\u0000\u0001\u0000\u0080\u003e\u0000\u0000\u0000\u007d\u0000\u0000\u0002\u0000\u0010\u0000data\u0000\u007d\u0000\u0000"
      .toByteArray(Charsets.ISO_8859_1)
    val pcm = ByteArray(32_000) { i -> if (i % 2 == 0) level.toByte() else (level shr 8).toByte() }
    return File.createTempFile("test", ".wav", RuntimeEnvironment.getApplication().cacheDir).apply { writeBytes(header + pcm) }
  }

  /** Starts the next service intent the app sent, as the system would. */
  fun deliverService(controller: ServiceController<RecordingForegroundService>?): ServiceController<RecordingForegroundService> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val started = controller ?: Robolectric.buildService(RecordingForegroundService::class.java, intent).create()
    started.withIntent(intent).startCommand(0, 1)
    idle()
    return started
  }

  /** Bubble tap to RECORDING_STARTED: the capture activity, then the recording service. */
  fun startDictation(service: GardeLixAccessibilityService): ServiceController<RecordingForegroundService> {
    bubble(service)!!.performClick()
    val capture = shadowOf(service).nextStartedActivity
    Robolectric.buildActivity(VoiceCaptureActivity::class.java, capture).setup()
    return deliverService(null)
  }

  /** Speaks for [speakMs], taps the bubble again and waits until the transcript has been handled. */
  fun dictate(service: GardeLixAccessibilityService, speakMs: Long = 700, whileRecording: () -> Unit = {}) {
    val recording = startDictation(service)
    Thread.sleep(speakMs)
    whileRecording()
    bubble(service)!!.performClick()
    deliverService(recording)
    idleUntil { bubble(service)!!.text != "Wait" }
  }

  fun panel(service: GardeLixAccessibilityService) = windows(service).filterIsInstance<LinearLayout>().firstOrNull()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

  /** Runs the main looper until [done] holds, as the app's threads post back to it. */
  fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(20)
      idleFor(Duration.ofMillis(20))
    }
  }
}

/** Finds input focus in the window that a test shows; on a device the system asks the target app. */
@Implements(AccessibilityNodeInfo::class)
class ShadowFocusSearch : ShadowAccessibilityNodeInfo() {
  @RealObject private lateinit var node: AccessibilityNodeInfo

  @Implementation
  protected fun findFocus(focus: Int): AccessibilityNodeInfo? {
    if (node.isFocused) return node
    return (0 until node.childCount).firstNotNullOfOrNull { node.getChild(it)?.findFocus(focus) }
  }
}
