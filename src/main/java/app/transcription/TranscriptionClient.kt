/*
 * Uploads a recorded WAV file to the transcription server and returns the recognized text. The
 * server URL comes from saved settings, or else from manifest metadata. Each request carries the
 * device id, the language, a rounded-up duration and, when DeviceAccess holds one for that origin,
 * a bearer token. Non-2xx replies and empty transcripts become exceptions.
 */
package app.transcription

import android.content.Context
import android.content.pm.PackageManager
import app.identity.DeviceIdentity
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class TranscriptionClient(private val context: Context) {
  data class Result(
    val text: String,
    val requestId: String?,
    val correctionWarning: String?,
  )

  private fun resolveBaseUrl(): String {
    val stored =
      context.getSharedPreferences("gardelix_settings", Context.MODE_PRIVATE).getString("serverUrl", "")
        .orEmpty()
    if (stored.isNotBlank()) return stored
    val appInfo =
      context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    return appInfo.metaData?.getString("com.gardelix.TRANSCRIPTION_API_BASE_URL").orEmpty()
  }

  fun transcribe(file: File, durationMs: Long, language: String): Result {
    val baseUrl = resolveBaseUrl()
    require(baseUrl.isNotBlank()) { "Transcription API is not configured" }
    val endpoint = if (baseUrl.endsWith("/transcribe")) baseUrl else "${baseUrl.trimEnd('/')}/transcribe"
    val url = URL(endpoint)
    val connection = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      instanceFollowRedirects = false
      doOutput = true
      connectTimeout = 15_000
      readTimeout = 65_000
      setRequestProperty("Content-Type", "audio/wav")
      setRequestProperty("x-device-id", DeviceIdentity.deviceId(context))
      setRequestProperty("x-language", language)
      setRequestProperty("x-text-mode", "chat")
      // The token lookup compares only scheme, host and port, so passing the base URL rather than
      // the endpoint gives the same origin.
      DeviceAccess.loadToken(context, baseUrl).takeIf { it.isNotBlank() }?.let {
        setRequestProperty("Authorization", "Bearer $it")
      }
      setRequestProperty(
        "x-audio-duration-seconds",
        ((durationMs + 999) / 1000).coerceAtLeast(1L).toString(),
      )
    }
    try {
      FileInputStream(file).use { input ->
        connection.outputStream.use { output -> input.copyTo(output) }
      }
      val status = connection.responseCode
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      // A missing error stream or an empty body parses as an empty object, so the fallbacks below
      // apply.
      val json = JSONObject(if (body.isBlank()) "{}" else body)
      if (status !in 200..299) {
        throw IllegalStateException(json.optString("error", "TRANSCRIPTION_FAILED"))
      }
      val transcript = json.optString("text").trim()
      require(transcript.isNotBlank()) { "EMPTY_TRANSCRIPT" }
      return Result(
        text = transcript,
        requestId = json.optString("requestId").takeIf { it.isNotBlank() },
        correctionWarning = json.optString("correctionWarning").takeIf { it.isNotBlank() },
      )
    } finally {
      // Runs after success and after any exception from the upload, the response handling or the
      // checks.
      connection.disconnect()
    }
  }
}
