package it.synonor.cieidsdk.exceptions

/** The card's data could not be stored. */
class EnrollException : Exception("Enrolment failed")
