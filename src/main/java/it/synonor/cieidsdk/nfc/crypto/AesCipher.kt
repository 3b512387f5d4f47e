/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using one of two key
 * and IV pairs chosen by the primary or secondary methods. Each key and IV is rebuilt on every
 * call by passing the seed joined to a fixed tag through KeyDeriver, so the same seed always
 * recreates the same pair and no key material is kept between calls. Data encrypted with one seed
 * and pair can only be decrypted with that same seed and pair.
 */
package it.synonor.cieidsdk.nfc.crypto

import android.util.Log
import java.io.IOException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCipher(d1: String?) {
    private val keyStoreType = "AndroidKeyStore"
    private val cipherTransformation = "AES/CBC/PKCS5Padding"
    private val primaryKeyTag = "00001"
    private val secondaryKeyTag = "00003"
    private val primaryIvTag = "00002"
    private val secondaryIvTag = "00004"
    private lateinit var keyStore: KeyStore
    /**
     * With a null seed, the string templates below render the text "null", so the derived keys
     * then depend on the tag alone.
     */
    private var seed: String? = null

    init {
        try {
            keyStore = KeyStore.getInstance(keyStoreType)
            keyStore.load(null)
            // The seed is set only after the key store loads; if any caught exception occurs
            // first, seed stays null.
            seed = d1
        } catch (e: KeyStoreException) {
            // No action needed
        } catch (e: CertificateException) {
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: IOException) {
        }

    }

    private fun primaryIv(): ByteArray {
        return try {
            // The IV is the first 16 bytes of the derived value, and copyOf pads with zeros if the
            // output is shorter.
            KeyDeriver.derive(("$seed$primaryIvTag").toByteArray()).copyOf(16)
        } catch (e: Exception) {
            e.printStackTrace()
            // An empty IV makes the later CBC Cipher.init call fail, because CBC requires a
            // 16-byte IV.
            ByteArray(0)
        }

    }

    private fun secondaryIv(): ByteArray {
        return try {
            Log.d("Tizio", "iv $secondaryIvTag")
            KeyDeriver.derive(("$seed$secondaryIvTag").toByteArray()).copyOf(16)
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        }

    }

    /**
     * The whole derived value becomes the key, so its length sets the AES key size; an empty
     * result on failure makes the SecretKeySpec constructor throw IllegalArgumentException.
     */
    private fun deriveKeyBytes(s: String?, s1: String): ByteArray {
        return try {
            KeyDeriver.derive((s + s1).toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        }

    }

    private fun secondaryKey(): Key {
        return SecretKeySpec(deriveKeyBytes(seed, secondaryKeyTag), "AES")
    }

    private fun primaryKey(): Key {
        return SecretKeySpec(deriveKeyBytes(seed, primaryKeyTag), "AES")
    }

    /**
     * A ciphertext made under another seed usually fails the padding check in doFinal with
     * BadPaddingException, which KeystorePinStore.readHolderName relies on.
     */
    fun decryptSecondary(encrypted: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(cipherTransformation)
        cipher.init(Cipher.DECRYPT_MODE, secondaryKey(), IvParameterSpec(secondaryIv()))
        return cipher.doFinal(encrypted)
    }

    fun decryptPrimary(encrypted: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(cipherTransformation)
        cipher.init(Cipher.DECRYPT_MODE, primaryKey(), IvParameterSpec(primaryIv()))
        return cipher.doFinal(encrypted)
    }

    @Throws(Exception::class)
    fun encryptSecondary(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(cipherTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, secondaryKey(), IvParameterSpec(secondaryIv()))
        return cipher.doFinal(data)
    }


    fun encryptPrimary(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(cipherTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, primaryKey(), IvParameterSpec(primaryIv()))
        return cipher.doFinal(data)
    }

}
