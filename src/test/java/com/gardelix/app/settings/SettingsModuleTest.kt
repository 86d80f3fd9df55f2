package com.gardelix.app.settings

import android.provider.Settings
import app.transcription.TranscriptionClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.gardelix.app.Host
import com.gardelix.app.MainApplication
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import server.TranscriptionServer

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private lateinit var server: TranscriptionServer

  /** What JavaScript gets back: the resolved value, or the rejection's code and message. */
  private class Answer : Promise {
    val done = CountDownLatch(1)
    var value: Any? = null
    var rejection: Pair<String, String?>? = null

    override fun resolve(value: Any?) {
      this.value = value
      done.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      rejection = code to message
      done.countDown()
    }
  }

  /** The host's part: each package that the app handed React Native creates its modules. */
  private val module = app.reactHost.let { host ->
    host.packages.flatMap { it.createNativeModules(ReactApplicationContext(host.context)) }
  }.first { it.getName() == "GardeLixSettings" } as GardeLixSettingsModule

  private fun call(method: (Answer) -> Unit) = Answer().also {
    method(it)
    assertTrue(it.done.await(15, TimeUnit.SECONDS))
  }

  private fun settings() = call(module::getSettings).value as ReadableMap

  private fun save(serverUrl: String, language: String = "auto", maxSeconds: Int = 60) = call {
    module.saveSettings(
      Arguments.createMap().apply {
        putString("serverUrl", serverUrl)
        putString("language", language)
        putBoolean("bubbleEnabled", false)
        putInt("maxRecordingSeconds", maxSeconds)
      },
      it,
    )
  }

  private fun connect(code: String) = call { module.connectCloud(code, it) }

  @Before
  fun startServer() {
    server = Host.startServer()
  }

  @After
  fun stopServer() = server.stop()

  @Test
  fun getSettingsGivesDefaultsAndTheSystemState() {
    Host.grantMicrophone()
    val enabled = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    Settings.Secure.putString(app.contentResolver, enabled, "org.other/.Reader:com.gardelix.app/.accessibility.GardeLixAccessibilityService")
    val first = settings()
    assertEquals("https://localhost:${Host.PORT}", first.getString("serverUrl"))
    assertEquals("auto", first.getString("language"))
    assertEquals(listOf(true, 60, true, true, false, false), listOf(first.getBoolean("bubbleEnabled"), first.getInt("maxRecordingSeconds"), first.getBoolean("accessibilityEnabled"), first.getBoolean("microphoneGranted"), first.getBoolean("notificationsGranted"), first.getBoolean("cloudConnected")))
    assertEquals("", first.getString("lastError"))
    Settings.Secure.putString(app.contentResolver, enabled, "com.gardelix.app/com.gardelix.app.accessibility.GardeLixAccessibilityService")
    assertTrue(settings().getBoolean("accessibilityEnabled"))
    Settings.Secure.putString(app.contentResolver, enabled, "org.other/.Reader")
    assertEquals(false, settings().getBoolean("accessibilityEnabled"))
  }

  @Test
  fun saveSettingsChecksTrimsClampsAndReadsBack() {
    val rejected = listOf(
      save("https://me:secret@speech.example") to "Enter a server URL without credentials or query parameters",
      save("https://speech.example/?key=1") to "Enter a server URL without credentials or query parameters",
      save("https://speech.example/#top") to "Enter a server URL without credentials or query parameters",
      save("http://speech.example") to "HTTPS required (local HTTP allowed only in development builds)",
      save("https://api.groq.com") to "Use your backend URL; API keys stay on the server",
      save("https://speech.example", language = "fr") to "Failed requirement.",
    )
    rejected.forEach { (answer, message) -> assertEquals("INVALID_SETTINGS" to message, answer.rejection) }
    assertEquals(true, save("  https://speech.example/v1/ ", language = "bn", maxSeconds = 120).value)
    val saved = settings()
    assertEquals(listOf("https://speech.example/v1", "bn", false, 60), listOf(saved.getString("serverUrl"), saved.getString("language"), saved.getBoolean("bubbleEnabled"), saved.getInt("maxRecordingSeconds")))
    save("https://speech.example", maxSeconds = 3)
    assertEquals(10, settings().getInt("maxRecordingSeconds"))
    save("")
    assertEquals("https://localhost:${Host.PORT}", settings().getString("serverUrl"))
  }

  @Test
  fun connectCloudPairsStoresTheTokenAndTranscriptionSendsIt() {
    val base = "https://localhost:${Host.PORT}"
    save("$base/transcribe")
    assertEquals(true, connect("  ${server.pairingCode.uppercase()} ").value)
    val paired = settings()
    assertEquals(base, paired.getString("serverUrl"))
    assertTrue(paired.getBoolean("cloudConnected"))
    val audio = Host.wav(0)
    assertEquals("EMPTY_TRANSCRIPT", runCatching { TranscriptionClient(app).transcribe(audio, 1_000, "en") }.exceptionOrNull()?.message)
    server.stop()
    server = Host.startServer()
    assertEquals("Unknown device token", runCatching { TranscriptionClient(app).transcribe(audio, 1_000, "en") }.exceptionOrNull()?.message)

    assertEquals("PAIRING_FAILED" to "Enter the pairing code from your admin dashboard", connect("12345").rejection)
    assertEquals("PAIRING_FAILED" to "Unknown pairing code", connect("0".repeat(32)).rejection)
    app.getSharedPreferences("gardelix_settings", 0).edit().putString("serverUrl", "http://localhost:${Host.PORT}").commit()
    assertEquals("PAIRING_FAILED" to "Cloud server requires HTTPS", connect(server.pairingCode).rejection)
  }
}
