/*
 * Stores one bearer token per device, encrypted with an AES-GCM key kept in the Android keystore
 * under a fixed alias, along with the origin it was issued for. storeToken writes the origin, IV
 * and ciphertext to private shared preferences, and loadToken returns the token only for a URL
 * with the same origin.
 */
package app.transcription

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URI
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object DeviceAccess {
    private const val PREFS_NAME = "gardelix_device_access"
    private const val KEY_ALIAS = "gardelix-device-access"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /**
     * Returns the existing key under the alias and generates one only on first use, so stored
     * ciphertext stays decryptable across calls.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    private fun buildOrigin(url: String): String {
        val uri = URI(url)
        return "${uri.scheme}://${uri.host}:${uri.port}"
    }

    fun storeToken(context: Context, url: String, token: String) {
        require(URI(url).scheme == "https")
        // The token must be exactly 64 lowercase hex characters, and a failed check throws
        // IllegalArgumentException before anything is written.
        require(Regex("[a-f0-9]{64}").matches(token))
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the cipher picks one; it is saved next to the ciphertext because
        // decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("origin", buildOrigin(url))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(
                "token",
                Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP),
            )
            .apply()
    }

    // Returns an empty string when no token is stored for the URL's origin or it can't be decrypted.
    fun loadToken(context: Context, url: String): String {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val origin = buildOrigin(url)
            // Only one origin is kept, and each storeToken overwrites it, so a token stored for
            // another host is never returned.
            if (prefs.getString("origin", "") != origin) return ""
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateSecretKey(),
                GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)),
            )
            String(
                cipher.doFinal(Base64.decode(prefs.getString("token", ""), Base64.NO_WRAP)),
                Charsets.UTF_8,
            )
        } catch (e: Exception) {
            ""
        }
    }
}
