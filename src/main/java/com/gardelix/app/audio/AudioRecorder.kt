/*
 * Captures 16 kHz mono 16-bit PCM from the voice-recognition audio source into a temporary WAV
 * file in the cache directory. start reserves a 44-byte header, opens an AudioRecord and launches
 * a background thread. That thread appends raw samples and watches peak levels for silence. stop
 * clears isRecording, waits for the thread, releases the recorder and only then writes the real
 * WAV header, sized from the file length. start throws if a recording is already running, and the
 * loop thread reads isRecording and startTimeMillis from the caller's side.
 */
package com.gardelix.app.audio

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.abs

class AudioRecorder(
    private val context: Context,
    private val silenceCallback: (() -> Unit)? = null,
) {
    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val SILENCE_AMPLITUDE_THRESHOLD = 1_100
        private const val SILENCE_MS = 2_000L
        /**
         * During the first 650 ms after start, no peak is measured and no level is reported.
         */
        private const val SILENCE_START_GRACE_MS = 650L

        // Appends PCM data to the file and fires the silence callback once
        // speech has been heard and then stayed quiet for SILENCE_MS.
        private fun runRecordingLoop(
            file: File,
            bufferSize: Int,
            recorder: AudioRecorder,
            record: AudioRecord,
            onLevel: ((Int) -> Unit)?,
        ) {
            // Append mode places the PCM after the placeholder header that start wrote.
            FileOutputStream(file, true).use { out ->
                val buffer = ByteArray(bufferSize)
                var hadSpeech = false
                var silentSince = 0L
                var silenceCallbackSent = false
                while (recorder.isRecording.get()) {
                    // A read blocks until up to bufferSize bytes arrive, and zero or negative
                    // results are skipped without writing.
                    val read = record.read(buffer, 0, bufferSize)
                    if (read > 0) {
                        out.write(buffer, 0, read)
                        val now = System.currentTimeMillis()
                        if (now - recorder.startTimeMillis >= SILENCE_START_GRACE_MS) {
                            val peak = recorder.computePeakAmplitude(buffer, read)
                            onLevel?.invoke(peak)
                            // A chunk whose loudest sample reaches the threshold counts as speech
                            // and resets the quiet timer. Quiet chunks before any speech never
                            // start the timer.
                            if (peak >= SILENCE_AMPLITUDE_THRESHOLD) {
                                hadSpeech = true
                                silentSince = 0L
                            } else if (hadSpeech) {
                                // For example, if speech ends and the first quiet chunk arrives at
                                // now=3000, the callback fires on the first quiet chunk with now
                                // at or after 5000. It fires at most once per recording.
                                if (silentSince == 0L) silentSince = now
                                if (!silenceCallbackSent && now - silentSince >= SILENCE_MS) {
                                    recorder.silenceCallback?.invoke()
                                    silenceCallbackSent = true
                                }
                            }
                        }
                    }
                }
                // Flushes the last chunk before the stream closes.
                out.flush()
            }
        }
    }

    /**
     * start and stop write this flag on the caller's thread while the loop thread polls it, so it
     * is atomic.
     */
    private val isRecording = AtomicBoolean(false)

    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    private var outputFile: File? = null
    /**
     * Set just before the thread starts. The loop uses it for the grace period, and stop uses it
     * for durationMs.
     */
    private var startTimeMillis: Long = 0L

    /**
     * bytes is the whole file length including the 44-byte header, so a value of 44 means no audio
     * was captured.
     */
    data class Result(
        val file: File,
        val durationMs: Long,
        val bytes: Long,
    )

    fun start(onLevel: ((Int) -> Unit)? = null): File {
        /**
         * Each failed check throws IllegalStateException via error.
         */
        if (isRecording.get()) error("Recorder is already running")
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            error("RECORD_AUDIO permission is missing")
        }
        /**
         * The AudioRecord gets twice the minimum buffer, while the loop reads chunks of the
         * minimum size.
         */
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        /**
         * getMinBufferSize returns a non-positive value for unsupported parameters or errors.
         */
        if (minBuffer <= 0) error("Unable to get AudioRecord buffer size")

        val file = File.createTempFile("gardelix_", ".wav", context.cacheDir)
        writePlaceholderHeader(file)

        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuffer * 2,
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            file.delete()
            error("AudioRecord initialization failed")
        }

        audioRecord = record
        outputFile = file
        /**
         * The flag is set before the thread starts, so the loop does not exit on its first check.
         */
        isRecording.set(true)
        startTimeMillis = System.currentTimeMillis()
        record.startRecording()
        recordingThread = thread(name = "GardeLixRecorder") {
            // onLevel is called on the recording thread with each peak after the grace period.
            runRecordingLoop(file, minBuffer, this, record, onLevel)
        }
        return file
    }

    fun stop(): Result? {
        // getAndSet lets only the first of several stops proceed, and later calls return null.
        if (!isRecording.getAndSet(false)) return null
        // Stopping the AudioRecord lets a blocked read return, so the loop sees the cleared flag.
        runCatching { audioRecord?.stop() }
        val thread = recordingThread
        // When stop runs on the recording thread itself, the join is skipped because that thread
        // would otherwise wait on itself. Otherwise stop waits up to 1.5 s.
        if (thread != Thread.currentThread()) {
            runCatching { thread?.join(1_500) }
        }
        runCatching { audioRecord?.release() }
        audioRecord = null
        recordingThread = null

        val file = outputFile ?: return null
        outputFile = null
        // The header is written only after the loop has stopped writing, so its sizes come from
        // the final file length.
        writeWavHeader(file)
        return Result(
            file = file,
            durationMs = (System.currentTimeMillis() - startTimeMillis).coerceAtLeast(0L),
            bytes = file.length(),
        )
    }

    fun cancel() {
        // Does nothing when no recording is running, since stop then returns null.
        stop()?.file?.delete()
    }

    private fun writePlaceholderHeader(file: File) {
        FileOutputStream(file).use { out -> out.write(ByteArray(44)) }
    }

    /**
     * Decodes little-endian signed 16-bit samples. For example, bytes 0x00, 0x80 give 0x8000,
     * which toShort turns into -32768 and abs into 32768. An odd trailing byte is ignored.
     */
    private fun computePeakAmplitude(buffer: ByteArray, length: Int): Int {
        var peak = 0
        var i = 0
        while (i + 1 < length) {
            val sample = ((buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8))
                .toShort()
                .toInt()
            peak = maxOf(peak, abs(sample))
            i += 2
        }
        return peak
    }

    // Rewrites the 44-byte placeholder with a PCM WAV header (mono, 16-bit).
    private fun writeWavHeader(file: File) {
        val channels = 1
        val bitsPerSample = 16
        // For 16 kHz mono 16-bit audio, byteRate is 32000 bytes per second and blockAlign is 2. A
        // 32044-byte file gives a pcmSize of 32000 (one second) and a chunkSize of 32036.
        val byteRate = SAMPLE_RATE * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val pcmSize = (file.length() - 44).coerceAtLeast(0)
        val chunkSize = 36 + pcmSize

        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(0)
            raf.writeBytes("RIFF")
            raf.writeIntLE(chunkSize.toInt())
            raf.writeBytes("WAVE")
            raf.writeBytes("fmt ")
            // 16 is the size of the fmt chunk, and 1 is the PCM format code.
            raf.writeIntLE(16)
            raf.writeShortLE(1)
            raf.writeShortLE(channels)
            raf.writeIntLE(SAMPLE_RATE)
            raf.writeIntLE(byteRate)
            raf.writeShortLE(blockAlign)
            raf.writeShortLE(bitsPerSample)
            raf.writeBytes("data")
            raf.writeIntLE(pcmSize.toInt())
        }
    }

    /**
     * Writes the least significant byte first, as WAV requires, so 32000 (0x7D00) becomes 00 7D 00
     * 00.
     */
    private fun RandomAccessFile.writeIntLE(value: Int) {
        write(value and 0xff)
        write((value shr 8) and 0xff)
        write((value shr 16) and 0xff)
        write((value shr 24) and 0xff)
    }

    private fun RandomAccessFile.writeShortLE(value: Int) {
        write(value and 0xff)
        write((value shr 8) and 0xff)
    }
}
