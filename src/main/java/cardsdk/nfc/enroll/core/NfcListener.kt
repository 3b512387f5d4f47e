/*
 * Receives the enrolment reader's events, plus the exception behind each failure.
 */
package cardsdk.nfc.enroll.core

import cardsdk.nfc.enroll.event.NfcEvent

interface NfcListener {
    fun onEvent(event: NfcEvent)

    fun onError(error: Throwable)
}
