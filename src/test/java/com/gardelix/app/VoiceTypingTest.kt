package com.gardelix.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import server.TranscriptionServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFocusSearch::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class VoiceTypingTest {
  private lateinit var server: TranscriptionServer

  @Before
  fun startServer() {
    server = Host.startServer()
  }

  @After
  fun stopServer() = server.stop()

  @Test
  fun dictationTypesTheTranscriptIntoTheFocusedField() {
    Host.grantMicrophone()
    Host.microphone(speechMs = 1_200)
    val service = Host.connectService()
    val field = Host.field("note", text = "Dear Sam, ")
    Host.focus(service, field, focused = field)
    val recording = Host.startDictation(service)
    assertEquals("Stop", Host.bubble(service)!!.text)
    Thread.sleep(1_000)
    Host.bubble(service)!!.performClick()
    Host.deliverService(recording)
    Host.idleUntil { field.text.length > 10 }
    assertTrue(field.text.startsWith("Dear Sam, Heard "))
    assertEquals("Done", Host.bubble(service)!!.text)
  }
}
