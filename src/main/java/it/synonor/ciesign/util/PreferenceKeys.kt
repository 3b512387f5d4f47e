package it.synonor.ciesign.util

/**
 * Names of the preferences file and of the keys AppPreferences reads and writes.
 */
class PreferenceKeys {
    companion object {
        val preferencesName = "ciesign_preferences"
        val graphicSignatureKey = "option_one"
        val onboardingKey = "option_two"
        val fingerprintKey = "option_three"
        val xiaomiSettingsKey = "option_four"
        val counterKey = "counter"
        val printIvKey = "print_iv"
    }
}
