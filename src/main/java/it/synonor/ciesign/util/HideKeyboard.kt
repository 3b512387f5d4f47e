/*
 * Hides the soft keyboard for an activity.
 */
package it.synonor.ciesign.util

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager

fun Activity.hideKeyboard() {
    val inputMethodManager =
        getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Falls back to a new, unattached View when nothing has focus, so a window token is still
    // passed.
    inputMethodManager.hideSoftInputFromWindow(
        (currentFocus ?: View(this)).windowToken,
        0
    )
}
