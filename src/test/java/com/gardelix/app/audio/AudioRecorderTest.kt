package com.gardelix.app.audio

import com.gardelix.app.Host
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
  private fun record(speechMs: Long, waitMs: Long): Pair<Boolean, AudioRecorder.Result> {
    Host.grantMicrophone()
    Host.microphone(speechMs)
    val silence = CountDownLatch(1)
    val recorder = AudioRecorder(RuntimeEnvironment.getApplication()) { silence.countDown() }
    recorder.start()
    val silenced = silence.await(waitMs, TimeUnit.MILLISECONDS)
    return silenced to recorder.stop()!!
  }

  @Test
  fun silenceAfterSpeechStopsAndTheWavHeaderDescribesThePcm() {
    val (silenced, result) = record(speechMs = 1_000, waitMs = 6_000)
    assertTrue(silenced)
    val bytes = result.file.readBytes()
    val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFFWAVEfmt data", String(bytes, 0, 4) + String(bytes, 8, 8) + String(bytes, 36, 4))
    assertEquals(bytes.size - 8, header.getInt(4))
    assertEquals(listOf(16, 1, 1), listOf(header.getInt(16), header.getShort(20).toInt(), header.getShort(22).toInt()))
    assertEquals(listOf(16_000, 32_000, 2, 16), listOf(header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt()))
    assertEquals(bytes.size - 44, header.getInt(40))
    assertEquals(bytes.size.toLong(), result.bytes)
  }

  @Test
  fun quietWithoutSpeechNeverCountsAsSilence() {
    val (silenced, _) = record(speechMs = 0, waitMs = 3_500)
    assertFalse(silenced)
  }
}
