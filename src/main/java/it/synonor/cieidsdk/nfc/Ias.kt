package it.synonor.cieidsdk.nfc

import android.nfc.tech.IsoDep
import it.synonor.cieidsdk.exceptions.NoCieException
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The card's ISO 7816-4 dialogue over a connected IsoDep: select the CIE application, read its
 * files, verify the PIN and sign with the card's private key. Every command is a short APDU.
 */
class Ias(private val isoDep: IsoDep) {

    /** The card answered a status word other than 90 00; the message is it as eight hex digits. */
    class SendApduException(val sw: Int) : RuntimeException(String.format("%08X", sw))

    class ReadFileException(message: String) : RuntimeException(message)

    class InternalAuthenticationException(message: String) : RuntimeException(message)

    companion object {
        val CIE_AID = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x00, 0x00, 0x39)
        const val SERVICE_ID_FILE = 0x1001
        const val CERTIFICATE_FILE = 0x1003
        /** PIN reference (P2 of VERIFY) and private key reference (MSE SET) of the signing key. */
        const val PIN_REFERENCE = 0x81
        const val KEY_REFERENCE = 0x81
        /** RSA, PKCS#1 v1.5 padding applied by the card to the DigestInfo it is given. */
        const val ALGORITHM_RSA_PKCS1 = 0x02
        const val SW_OK = 0x9000
        const val SW_NOT_FOUND = 0x6A82
        const val SW_WRONG_OFFSET = 0x6B00
        const val SW_END_OF_FILE = 0x6282
        private const val CHUNK = 0xE0
    }

    private class Response(val data: ByteArray, val sw: Int)

    @Throws(IOException::class)
    private fun transmit(cla: Int, ins: Int, p1: Int, p2: Int, data: ByteArray?, le: Int?): Response {
        val apdu = ByteArrayOutputStream()
        apdu.write(byteArrayOf(cla.toByte(), ins.toByte(), p1.toByte(), p2.toByte()))
        if (data != null) {
            apdu.write(data.size)
            apdu.write(data)
        }
        if (le != null) apdu.write(le)
        val resp = isoDep.transceive(apdu.toByteArray())
        if (resp.size < 2) throw IOException("Short answer from the card")
        val sw = ((resp[resp.size - 2].toInt() and 0xFF) shl 8) or (resp[resp.size - 1].toInt() and 0xFF)
        return Response(resp.copyOf(resp.size - 2), sw)
    }

    /** SELECT by AID of the CIE application. */
    @Throws(NoCieException::class, SendApduException::class, IOException::class)
    fun selectApplication() {
        val resp = transmit(0x00, 0xA4, 0x04, 0x0C, CIE_AID, null)
        if (resp.sw == SW_NOT_FOUND) throw NoCieException()
        if (resp.sw != SW_OK) throw SendApduException(resp.sw)
    }

    /** The card's service id (ASCII in its own file). */
    @Throws(ReadFileException::class, IOException::class)
    fun readServiceId(): String = String(readFile(SERVICE_ID_FILE), Charsets.US_ASCII).trim()

    /**
     * VERIFY: 3 when the PIN is accepted, the tries left (1 or 2) when it is wrong. A card that
     * answers with no tries left (63 C0) or blocked (69 83) throws SendApduException.
     */
    @Throws(SendApduException::class, IOException::class)
    fun verifyPin(pin: String): Int {
        val resp = transmit(0x00, 0x20, 0x00, PIN_REFERENCE, pin.toByteArray(Charsets.US_ASCII), null)
        if (resp.sw == SW_OK) return 3
        if (resp.sw and 0xFFF0 == 0x63C0 && resp.sw and 0x0F > 0) return resp.sw and 0x0F
        throw SendApduException(resp.sw)
    }

    /** The signing certificate, DER. */
    @Throws(ReadFileException::class, IOException::class)
    fun readCertificate(): ByteArray = readFile(CERTIFICATE_FILE)

    /**
     * MSE SET (key and algorithm) then INTERNAL AUTHENTICATE with the DigestInfo: the card pads it
     * (PKCS#1 v1.5) and returns the RSA signature. Needs the PIN verified in this session.
     */
    @Throws(InternalAuthenticationException::class, IOException::class)
    fun sign(digestInfo: ByteArray): ByteArray {
        val crt = byteArrayOf(0x80.toByte(), 0x01, ALGORITHM_RSA_PKCS1.toByte(), 0x84.toByte(), 0x01, KEY_REFERENCE.toByte())
        val mse = transmit(0x00, 0x22, 0x41, 0xA4, crt, null)
        if (mse.sw != SW_OK) throw InternalAuthenticationException(String.format("MSE SET %04X", mse.sw))
        val resp = transmit(0x00, 0x88, 0x00, 0x00, digestInfo, 0x00)
        if (resp.sw != SW_OK) throw InternalAuthenticationException(String.format("INTERNAL AUTHENTICATE %04X", resp.sw))
        return resp.data
    }

    /** SELECT the elementary file, then READ BINARY in chunks until the file ends. */
    @Throws(ReadFileException::class, IOException::class)
    private fun readFile(fileId: Int): ByteArray {
        val select = transmit(0x00, 0xA4, 0x02, 0x0C, byteArrayOf((fileId shr 8).toByte(), fileId.toByte()), null)
        if (select.sw != SW_OK) throw ReadFileException(String.format("SELECT %04X: %04X", fileId, select.sw))
        val content = ByteArrayOutputStream()
        while (true) {
            val offset = content.size()
            val resp = transmit(0x00, 0xB0, (offset shr 8) and 0x7F, offset and 0xFF, null, CHUNK)
            if (resp.sw == SW_WRONG_OFFSET && offset > 0) break
            if (resp.sw != SW_OK && resp.sw != SW_END_OF_FILE)
                throw ReadFileException(String.format("READ BINARY %04X at %d: %04X", fileId, offset, resp.sw))
            content.write(resp.data)
            if (resp.data.size < CHUNK || resp.sw == SW_END_OF_FILE) break
        }
        return content.toByteArray()
    }
}
