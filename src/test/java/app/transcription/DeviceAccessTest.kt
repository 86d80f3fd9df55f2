/*
 * Checks that a device token is stored per server origin, that malformed tokens or plain-http
 * servers are refused, and that an altered stored value loads as empty.
 */
package app.transcription

import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceAccessTest {
  private val context = RuntimeEnvironment.getApplication()
  private val token = "0123456789abcdef".repeat(4)

  @Test
  fun tokenLoadsBackForItsOriginOnly() {
    AndroidKeyStoreProvider.install()
    // The path is ignored: the token loads back for the same scheme, host and port, and for no
    // other.
    DeviceAccess.storeToken(context, "https://speech.example:8443/transcribe", token)
    assertEquals(token, DeviceAccess.loadToken(context, "https://speech.example:8443"))
    listOf("https://speech.example", "https://other.example:8443", "http://speech.example:8443").forEach {
      assertEquals(it, "", DeviceAccess.loadToken(context, it))
    }
    // Rejected in turn: a plain-http server, uppercase hex and a 63-character token.
    listOf("http://speech.example" to token, "https://speech.example" to token.uppercase(), "https://speech.example" to token.drop(1)).forEach { (url, value) ->
      assertTrue(runCatching { DeviceAccess.storeToken(context, url, value) }.exceptionOrNull() is IllegalArgumentException)
    }
    val prefs = context.getSharedPreferences("gardelix_device_access", 0)
    val sealed = prefs.getString("token", "")!!
    // Changes one character of the sealed value so that it no longer opens.
    prefs.edit().putString("token", (if (sealed[0] == 'A') "B" else "A") + sealed.drop(1)).commit()
    assertEquals("", DeviceAccess.loadToken(context, "https://speech.example:8443"))
  }
}
