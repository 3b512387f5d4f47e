package it.synonor.ciesign.util

/**
 * Names of the preferences file and of the keys AppPreferences reads and writes.
 */
class PreferenceKeys {
    companion object {
        val preferencesName = "ciesign_preferences"
        val optionOneKey = "option_one"
        val optionTwoKey = "option_two"
        val optionThreeKey = "option_three"
        val optionFourKey = "option_four"
        val counterKey = "counter"
        val printIvKey = "print_iv"
    }
}
