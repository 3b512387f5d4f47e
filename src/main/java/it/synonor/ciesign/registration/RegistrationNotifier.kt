package it.synonor.ciesign.registration

import android.app.Activity
import android.widget.Toast
import it.synonor.ciesign.R

object RegistrationNotifier {
    /** Tells the user that the card is now registered. */
    @JvmStatic
    fun notifyRegistered(activity: Activity) {
        Toast.makeText(activity, R.string.registra_carta_message, Toast.LENGTH_LONG).show()
    }
}
