// Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: a
// KeyStore that keeps secret keys in memory by alias, and an AES KeyGenerator that takes a
// KeyGenParameterSpec and stores the key it makes under the spec's alias. Encryption itself stays
// with the JDK's own ciphers. install() puts it where the device's platform would.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Serves AndroidKeyStore from memory: AesGenerator puts each new key in the companion's shared map
 * under the spec's alias, and Store reads that map, so keys last only as long as the process.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)

    override fun engineSize() = keys.size

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the AES KeyGenerator")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("Keys are made by the AES KeyGenerator")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("No certificates are kept")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("The keys never leave memory")
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec
        ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
      random?.let { this.random = it }
    }

    override fun engineInit(random: SecureRandom?) =
      throw java.security.InvalidParameterException("KeyGenParameterSpec required")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
      throw java.security.InvalidParameterException("KeyGenParameterSpec required")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "Not initialized" }
      val bits = spec.keySize.takeIf { it > 0 } ?: 256
      // Unlike Android, only the alias and size are read from the spec, purposes and padding go
      // unenforced, and getEncoded gives the raw key bytes.
      val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
      keys[spec.keystoreAlias] = key
      return key
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    @JvmStatic
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
