package app.identity

import android.content.Context
import java.util.UUID

/**
 * The id sent as x-device-id by transcription and pairing: made once per install and kept in
 * private preferences, so every call answers the same.
 */
object DeviceIdentity {
  private const val PREFS_NAME = "gardelix_identity"
  private const val KEY_DEVICE_ID = "deviceId"

  @Synchronized
  fun deviceId(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
    val id = UUID.randomUUID().toString()
    prefs.edit().putString(KEY_DEVICE_ID, id).apply()
    return id
  }
}
