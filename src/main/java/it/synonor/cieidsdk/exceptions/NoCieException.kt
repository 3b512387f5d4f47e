package it.synonor.cieidsdk.exceptions

/** The card answered that it holds no CIE application. */
class NoCieException : RuntimeException("Not a CIE card")
