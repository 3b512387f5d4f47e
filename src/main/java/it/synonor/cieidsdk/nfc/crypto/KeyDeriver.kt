package it.synonor.cieidsdk.nfc.crypto

import java.security.MessageDigest

object KeyDeriver {
    /** SHA-256 of the bytes (32 bytes). */
    @JvmStatic
    fun derive(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)
}
