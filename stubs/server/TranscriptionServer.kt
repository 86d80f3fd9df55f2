// Stand-in for the GardeLix transcription and pairing server, which turns speech into text with a
// model that can't be had here. One small HTTPS server on localhost (the JDK's own), with a
// self-signed certificate for localhost that keytool makes on this machine:
// - POST /enroll {"code": ...} with x-device-id: for the pairing code issued at start, a fresh
//   64-hex device token bound to that device; any other code is refused.
// - POST /transcribe with a WAV body: describes what it heard (length, rate, channels, the
//   x-language and x-audio-duration-seconds headers), or "" for silence; a bearer token it never
//   issued is refused.
// Run it as its own program (main, with a port) or in-process (start/stop).
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class TranscriptionServer(port: Int, keyStoreFile: File = File(DEFAULT_KEYSTORE)) {
  /** Shown at start, as an admin dashboard would show it. */
  val pairingCode: String = randomHex(16)
  private val deviceByToken = ConcurrentHashMap<String, String>()
  private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)

  init {
    ensureKeyStore(keyStoreFile)
    val keyStore = KeyStore.getInstance("PKCS12").apply {
      FileInputStream(keyStoreFile).use { load(it, PASSWORD.toCharArray()) }
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
    val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.createContext("/enroll") { exchange -> handle(exchange, ::enroll) }
    server.createContext("/transcribe") { exchange -> handle(exchange, ::transcribe) }
  }

  fun start() = apply { server.start() }

  fun stop() = server.stop(0)

  private class Reply(val status: Int, val json: String)

  private fun handle(exchange: HttpExchange, handler: (HttpExchange, ByteArray) -> Reply) {
    val reply = if (exchange.requestURI.path != exchange.httpContext.path) {
      error(404, "Not found")
    } else if (exchange.requestMethod != "POST") {
      error(405, "POST only")
    } else {
      handler(exchange, exchange.requestBody.use { it.readBytes() })
    }
    val bytes = reply.json.toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun enroll(exchange: HttpExchange, body: ByteArray): Reply {
    val deviceId = exchange.requestHeaders.getFirst("x-device-id")
      ?: return error(400, "Missing x-device-id")
    val code = Regex("\"code\"\\s*:\\s*\"([^\"]*)\"").find(String(body, Charsets.UTF_8))?.groupValues?.get(1)
    if (code != pairingCode) return error(403, "Unknown pairing code")
    val token = randomHex(32)
    deviceByToken[token] = deviceId
    return Reply(200, "{\"deviceToken\":\"$token\"}")
  }

  private fun transcribe(exchange: HttpExchange, body: ByteArray): Reply {
    val headers = exchange.requestHeaders
    val deviceId = headers.getFirst("x-device-id") ?: return error(400, "Missing x-device-id")
    headers.getFirst("Authorization")?.let { authorization ->
      val token = authorization.removePrefix("Bearer ")
      if (deviceByToken[token] != deviceId) return error(401, "Unknown device token")
    }
    val wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
    if (body.size < 44 || String(body, 0, 4) != "RIFF" || String(body, 8, 4) != "WAVE") {
      return error(400, "Expected a WAV body")
    }
    val channels = wav.getShort(22).toInt()
    val sampleRate = wav.getInt(24)
    val bytesPerSecond = wav.getInt(28)
    val seconds = (body.size - 44).toDouble() / bytesPerSecond
    // 16-bit samples: nothing above a whisper means nothing was said.
    val heard = (44 until body.size - 1 step 2).any { Math.abs(wav.getShort(it).toInt()) >= 1_000 }
    val language = headers.getFirst("x-language") ?: "auto"
    val declared = headers.getFirst("x-audio-duration-seconds") ?: "?"
    val text = if (!heard) "" else String.format(
      java.util.Locale.ROOT,
      "Heard %.2f seconds (%s declared) of %d Hz audio on %d channel(s) in %s",
      seconds, declared, sampleRate, channels, language,
    )
    // No correction model here beside English, so other languages keep the raw transcript.
    val warning = if (headers.getFirst("x-text-mode") == "chat" && language !in setOf("auto", "en")) {
      ",\"correctionWarning\":\"No correction for $language\""
    } else {
      ""
    }
    return Reply(200, "{\"text\":\"$text\",\"requestId\":\"${UUID.randomUUID()}\"$warning}")
  }

  private fun error(status: Int, message: String) = Reply(status, "{\"error\":\"$message\"}")

  companion object {
    const val DEFAULT_KEYSTORE = "target/localhost.p12"
    const val PASSWORD = "gardelix"

    private fun randomHex(bytes: Int) =
      ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    /** Makes the self-signed localhost certificate with the JDK's keytool, once per machine. */
    @Synchronized
    fun ensureKeyStore(file: File) {
      if (file.exists()) return
      file.absoluteFile.parentFile.mkdirs()
      val keytool = File(System.getProperty("java.home"), "bin/keytool").path
      val process = ProcessBuilder(
        keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365",
        "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD,
      ).inheritIO().start()
      check(process.waitFor() == 0) { "keytool failed" }
    }

    @JvmStatic
    fun main(args: Array<String>) {
      val port = args.getOrNull(0)?.toInt() ?: 47443
      val server = TranscriptionServer(port).start()
      println("Transcription server stand-in on https://localhost:$port")
      println("Pairing code: ${server.pairingCode}")
    }
  }
}
