/*
 * Runs microphone recording as a foreground service that start, stop and cancel intents drive. It
 * wraps an AudioRecorder and reports results through broadcasts limited to this package. A start
 * action shows the ongoing notification, starts the recorder and arms a timeout. The recording can
 * end through the notification's Stop action, a stop or cancel intent, the timeout or the
 * recorder's silence callback, and all of these end in stopRecording on the main thread. The
 * recording flag makes repeated starts and late timeout or silence callbacks harmless, and every
 * ending path removes the notification and stops the service.
 */
package com.gardelix.app.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

class RecordingForegroundService : Service() {
    companion object {
        const val ACTION_START_RECORDING = "com.gardelix.app.action.START_RECORDING"
        const val ACTION_STOP_RECORDING = "com.gardelix.app.action.STOP_RECORDING"
        const val ACTION_CANCEL_RECORDING = "com.gardelix.app.action.CANCEL_RECORDING"
        const val EVENT_RECORDING_STARTED = "com.gardelix.app.event.RECORDING_STARTED"
        const val EVENT_RECORDING_FAILED = "com.gardelix.app.event.RECORDING_FAILED"
        const val EVENT_RECORDING_FINISHED = "com.gardelix.app.event.RECORDING_FINISHED"
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_DURATION_MS = "durationMs"
        private const val CHANNEL_ID = "gardelix_recording"
        private const val NOTIFICATION_ID = 4101
        /**
         * Recordings shorter than this many milliseconds are reported as finished with no file
         * path.
         */
        private const val MIN_RECORDING_MS = 500L
    }

    /**
     * This main-looper handler runs the timeout and the posted silence stop, so recording state
     * changes on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only between a recorder start that did not throw and the first stop, and checked by
     * every entry point.
     */
    private var recording = false

    private lateinit var recorder: AudioRecorder

    override fun onCreate() {
        super.onCreate()
        // The recorder invokes this lambda from its recording thread, so it only hands off to
        // onSilenceDetected.
        recorder = AudioRecorder(this) {
            onSilenceDetected()
        }
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing, and START_NOT_STICKY keeps the system
        // from restarting the service after it is killed.
        when (intent?.action) {
            ACTION_START_RECORDING -> startRecording()
            ACTION_STOP_RECORDING -> stopRecording(discard = false)
            ACTION_CANCEL_RECORDING -> stopRecording(discard = true)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(timeoutRunnable)
        // Cancelling deletes any partial file, and no broadcast is sent on this path.
        if (recording) {
            runCatching { recorder.cancel() }
        }
        recording = false
        super.onDestroy()
    }

    private fun startRecording() {
        // A second start while recording is ignored, so only one timeout is ever armed.
        if (recording) return
        runCatching {
            // The microphone foreground type is passed only on API 30 and above, and older
            // versions get 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                0
            }
            androidx.core.app.ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(),
                type,
            )
            // The recorder starts only after the service is in the foreground, and recording
            // becomes true only once start has returned without throwing.
            recorder.start()
            recording = true
            // The stored limit is clamped to 10..60 seconds. For example, 120 becomes 60 and 5
            // becomes 10, and the default of 60 arms a 60000 ms timeout.
            val maxSeconds = getSharedPreferences("gardelix_settings", MODE_PRIVATE)
                .getInt("maxRecordingSeconds", 60)
                .coerceIn(10, 60)
            handler.postDelayed(timeoutRunnable, maxSeconds * 1000L)
            sendBroadcast(Intent(EVENT_RECORDING_STARTED).setPackage(packageName))
        }.onFailure {
            sendBroadcast(Intent(EVENT_RECORDING_FAILED).setPackage(packageName))
            recording = false
            handler.removeCallbacks(timeoutRunnable)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stopRecording(discard: Boolean) {
        // When nothing is recording, a stop or cancel only ends the service.
        if (!recording) {
            stopSelf()
            return
        }
        // Clearing the flag first turns an already posted timeout or silence runnable into a
        // no-op.
        recording = false
        handler.removeCallbacks(timeoutRunnable)
        // A null result means either that the recorder was not running or that its stop threw.
        val result = runCatching { recorder.stop() }.getOrNull()
        if (discard) {
            // Cancel deletes the file and sends no broadcast.
            result?.file?.delete()
        } else if (result == null || result.durationMs < MIN_RECORDING_MS || result.bytes <= 44) {
            // Too short or only the WAV header: drop the file and report an empty result
            result?.file?.delete()
            sendBroadcast(Intent(EVENT_RECORDING_FINISHED).setPackage(packageName))
        } else {
            // Only this path attaches the file path and duration, and the file is left on disk for
            // the receiver.
            sendBroadcast(
                Intent(EVENT_RECORDING_FINISHED)
                    .setPackage(packageName)
                    .putExtra(EXTRA_FILE_PATH, result.file.absolutePath)
                    .putExtra(EXTRA_DURATION_MS, result.durationMs),
            )
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private val timeoutRunnable = Runnable {
        if (recording) {
            stopRecording(discard = false)
        }
    }

    /**
     * Posting moves the stop off the recorder thread onto the main thread, where it can join that
     * thread. The flag is checked again because another path may already have stopped the
     * recording.
     */
    private fun onSilenceDetected() {
        handler.post {
            if (recording) {
                stopRecording(discard = false)
            }
        }
    }

    /**
     * This notification is ongoing and alerts once. Its Stop action sends ACTION_STOP_RECORDING
     * back to this service through an immutable PendingIntent.
     */
    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("GardeLix is listening")
        .setContentText("Tap Stop when you finish speaking")
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(
            0,
            "Stop",
            PendingIntent.getService(
                this,
                7,
                Intent(this, RecordingForegroundService::class.java).apply {
                    action = ACTION_STOP_RECORDING
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    /**
     * Low importance keeps the channel silent, and creating it in onCreate ensures it exists
     * before startForeground posts the notification.
     */
    private fun createChannel() {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Voice typing recording",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
    }
}
