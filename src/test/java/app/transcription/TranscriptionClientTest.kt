/*
 * Runs the transcription client against a local server started before each test, checking what it
 * sends and the errors it raises.
 */
package app.transcription

import com.gardelix.app.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import server.TranscriptionServer

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class TranscriptionClientTest {
  private lateinit var server: TranscriptionServer
  private val context = RuntimeEnvironment.getApplication()
  private val client = TranscriptionClient(context)

  @Before
  fun startServer() {
    server = Host.startServer()
  }

  @After
  fun stopServer() = server.stop()

  /**
   * Points the client at another server address through the settings preferences.
   */
  private fun serverUrl(url: String) =
    context.getSharedPreferences("gardelix_settings", 0).edit().putString("serverUrl", url).commit()

  /**
   * Answers the message of the exception transcribe throws, and fails the test when it returns
   * normally.
   */
  private fun failure(file: File) = try {
    client.transcribe(file, 1_000, "en")
    fail("expected a failure")
    ""
  } catch (expected: Exception) {
    expected.message
  }

  @Test
  fun postsToTranscribeOnceWithLanguageAndRoundedUpDuration() {
    // A declared 1,001 ms rounds up to 2 seconds, and language bn draws a correction warning.
    val result = client.transcribe(Host.wav(4_000), 1_001, "bn")
    assertEquals("Heard 1.00 seconds (2 declared) of 16000 Hz audio on 1 channel(s) in bn", result.text)
    assertTrue(result.requestId!!.isNotBlank())
    assertEquals("No correction for bn", result.correctionWarning)
    serverUrl("https://localhost:${Host.PORT}/transcribe")
    // A declared 0 ms is reported as 1 second, and an address ending in the transcribe path works
    // too.
    assertTrue(client.transcribe(Host.wav(4_000), 0, "en").text.contains("(1 declared)"))
    serverUrl("https://localhost:${Host.PORT}/")
    assertEquals(null, client.transcribe(Host.wav(4_000), 0, "en").correctionWarning)
  }

  @Test
  fun serverErrorsAndEmptyTranscriptsFail() {
    // Silent audio gives EMPTY_TRANSCRIPT; a text file gives the server's own message.
    assertEquals("EMPTY_TRANSCRIPT", failure(Host.wav(0)))
    assertEquals("Expected a WAV body", failure(File.createTempFile("note", ".txt").apply { writeText("not audio") }))
  }
}
