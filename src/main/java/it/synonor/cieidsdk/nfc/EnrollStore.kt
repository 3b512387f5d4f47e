/*
 * Stores enrollment data as private app files that share one base name (the service id) and differ
 * by three numeric suffixes, and manages an Android Keystore AES key for a further data file.
 * enroll parses the certificate and writes the first four PIN characters encrypted with an
 * AesCipher built from the id. It then writes the holder's name, read from the SpongyCastle
 * subject or, if that parse throws IOException, from a split DN string. Later reads recover the id
 * as the base name of the PIN file. The shared companion cipher is initialized only by checkIv, so
 * checkIv must succeed before getCipher is passed to readDecrypted.
 */
package it.synonor.cieidsdk.nfc

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.common.util.logging.Logger
import it.synonor.cieidsdk.exceptions.EnrollException
import it.synonor.cieidsdk.nfc.crypto.AesCipher
import org.spongycastle.asn1.x500.style.BCStyle
import org.spongycastle.asn1.x500.style.IETFUtils
import org.spongycastle.cert.X509CertificateHolder
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.HashMap
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class EnrollStore {
    companion object {
        /**
         * Suffixes are used as file extensions, so getFileBaseName finds the PIN file by comparing
         * "." plus the extension with pinSuffix.
         */
        private var pinSuffix = ".00001"
        private var nameSuffix = ".00002"
        private var dataSuffix = ".00003"
        private var keyAlias = "KEY_FINGERPRINT"
        /**
         * One Cipher instance is shared by every caller; checkIv sets its mode, key and IV, and
         * readDecrypted consumes it.
         */
        private val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        /**
         * Returns the AES key under keyAlias, creating it on first use, so checkIv never fails
         * merely because the key is absent.
         */
        @Throws(Exception::class)
        private fun getSecretKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            if (!keyStore.containsAlias(keyAlias)) {
                val keyGenParameterSpec = KeyGenParameterSpec.Builder(
                    keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_PKCS7
                ).setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(-1)
                    .build()
                generateKey(keyGenParameterSpec)
            }
            return keyStore.getKey(keyAlias, null) as SecretKey
        }

        /**
         * Errors are swallowed; after deletion the next getSecretKey generates a fresh key, so
         * data encrypted under the old key cannot be decrypted with it.
         */
        private fun deleteKeyEntry() {
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                keyStore.deleteEntry(keyAlias)
            } catch (ex: Throwable) {}
        }

        /**
         * Content URIs go through the content resolver; plain paths are deleted directly, and the
         * outcome is only logged, never reported to the caller.
         */
        private fun deleteFile(application: Application, filePath: String) {
            if (filePath.startsWith("content://")) {
                application.contentResolver.delete(Uri.parse(filePath), null, null)
            } else {
                val file = File(filePath)
                if (file.exists()) {
                    val deleted = file.delete()
                    if (deleted) Logger.log("File deleted.")
                    else Logger.log("Failed to delete file!")
                } else {
                    Logger.log("File not exist!")
                }
            }
        }

        @Throws(Exception::class)
        private fun generateKey(keyGenParameterSpec: KeyGenParameterSpec) {
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            keyGenerator.init(keyGenParameterSpec)
            keyGenerator.generateKey()
            Logger.log("generateSecretKey")
        }

        /**
         * Fallback name writer working on the DN map built in enroll; a missing attribute or an
         * empty value throws, and enroll turns that into EnrollException.
         */
        private fun writeName(
            subjectDn: HashMap<String, String>,
            aesCipher: AesCipher,
            fileOutputStream: FileOutputStream,
            nameFileName: String
        ) {
            // The '#' is stripped before decoding, then the value is lowercased and its first
            // letter title-cased, e.g. "ABC" becomes "Abc".
            val name = AppUtil.decodeDnValue(subjectDn["2.5.4.42"]!!.replace("#", "").trim())
                .lowercase(Locale.ITALIAN)
                .trimStart()
                .trimEnd()
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }

            val surname = AppUtil.decodeDnValue(subjectDn["2.5.4.4"]!!.replace("#", "").trim { it <= ' ' })
                .lowercase(Locale.ITALIAN)
                .trimStart()
                .trimEnd()
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }

            // A leading 0x07 control character is dropped and the rest normalized again
            val updatedName = if (name[0] == 7.toChar()) {
                name.removeRange(0..0).trim()
                    .lowercase(Locale.ITALIAN)
                    .trimStart()
                    .trimEnd()
                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }
            } else {
                name
            }

            val updatedSurname = if (surname[0] == 7.toChar()) {
                surname.removeRange(0..0).trim()
                    .lowercase(Locale.ITALIAN)
                    .trimStart()
                    .trimEnd()
                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }
            } else {
                surname
            }

            fileOutputStream.write(
                aesCipher.encryptSecondary("$updatedName $updatedSurname".toByteArray())
            )
            // The stream is closed here, so the caller must not write to it afterwards.
            fileOutputStream.close()
            Logger.log("Verrà scritto nome: $updatedName $updatedSurname nel file: $nameFileName")
        }

        /**
         * Parses the certificate, writes the PIN file, then the name file; a failed certificate
         * parse or a PIN shorter than four characters throws before any name is written.
         */
        @Throws(EnrollException::class)
        fun enroll(activity: Activity, idServizi: String, certificato: ByteArray, pin: String) {
            val factory = CertificateFactory.getInstance("X.509")
            val cert: X509Certificate = factory.generateCertificate(ByteArrayInputStream(certificato)) as X509Certificate

            val pinFileName = idServizi + pinSuffix
            val nameFileName = idServizi + nameSuffix
            val subjectDn = HashMap<String, String>()
            // Splits "A=x, B=y" into map entries keyed by the trimmed uppercased left side, e.g. "
            // c=IT" gives "C" -> "IT"; a part without '=' throws on attributes[1], and a repeated
            // key keeps the last value.
            cert.subjectDN.name.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach {
                val attributes = it.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                val oid = attributes[0].uppercase(Locale.getDefault()).trim { it <= ' ' }
                val value = attributes[1].trim { it <= ' ' }
                subjectDn[oid] = value
            }

            val pinFileOutputStream = activity.openFileOutput(pinFileName, Context.MODE_PRIVATE)
            // Only the first four characters are stored, encrypted with the primary AesCipher
            // operation.
            val pinS = pin.substring(0, 4)
            val aesCipher = AesCipher(idServizi)
            pinFileOutputStream.write(aesCipher.encryptPrimary(pinS.toByteArray()))
            pinFileOutputStream.close()
            Logger.log("Verrà scritto mezzoPin nel file: $pinFileName")

            // The name stream is opened before the try so that the fallback path can still write
            // to the same file.
            val nameFileOutputStream = activity.openFileOutput(nameFileName, Context.MODE_PRIVATE)
            try {
                val subject = X509CertificateHolder(certificato).subject
                // An absent attribute makes [0] throw an exception that is not an IOException, so
                // it skips the fallback and leaves enroll.
                val dnGivenname = subject.getRDNs(BCStyle.GIVENNAME)[0]
                val dnSurname = subject.getRDNs(BCStyle.SURNAME)[0]

                var name = IETFUtils.valueToString(dnGivenname.first.value)
                    .lowercase(Locale.ITALIAN)
                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }
                    .trimStart()
                    .trimEnd()

                var surname = IETFUtils.valueToString(dnSurname.first.value)
                    .lowercase(Locale.ITALIAN)
                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }
                    .trimStart()
                    .trimEnd()

                // A leading 0x07 control character is dropped and the rest normalized again
                try {
                    if (name[0] == 7.toChar()) {
                        name = name.removeRange(0..0).trim()
                            .lowercase(Locale.ITALIAN)
                            .trimStart()
                            .trimEnd()
                            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }
                    }
                    if (surname[0] == 7.toChar()) {
                        surname = surname.removeRange(0..0).trim()
                            .lowercase(Locale.ITALIAN)
                            .trimStart()
                            .trimEnd()
                            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ITALIAN) else it.toString() }
                    }
                } catch (ignored: Exception) { }

                nameFileOutputStream.write(aesCipher.encryptSecondary("$name $surname".toByteArray()))
                nameFileOutputStream.close()
                Logger.log("Verrà scritto nome: $name $surname nel file: $nameFileName")
                // Returning here skips the DN-string fallback below, which runs only after an
                // IOException.
                return
            } catch (ignored: IOException) { }
            // Fall back to the attributes parsed from the subject DN string
            try {
                writeName(subjectDn, aesCipher, nameFileOutputStream, nameFileName)
            } catch (ex: Exception) {
                throw EnrollException()
            }
        }

        fun getCipher(): Cipher = cipher

        /**
         * Returns the name without extension of the first file in filesDir whose extension matches
         * pinSuffix, i.e. the id passed to enroll; with no such file, first throws, the error is
         * logged and "" is returned.
         */
        fun getFileBaseName(application: Application): String {
            try {
                val fileArray = File(application.filesDir.path).listFiles()
                return fileArray!!.first { pinSuffix == "." + it.extension }
                    .nameWithoutExtension
            } catch (ex: Throwable) {
                Logger.log(ex.message)
            }
            return ""
        }

        /**
         * Rebuilds the AesCipher from the same base name used at enroll and reverses
         * encryptPrimary; a missing file or a BadPaddingException yields "", while other
         * exceptions reach the caller.
         */
        fun readPin(application: Application): String {
            try {
                val pinFileName = getFileBaseName(application) + pinSuffix
                val pinFile = File(application.filesDir, pinFileName)
                if (pinFile.exists() && pinFile.isFile) {
                    val pinRaf = RandomAccessFile(File(application.filesDir, pinFileName), "r")
                    val pinBytes = ByteArray(pinRaf.length().toInt())
                    pinRaf.readFully(pinBytes)
                    pinRaf.close()
                    val pinAesCipher = AesCipher(getFileBaseName(application))
                    return String(pinAesCipher.decryptPrimary(pinBytes))
                }
            } catch (ex: BadPaddingException) {
                ex.printStackTrace()
            }
            return ""
        }

        /**
         * Decrypts the whole data file in one doFinal with the given cipher, which must already be
         * initialized for decryption (see checkIv); any failure, including a null cipher, is
         * logged and gives "".
         */
        fun readDecrypted(application: Application, cipher: Cipher?): String {
            try {
                val dataFileName = getFileBaseName(application) + dataSuffix
                val wrappedDecryptedLong = File(application.filesDir, dataFileName)
                return if (wrappedDecryptedLong.exists() && wrappedDecryptedLong.isFile) String(cipher!!.doFinal(wrappedDecryptedLong.readBytes()))
                else ""
            } catch (ex: Throwable) {
                Logger.log(ex.stackTrace.toString())
            }
            return ""
        }

        /**
         * Puts the shared cipher into decrypt mode with the keystore key and the given IV; on any
         * failure it deletes the key entry and returns false, so the next call works with a newly
         * generated key.
         */
        fun checkIv(iv: ByteArray): Boolean {
            return try {
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), IvParameterSpec(iv))
                true
            } catch (ex: Throwable) {
                Logger.log(ex.localizedMessage)
                deleteKeyEntry()
                false
            }
        }

        /**
         * Deletes every file in filesDir whose name without extension equals the PIN file's base
         * name, which covers all three suffixed files.
         */
        fun clearUserFiles(application: Application) {
            val dir = application.filesDir
            if (dir.isDirectory) {
                val children = application.filesDir.listFiles()
                val baseName = getFileBaseName(application)
                for (file in children!!)
                    if (file.nameWithoutExtension == baseName) deleteFile(application, file.path)
            } else Logger.log("File not exist!")
        }
    }
}
