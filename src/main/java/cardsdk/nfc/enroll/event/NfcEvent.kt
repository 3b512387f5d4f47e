package cardsdk.nfc.enroll.event

/** What the enrolment reader reports; value carries the PIN tries left for ON_PIN_ERROR. */
data class NfcEvent(val type: EventType, val value: Int? = null)

interface EventType

enum class TagEvent : EventType { ON_TAG_DISCOVERED, ON_TAG_LOST }

enum class PinEvent : EventType { PIN_INPUT_ERROR }

enum class CardEvent : EventType { ON_PIN_ERROR, ON_CARD_PIN_LOCKED, ON_ENROLLED, ON_ENROLL_ERROR }
