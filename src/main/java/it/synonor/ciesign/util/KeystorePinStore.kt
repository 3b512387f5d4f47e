/*
 * Keeps a short PIN and a holder name as encrypted files in the app's private files directory,
 * each named by a service id plus a fixed suffix. It also manages an Android Keystore AES key that
 * requires user authentication. The service id is not stored on its own: findServiceId recovers it
 * from the first file carrying the PIN suffix, so every read, check and clear depends on that
 * file. The PIN and name files use AesCipher, while savePinWithCipher writes whatever a caller's
 * Cipher produces, typically the shared cipher after getCipherIv has initialised it.
 */
package it.synonor.ciesign.util

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi
import it.synonor.cieidsdk.nfc.crypto.AesCipher
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class KeystorePinStore {
    companion object {
        private val pinFileSuffix = ".00001"
        private val nameFileSuffix = ".00002"
        private val cipherFileSuffix = ".00003"
        private val keyAlias = "KEY_FINGERPRINT"
        /**
         * There is one Cipher instance for all callers; getCipherIv re-initialises it, so
         * initialising and using it must happen in order and never overlap.
         */
        private val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        fun getCipher() = cipher

        /**
         * Any failure, such as a missing alias, is ignored.
         */
        private fun deleteKey() {
            runCatching {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                keyStore.deleteEntry(keyAlias)
            }
        }

        private fun deleteStoredFile(application: Application, location: String) {
            if (location.startsWith("content://")) {
                application.contentResolver.delete(Uri.parse(location), null, null)
            } else {
                val file = File(location)
                if (file.exists()) {
                    file.delete()
                }
            }
        }

        /**
         * Reads the PIN and the name with null-seed keys and writes both back with keys seeded by
         * serviceId. savePin keeps only the first four characters. If the name cannot be read, an
         * empty name is encrypted and returned.
         */
        private fun rewrapPin(application: Application, serviceId: String): String {
            val pinData = readPinData(application)
            savePin(application, serviceId, pinData)
            val name = readHolderNameDefault(application)
            writeEncryptedName(application, serviceId, name)
            return name
        }

        @SuppressLint("SuspiciousIndentation")
        @RequiresApi(Build.VERSION_CODES.M)
        private fun generateAesKey(spec: KeyGenParameterSpec) {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                keyGenerator.init(spec)
                keyGenerator.generateKey()

        }

        /**
         * Works like readHolderName but decrypts with a null seed. Any failure, including a
         * missing service id, yields "".
         */
        private fun readHolderNameDefault(application: Application): String {
            return runCatching {
                val serviceId = findServiceId(application)
                val pinFile = File(application.filesDir, "$serviceId$nameFileSuffix")
                if (pinFile.exists() && pinFile.isFile) {
                    val source = RandomAccessFile(pinFile, "r")
                    // The whole file is loaded into memory, and its length is narrowed to Int.
                    val encryptedData = ByteArray(source.length().toInt())
                    source.readFully(encryptedData)
                    source.close()
                    return String(AesCipher(null).decryptSecondary(encryptedData), StandardCharsets.UTF_8)
                }
                ""
            }.getOrDefault("")
        }

        /**
         * The key is generated only once per alias. A validity of -1 means every use of the key
         * needs a fresh user authentication.
         */
        private fun getOrCreateKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (!keyStore.containsAlias(keyAlias)) {
                val builder = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(-1)
                generateAesKey(builder.build())
            }
            return keyStore.getKey(keyAlias, null) as SecretKey
        }

        /**
         * MODE_PRIVATE truncates any existing name file, and the name is encrypted with a key
         * seeded by serviceId.
         */
        private fun writeEncryptedName(application: Application, serviceId: String, name: String) {
            val out = application.openFileOutput("$serviceId$nameFileSuffix", Context.MODE_PRIVATE)
            val aesCipher = AesCipher(serviceId)
            out.write(aesCipher.encryptSecondary(name.toByteArray()))
            out.close()
        }

        /**
         * Writes only when a PIN file already exists and idServizi matches the found service id,
         * ignoring case; otherwise it does nothing.
         */
        fun savePin(application: Application, idServizi: String, pin: String) {
            runCatching {
                if (hasStoredPin(application)) {
                    val serviceId = findServiceId(application)
                    if (idServizi.equals(serviceId, ignoreCase = true)) {
                        val pinFile = File(application.filesDir, "$serviceId$pinFileSuffix")
                        if (pinFile.exists()) {
                            pinFile.delete()
                        }
                        pinFile.createNewFile()
                        val fileOutputStream = FileOutputStream(pinFile)
                        val aesCipher = AesCipher(idServizi)
                        // Only the first four characters are stored; a shorter PIN throws here and
                        // runCatching swallows the exception.
                        val sub = pin.substring(0,4)
                        fileOutputStream.write(aesCipher.encryptPrimary(sub.toByteArray()))
                        fileOutputStream.close()
                    }
                }
                // This return is a non-local return from savePin, so both returns end the function
                // the same way.
                return
            }
            return
        }

        /**
         * Unlike the other readers, this one is not wrapped, so file and decryption exceptions
         * reach the caller. It returns "" when no PIN file exists.
         */
        fun readPinData(application: Application): String {
            val serviceId = findServiceId(application)
            val pinFile = File(application.filesDir, "$serviceId$pinFileSuffix")
            if (pinFile.exists() && pinFile.isFile) {
                val source = RandomAccessFile(File(application.filesDir, pinFile.name), "r")
                val encryptedData = ByteArray(source.length().toInt())
                source.readFully(encryptedData)
                source.close()
                // Decrypts with the null-seed key.
                return String(AesCipher(null).decryptPrimary(encryptedData), StandardCharsets.UTF_8)
            }
            return ""
        }

        fun readHolderName(application: Application): String {
            val result = runCatching {
                val serviceId = findServiceId(application)
                val pinFile = File(application.filesDir, "$serviceId$nameFileSuffix")
                if (pinFile.exists() && pinFile.isFile) {
                    val source = RandomAccessFile(pinFile, "r")
                    val encryptedData = ByteArray(source.length().toInt())
                    source.readFully(encryptedData)
                    source.close()
                    // A successful decrypt returns straight from readHolderName; failures leave an
                    // exception in result.
                    return String(
                        AesCipher(serviceId).decryptSecondary(encryptedData),
                        StandardCharsets.UTF_8
                    )
                }
                ""
            }

            // A padding error means the file does not decrypt under the serviceId key, so
            // rewrapPin re-encrypts it from the null-seed version. Any other error gives "".
            if (result.exceptionOrNull() is BadPaddingException) {
                val serviceId = findServiceId(application)
                return rewrapPin(application, serviceId)
            }
            return result.getOrDefault("")
        }
        fun readHolderNameOrEmpty(application: Application): String = readHolderName(application) ?: ""
        fun findServiceId(application: Application): String = runCatching {
            // For example, "abc.00001" has the extension "00001", which matches and gives "abc". A
            // null listing or no match throws and yields "". If several files match, the listing
            // order decides which one wins.
            application.filesDir.listFiles().first { pinFileSuffix == ".${it.extension}" }.nameWithoutExtension
        }.getOrDefault("")

        /**
         * Initialising for encryption without an IV makes the cipher pick a new random one, which
         * is returned. On any failure the key is deleted, so the next call generates a fresh key.
         */
        fun getCipherIv(): ByteArray = runCatching {
            getCipher().init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            return getCipher().iv
        }.getOrElse {
            deleteKey()
            return ByteArray(0)
        }



        fun hasStoredPin(application: Application): Boolean = runCatching {
            // With no service id, this checks for a file named just ".00001".
            File(application.filesDir, "${findServiceId(application)}$pinFileSuffix").exists()
        }.getOrDefault(false)

        fun clearStoredPin(application: Application) {
            if (application.filesDir.isDirectory) {
                val serviceId = findServiceId(application)
                // Deletes every file whose name before the last dot equals the service id, which
                // covers the PIN, name and cipher files.
                for (file in application.filesDir.listFiles()) {
                    if (file.nameWithoutExtension == serviceId) {
                        deleteStoredFile(application, file.path)
                    }
                }
            }
        }

        /**
         * Writes to the .00003 file with no need for an existing PIN file, and encrypts the whole
         * PIN as UTF-8. The cipher must already be initialised for encryption; a null cipher
         * throws at !! and runCatching swallows it.
         */
        fun savePinWithCipher(application: Application, idServizi: String, pin: String, cipher: Cipher?) {
            runCatching {
                val pinFile = File(application.filesDir, "$idServizi$cipherFileSuffix")
                if (pinFile.exists()) {
                    pinFile.delete()
                }
                pinFile.createNewFile()
                val fileOutputStream = FileOutputStream(pinFile)
                fileOutputStream.write(cipher!!.doFinal(pin.toByteArray(Charset.forName("UTF-8"))))
                fileOutputStream.close()
                return
            }
            return
        }
    }
}
