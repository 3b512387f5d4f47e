/*
 * Callers attach a listener and call setPin before startEnroll, because each tap runs read against
 * whatever listener and PIN the shared instance holds at that moment. read then walks a fixed
 * order: check the PIN format, connect over IsoDep, select, read the service id, verify the PIN,
 * read the certificate, close, and store. Each exit path emits exactly one closing event. The
 * alias and serial getters change only after a fully successful tap. stop turns reader mode off
 * again.
 */
package cardsdk.nfc.enroll.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import cardsdk.nfc.enroll.event.CardEvent
import cardsdk.nfc.enroll.event.EventType
import cardsdk.nfc.enroll.event.NfcEvent
import cardsdk.nfc.enroll.event.PinEvent
import cardsdk.nfc.enroll.event.TagEvent
import it.synonor.cieidsdk.nfc.EnrollStore
import it.synonor.cieidsdk.nfc.Ias
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * The enrolment reader: in reader mode it reads the tapped card (service id, PIN check,
 * certificate), stores it through EnrollStore and reports each step to the attached listener.
 * Events come on the thread that delivers the tag (a binder thread on a device).
 */
class NfcHelper private constructor() {

    /**
     * The constructor is private, so this is the only instance and all callers share its listener,
     * PIN and results.
     */
    companion object {
        @JvmStatic
        val instance = NfcHelper()

        /**
         * Polls NFC-A and NFC-B cards and skips the platform's NDEF check, so the tag reaches read
         * without being probed as NDEF first.
         */
        private const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        /**
         * Timeout for each transceive; a slow card answer past 10 s surfaces as an IOException.
         */
        private const val CARD_TIMEOUT_MS = 10000
        private const val SW_PIN_BLOCKED = 0x6983
        private const val SW_NO_TRIES_LEFT = 0x63C0
    }

    /**
     * Held weakly so the singleton does not keep a finished screen alive; once it is collected,
     * emit and onError drop events silently.
     */
    private var listener: WeakReference<NfcListener>? = null
    /**
     * Empty until setPin; read rejects anything but exactly eight digits, so a tap with no PIN set
     * ends in PIN_INPUT_ERROR.
     */
    private var pin: String = ""
    private var alias: String? = null
    private var serial: String = ""

    fun attach(activity: Activity, listener: NfcListener) {
        this.listener = WeakReference(listener)
    }

    fun setPin(pin: String) {
        this.pin = pin
    }

    /** The service id of the card last enrolled: the base name of its files. */
    fun getAlias(): String? = alias

    /** The 8-digit PIN the card last accepted. */
    fun getSerial(): String = serial

    fun hasNfcFeature(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)

    fun isNfcEnabled(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context)?.isEnabled == true

    /**
     * Does nothing on a device with no NFC adapter; each tag found calls read on the reader-mode
     * callback thread.
     */
    fun startEnroll(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.enableReaderMode(activity, { tag -> read(activity, tag) }, READER_FLAGS, null)
    }

    fun stop(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
    }

    private fun emit(type: EventType, value: Int? = null) {
        listener?.get()?.onEvent(NfcEvent(type, value))
    }

    /**
     * Reads the PIN into a local first, so a setPin during a tap cannot change the PIN that is
     * verified and later stored.
     */
    private fun read(activity: Activity, tag: Tag) {
        emit(TagEvent.ON_TAG_DISCOVERED)
        val pin = this.pin
        if (!pin.matches(Regex("[0-9]{8}"))) {
            emit(PinEvent.PIN_INPUT_ERROR)
            return
        }
        val serviceId: String
        val certificate: ByteArray
        // Null when the tag does not speak ISO-DEP, e.g. a plain NFC-A memory tag.
        val isoDep: IsoDep? = IsoDep.get(tag)
        if (isoDep == null) {
            emit(CardEvent.ON_ENROLL_ERROR)
            return
        }
        try {
            isoDep.timeout = CARD_TIMEOUT_MS
            isoDep.connect()
            val ias = Ias(isoDep)
            ias.selectApplication()
            serviceId = ias.readServiceId()
            val tries = ias.verifyPin(pin)
            // verifyPin returns 3 only on success; an answer of 63 C2 gives 2 and an ON_PIN_ERROR
            // carrying the value 2. The return still runs the finally block, so the card is
            // closed.
            if (tries != 3) {
                emit(CardEvent.ON_PIN_ERROR, tries)
                return
            }
            certificate = ias.readCertificate()
        } catch (e: IOException) {
            // TagLostException is one: the card left the field
            listener?.get()?.onError(e)
            emit(TagEvent.ON_TAG_LOST)
            return
        } catch (e: Ias.SendApduException) {
            listener?.get()?.onError(e)
            emit(if (e.sw == SW_PIN_BLOCKED || e.sw == SW_NO_TRIES_LEFT) CardEvent.ON_CARD_PIN_LOCKED else CardEvent.ON_ENROLL_ERROR)
            return
        } catch (e: Exception) {
            listener?.get()?.onError(e)
            emit(CardEvent.ON_ENROLL_ERROR)
            return
        } finally {
            try {
                isoDep.close()
            } catch (ignored: IOException) {
            }
        }
        // Storing happens outside the card block, after the card is closed, so a storage failure
        // reports ON_ENROLL_ERROR and never ON_TAG_LOST.
        try {
            EnrollStore.enroll(activity, serviceId, certificate, pin)
        } catch (e: Exception) {
            listener?.get()?.onError(e)
            emit(CardEvent.ON_ENROLL_ERROR)
            return
        }
        alias = serviceId
        serial = pin
        emit(CardEvent.ON_ENROLLED)
    }
}
