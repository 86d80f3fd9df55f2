package com.gardelix.app.accessibility

import focus.FocusMatch
import focus.FocusMatcher
import focus.FocusSnapshot
import focus.FocusTargetStore
import focus.TextInserter

import app.transcription.TranscriptionClient

import voice.overlay.BubbleOverlay

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.gardelix.app.audio.RecordingForegroundService
import com.gardelix.app.capture.VoiceCaptureActivity

import java.io.File

import kotlin.concurrent.thread

class GardeLixAccessibilityService : AccessibilityService() {
  private val mainHandler = Handler(Looper.getMainLooper())
  private lateinit var overlay: BubbleOverlay
  private var receiverRegistered = false
  private var recording = false
  private var transcribing = false
  private var recordingStartedAt: Long? = null
  private var autoStopArmed = false

  override fun onServiceConnected() {
    super.onServiceConnected()
    overlay = BubbleOverlay(this)
    if (!receiverRegistered) {
      ContextCompat.registerReceiver(
        this,
        eventReceiver,
        IntentFilter().apply {
          addAction(RecordingForegroundService.EVENT_RECORDING_STARTED)
          addAction(RecordingForegroundService.EVENT_RECORDING_FINISHED)
          addAction(RecordingForegroundService.EVENT_RECORDING_FAILED)
        },
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      receiverRegistered = true
    }
  }

  private fun startRecording() {
    if (transcribing) return
    if (recording) {
      stopRecording()
      return
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      showError()
      return
    }
    val target = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
    if (target == null || !target.isEditable || target.isPassword) {
      showError()
      return
    }
    FocusTargetStore.instance.capture(target)
    runCatching {
      recording = true
      autoStopArmed = false
      recordingStartedAt = null
      overlay.setState(BubbleOverlay.BubbleState.RECORDING)
      startActivity(Intent(this, VoiceCaptureActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      mainHandler.postDelayed(recordingTimeout, 5_000)
    }.onFailure {
      recording = false
      FocusTargetStore.instance.clear()
      showError()
    }
  }

  private fun findEditableFocus(event: AccessibilityEvent?): AccessibilityNodeInfo? {
    val eventSource = event?.source?.takeIf { it.isFocused && it.isEditable }
    if (eventSource != null) return eventSource
    val root = rootInActiveWindow ?: return null
    return root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
  }

  private fun showError() {
    overlay.setState(BubbleOverlay.BubbleState.ERROR)
    mainHandler.postDelayed({ if (!recording) overlay.setState(BubbleOverlay.BubbleState.IDLE) }, 1_200)
  }

  private fun showSuccess() {
    overlay.setState(BubbleOverlay.BubbleState.SUCCESS)
    mainHandler.postDelayed({ if (!recording) overlay.setState(BubbleOverlay.BubbleState.IDLE) }, 650)
  }

  private fun showCorrectionPrompt(text: String) {
    overlay.setState(BubbleOverlay.BubbleState.IDLE)
    overlay.showPanel(
      text = text,
      onInsert = { insertTextIntoFocus(text) },
      onCopy = { copyAndAcknowledge(text) },
      onDismiss = { dismissPrompt() },
    )
  }

  private fun insertTextIntoFocus(text: String) {
    val target = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
    if (target == null || !target.isEditable || target.isPassword) {
      showError()
      return
    }
    if (TextInserter.insert(this, target, text)) {
      showSuccess()
    } else {
      showError()
    }
  }

  private fun copyAndAcknowledge(text: String) {
    copyToClipboard(text)
    showSuccess()
  }

  private fun dismissPrompt() {
    overlay.setState(BubbleOverlay.BubbleState.IDLE)
  }

  private val recordingTimeout = Runnable {
    if (recording) {
      cancelRecording()
      showError()
    }
  }

  private val autoStopPoller = object : Runnable {
    override fun run() {
      if (!recording) return
      val startedAt = recordingStartedAt
      if (autoStopArmed && startedAt != null && System.currentTimeMillis() - startedAt >= 2_000L) {
        stopRecording()
        return
      }
      mainHandler.postDelayed(this, 250)
    }
  }

  private val stopRecordingTask = Runnable {
    stopRecording()
  }

  private fun stopRecording() {
    if (!recording) return
    recording = false
    mainHandler.removeCallbacks(stopRecordingTask)
    mainHandler.removeCallbacks(autoStopPoller)
    transcribing = true
    overlay.setState(BubbleOverlay.BubbleState.PROCESSING)
    runCatching {
      startService(Intent(this, RecordingForegroundService::class.java).setAction(RecordingForegroundService.ACTION_STOP_RECORDING))
    }.onFailure {
      transcribing = false
      FocusTargetStore.instance.clear()
      showError()
    }
  }

  private val eventReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      when (intent?.action) {
        RecordingForegroundService.EVENT_RECORDING_STARTED -> {
          mainHandler.removeCallbacks(recordingTimeout)
        }
        RecordingForegroundService.EVENT_RECORDING_FINISHED -> {
          mainHandler.removeCallbacks(recordingTimeout)
          recording = false
          val path = intent.getStringExtra(RecordingForegroundService.EXTRA_FILE_PATH)
          // Only accept recordings that sit directly in the app's cache directory.
          val file = path?.let(::File)?.takeIf {
            it.canonicalFile.parentFile == cacheDir.canonicalFile && it.exists()
          }
          if (file != null) {
            transcribing = true
            overlay.setState(BubbleOverlay.BubbleState.PROCESSING)
            transcribeRecording(file, intent.getLongExtra(RecordingForegroundService.EXTRA_DURATION_MS, 0L))
          } else {
            transcribing = false
            FocusTargetStore.instance.clear()
            showError()
          }
        }
        RecordingForegroundService.EVENT_RECORDING_FAILED -> {
          cancelRecording()
          showError()
        }
      }
    }
  }

  private fun transcribeRecording(file: File, durationMs: Long) {
    val targetSnapshot = FocusTargetStore.instance.snapshot()
    if (targetSnapshot == null) {
      transcribing = false
      file.delete()
      showError()
      return
    }
    thread(name = "GardeLixTranscription") {
      try {
        val client = TranscriptionClient(this)
        val language = getSharedPreferences("gardelix_settings", MODE_PRIVATE)
          .getString("language", "auto")
          ?: "auto"
        val result = client.transcribe(file, durationMs, language)
        mainHandler.post { applyTranscript(targetSnapshot, result, file) }
      } catch (throwable: Throwable) {
        val message = throwable.message ?: "TRANSCRIPTION_FAILED"
        getSharedPreferences("gardelix_settings", MODE_PRIVATE)
          .edit()
          .putString("lastError", message)
          .apply()
        mainHandler.post {
          showTranscriptionFailure(message)
        }
        mainHandler.post {
          handleTranscriptionFailure(file)
        }
      }
    }
  }

  private fun applyTranscript(
    targetSnapshot: FocusSnapshot,
    result: TranscriptionClient.Result,
    file: File,
  ) {
    val target = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
    when (FocusMatcher.match(targetSnapshot.fingerprint, target)) {
      FocusMatch.Same -> {
        if (target != null && TextInserter.insert(this, target, result.text)) {
          showSuccess()
        } else {
          showCorrectionPrompt(result.text)
        }
      }
      is FocusMatch.Changed, is FocusMatch.Lost -> showCorrectionPrompt(result.text)
    }
    getSharedPreferences("gardelix_settings", MODE_PRIVATE)
      .edit()
      .putString("lastError", result.correctionWarning.orEmpty())
      .apply()
    if (result.correctionWarning != null) {
      Toast.makeText(this, "Correction unavailable; original transcript used.", Toast.LENGTH_LONG).show()
    }
    FocusTargetStore.instance.clear()
    transcribing = false
    file.delete()
  }

  private fun showTranscriptionFailure(message: String) {
    Toast.makeText(this, "GardeLix: $message. Check Settings → Server.", Toast.LENGTH_LONG).show()
  }

  private fun handleTranscriptionFailure(file: File) {
    transcribing = false
    FocusTargetStore.instance.clear()
    file.delete()
    showError()
  }

  private fun cancelRecording() {
    mainHandler.removeCallbacks(stopRecordingTask)
    mainHandler.removeCallbacks(autoStopPoller)
    mainHandler.removeCallbacks(recordingTimeout)
    if (recording) {
      runCatching {
        startService(Intent(this, RecordingForegroundService::class.java).setAction(RecordingForegroundService.ACTION_CANCEL_RECORDING))
      }
    }
    recording = false
    transcribing = false
    autoStopArmed = false
    recordingStartedAt = null
    FocusTargetStore.instance.clear()
  }

  private fun copyToClipboard(text: String) {
    getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("GardeLix transcript", text))
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    if (!::overlay.isInitialized) return
    val enabled = getSharedPreferences("gardelix_settings", MODE_PRIVATE).getBoolean("bubbleEnabled", true)
    if (!enabled && !recording) {
      overlay.removeBubble()
      return
    }
    val eventFocus = findEditableFocus(event)
    if ((eventFocus?.isEditable == true && !eventFocus.isPassword) || recording || transcribing) {
      overlay.showBubble { startRecording() }
      overlay.setState(
        when {
          recording -> BubbleOverlay.BubbleState.RECORDING
          transcribing -> BubbleOverlay.BubbleState.PROCESSING
          else -> BubbleOverlay.BubbleState.IDLE
        },
      )
    } else {
      overlay.removeBubble()
    }
  }

  override fun onInterrupt() {
    cancelRecording()
    if (::overlay.isInitialized) overlay.removeBubble()
  }

  override fun onDestroy() {
    cancelRecording()
    if (::overlay.isInitialized) overlay.removeBubble()
    if (receiverRegistered) {
      unregisterReceiver(eventReceiver)
      receiverRegistered = false
    }
    super.onDestroy()
  }
}
