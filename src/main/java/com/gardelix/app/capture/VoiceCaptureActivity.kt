/*
 * Shows an invisible, untouchable, transparent window whose only job is to start the recording
 * foreground service while the app is in the foreground, then close itself. onCreate registers a
 * receiver for the service's recording-started broadcast and schedules a timeout. The first
 * onResume checks the microphone permission and starts the service, or broadcasts a failure event
 * instead. Whichever comes first, the started event, the timeout or a failure, calls stopCapture,
 * which unregisters the receiver and finishes without animation.
 */
package com.gardelix.app.capture

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.gardelix.app.audio.RecordingForegroundService

class VoiceCaptureActivity : Activity() {
    /**
     * Makes the permission check and service start run only on the first resume, even if the
     * activity resumes again before it finishes.
     */
    private var started = false
    /**
     * Cleared by whichever of stopCapture or onDestroy unregisters first, so the other one skips
     * unregistering.
     */
    private var receiverRegistered = false
    private val handler = Handler(Looper.getMainLooper())
    private val recordingStartedReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                if (intent?.action == RecordingForegroundService.EVENT_RECORDING_STARTED) {
                    stopCapture()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Invisible full-screen window that lets touches pass through.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        )
        // With no dimming, the app underneath stays fully visible behind this window.
        window.setDimAmount(0f)

        // Registered here, before onResume starts the service, so the started event cannot arrive
        // before a listener exists; RECEIVER_NOT_EXPORTED keeps other apps from delivering it.
        ContextCompat.registerReceiver(
            this,
            recordingStartedReceiver,
            IntentFilter(RecordingForegroundService.EVENT_RECORDING_STARTED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
        // After 2000 ms the window closes even if no started event has come.
        handler.postDelayed({ stopCapture() }, CAPTURE_TIMEOUT_MS)
    }

    override fun onDestroy() {
        // Drops the pending timeout so it never runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        if (receiverRegistered) {
            runCatching { unregisterReceiver(recordingStartedReceiver) }
            receiverRegistered = false
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (started) return
        started = true

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // setPackage limits the failure event to receivers in this app.
            sendBroadcast(Intent(RecordingForegroundService.EVENT_RECORDING_FAILED).setPackage(packageName))
            stopCapture()
            return
        }

        // Any exception from starting the service is reported with the same failure event as a
        // missing permission.
        runCatching {
            val intent = Intent(this, RecordingForegroundService::class.java)
                .setAction(RecordingForegroundService.ACTION_START_RECORDING)
            ContextCompat.startForegroundService(this, intent)
        }.onFailure {
            sendBroadcast(Intent(RecordingForegroundService.EVENT_RECORDING_FAILED).setPackage(packageName))
            stopCapture()
        }
    }

    private fun stopCapture() {
        if (receiverRegistered) {
            runCatching { unregisterReceiver(recordingStartedReceiver) }
            receiverRegistered = false
        }
        // The isFinishing check lets the timeout, the receiver and the failure paths all call this
        // without finishing twice.
        if (!isFinishing) {
            finish()
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    private companion object {
        const val CAPTURE_TIMEOUT_MS = 2_000L
    }
}
