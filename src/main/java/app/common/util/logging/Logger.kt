/*
 * Writes debug messages to Android's log under one fixed tag, logging the text "null" for a null
 * message.
 */
package app.common.util.logging

import android.util.Log

object Logger {
    private const val TAG = "Logger"

    @JvmStatic
    fun log(message: String?) {
        Log.d(TAG, message ?: "null")
    }
}
