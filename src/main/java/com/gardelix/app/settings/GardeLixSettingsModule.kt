/*
 * Exposes the app's settings to React Native as the "GardeLixSettings" module, with three calls:
 * read a status snapshot, validate and save settings, and pair the device with a cloud server. All
 * three use the private "gardelix_settings" preferences. When no server URL has been saved, they
 * fall back to the base URL in the manifest meta-data. connectCloud runs on its own thread: it
 * posts the pairing code to "<base>/enroll", stores the returned device token with DeviceAccess
 * under that base, and then saves the base as the server URL. getSettings reports cloudConnected
 * by checking whether a token exists for the current URL.
 */
package com.gardelix.app.settings

import app.identity.DeviceIdentity
import app.transcription.DeviceAccess
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

class GardeLixSettingsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "GardeLixSettings"

    @ReactMethod fun getSettings(promise: Promise) {
        // The system value is a colon-separated list of flattened component names, and it is read
        // as empty when unset.
        val enabled = Settings.Secure.getString(reactApplicationContext.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        val expected = ComponentName(reactApplicationContext.packageName, "com.gardelix.app.accessibility.GardeLixAccessibilityService")
        promise.resolve(Arguments.createMap().apply {
            val info = reactApplicationContext.packageManager.getApplicationInfo(reactApplicationContext.packageName, PackageManager.GET_META_DATA)
            val prefs = this@GardeLixSettingsModule.prefs()
            val defaultUrl = info.metaData?.getString("com.gardelix.TRANSCRIPTION_API_BASE_URL").orEmpty()
            putString("serverUrl", prefs.getString("serverUrl", defaultUrl).orEmpty())
            // True only when DeviceAccess holds a non-blank token for the URL in effect, whether
            // saved or from the manifest.
            putBoolean("cloudConnected", DeviceAccess.loadToken(reactApplicationContext, prefs.getString("serverUrl", defaultUrl).orEmpty()).isBlank().not())
            putString("language", prefs.getString("language", "auto") ?: "auto")
            putBoolean("bubbleEnabled", prefs.getBoolean("bubbleEnabled", true))
            putInt("maxRecordingSeconds", prefs.getInt("maxRecordingSeconds", 60))
            // Each entry is parsed back into a ComponentName; entries that fail to parse give null
            // and never match.
            putBoolean("accessibilityEnabled", enabled.split(':').any { ComponentName.unflattenFromString(it) == expected })
            putBoolean("microphoneGranted", ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            // Below API 33 there is no runtime notification permission, so it is reported as
            // granted.
            putBoolean("notificationsGranted", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            putString("lastError", prefs.getString("lastError", "").orEmpty())
        })
    }

    @ReactMethod fun saveSettings(values: ReadableMap, promise: Promise) {
        try {
            val url = values.getString("serverUrl").orEmpty().trim().trimEnd('/')
            if (url.isNotEmpty()) {
                val uri = URI(url)
                // URI throws on malformed input; that exception, like every failed require, ends
                // in the reject below.
                require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) { "Enter a server URL without credentials or query parameters" }
                require(uri.scheme == "https") { "HTTPS required (local HTTP allowed only in development builds)" }
                // Rejects any host that contains the substring "groq.com".
                require("groq.com" !in uri.host) { "Use your backend URL; API keys stay on the server" }
            }
            val language = values.getString("language") ?: "auto"
            // Without a message, a failure is rejected with Kotlin's default "Failed requirement."
            // text.
            require(language in listOf("auto", "bn", "en"))
            // A cleared URL is removed, so the manifest default applies again.
            prefs().edit()
                .putString("serverUrl", url.ifEmpty { null })
                .putString("language", language)
                .putBoolean("bubbleEnabled", values.getBoolean("bubbleEnabled"))
                .putInt("maxRecordingSeconds", values.getInt("maxRecordingSeconds").coerceIn(10, 60))
                .apply()
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("INVALID_SETTINGS", error.message, error)
        }
    }

    private fun prefs() = reactApplicationContext.getSharedPreferences("gardelix_settings", Context.MODE_PRIVATE)

    @ReactMethod fun connectCloud(codeInput: String, promise: Promise) {
        // Network I/O runs on a new thread, and the promise is settled from that thread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val info = reactApplicationContext.packageManager.getApplicationInfo(reactApplicationContext.packageName, PackageManager.GET_META_DATA)
                val defaultUrl = info.metaData?.getString("com.gardelix.TRANSCRIPTION_API_BASE_URL").orEmpty()
                // Stored URL may point at the transcription endpoint; pairing uses the base.
                val base = prefs().getString("serverUrl", defaultUrl).orEmpty().trimEnd('/').removeSuffix("/transcribe")
                val endpointUri = URI(base)
                // This applies even to the manifest default, so pairing never starts over a URL
                // that is not HTTPS.
                require(endpointUri.scheme == "https" && endpointUri.host != null && endpointUri.userInfo == null && endpointUri.query == null && endpointUri.fragment == null) { "Cloud server requires HTTPS" }
                val code = codeInput.trim().lowercase()
                // The code must be exactly 32 hex characters after lowercasing, so upper-case
                // input is accepted.
                require(Regex("[a-f0-9]{32}").matches(code)) { "Enter the pairing code from your admin dashboard" }
                val url = java.net.URL("$base/enroll")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    // With redirects off, the POST carrying the code reaches only the host that
                    // was checked; connect and read each time out after 10 seconds.
                    requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("x-device-id", DeviceIdentity.deviceId(reactApplicationContext))
                }
                connection.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // errorStream can be null, and a null stream or a blank body is parsed as "{}"; a
                // body that is not JSON makes JSONObject throw, which rejects.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val payload = JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.ifBlank { "{}" } ?: "{}")
                // The server's "error" field becomes the rejection message, or "PAIRING_FAILED"
                // when it is absent.
                if (status !in 200..299) throw IllegalArgumentException(payload.optString("error", "PAIRING_FAILED"))
                // getString throws if "deviceToken" is missing, so nothing is stored or saved in
                // that case.
                DeviceAccess.storeToken(reactApplicationContext, base, payload.getString("deviceToken"))
                // Saves the normalized base as the URL and clears lastError, so getSettings then
                // finds the token under the same URL.
                prefs().edit().putString("serverUrl", base).putString("lastError", "").apply()
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("PAIRING_FAILED", error.message)
            } finally { connection?.disconnect() }
        }.start()
    }
}
