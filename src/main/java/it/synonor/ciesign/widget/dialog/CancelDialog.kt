/*
 * Shows a confirm/cancel alert that the user can close only through its two buttons, and passes
 * the choice to a registered Listener. newInstance packs the title, message and button labels into
 * the fragment arguments, and onCreate reads them back into fields. onCreateDialog builds the
 * AlertDialog from those fields, and onResume recolors the buttons and title once the dialog is on
 * screen.
 */
package it.synonor.ciesign.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import it.synonor.ciesign.R
import it.synonor.ciesign.util.HtmlUtils

class CancelDialog : DialogFragment() {
    companion object {
        val cancelButtonKey = "KEY_CANCEL_BT_TEXT"
        val confirmButtonKey = "KEY_CONFIRM_BT_TEXT"
        private val messageKey = "MESSAGE"
        private val errorTitleKey = "ERROR_TITLE"
        val TAG: String = CancelDialog::class.java.simpleName

        /**
         * Builds the dialog through its arguments Bundle rather than a constructor, so the
         * fragment can be recreated with the same texts.
         */
        fun newInstance(title: String, message: String, confirmButton: String, cancelButton: String): CancelDialog {
            val bundle = Bundle()
            bundle.putString(errorTitleKey, title)
            bundle.putString(messageKey, message)
            bundle.putString(confirmButtonKey, confirmButton)
            bundle.putString(cancelButtonKey, cancelButton)
            val f = CancelDialog()
            f.arguments = bundle
            return f
        }
    }


    /**
     * Null until onCreate copies the texts from the arguments.
     */
    private var title: String? = null
    /**
     * Not stored in the arguments, so it must be set by setListener on each instance before a
     * button is tapped.
     */
    private var listener: Listener? = null
    private var message: String? = null
    private var confirmText: String? = null
    private var cancelText: String? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun onConfirm()
        fun cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read only while attached to an activity; otherwise these fields stay null.
        if (activity != null) {
            title = requireArguments().getString(errorTitleKey)
            message = requireArguments().getString(messageKey)
            confirmText = requireArguments().getString(confirmButtonKey)
            cancelText = requireArguments().getString(cancelButtonKey)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Blocks back-press and outside-touch dismissal.
        isCancelable = false
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(context)
        if (context != null) {
            //custom title
            val inflater = requireContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater

            // The inflated title view has no parent; the title text is instead converted from HTML
            // and placed before the message with a blank line, e.g. "<b>Stop</b>" and "Sure?" give
            // "Stop\n\nSure?".
            builder.setCustomTitle(inflater.inflate(R.layout.custom_title_alert_dialog, null))
            //custom message
            builder.setMessage(HtmlUtils.instance.fromHtml(title!!).toString() + "\n\n" + message)
            //negative button callback
            builder.setNegativeButton(cancelText) { dialog, id ->
                dismiss()
                // The dialog is dismissed before the callback runs; a null listener throws here.
                listener!!.cancel()
            }
            // Positive button callback
            builder.setPositiveButton(confirmText) { dialog, id ->
                dismiss()
                // Same order and listener requirement as the cancel button.
                listener!!.onConfirm()
            }
        }
        // Create the AlertDialog object and return it
        return builder.create()
    }


    /**
     * The buttons and title view exist only after the dialog is shown, which happens before
     * onResume.
     */
    override fun onResume() {
        super.onResume()
        if (context != null) {
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ActivityCompat.getColor(requireContext(), R.color.primaryColor))
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ActivityCompat.getColor(requireContext(), R.color.darkGrayColor))
            // Finds the framework title view by looking up its resource name at runtime.
            val dialogTitle =
                (dialog as AlertDialog).context.resources.getIdentifier("android:id/alertTitle", null, null)
            (dialog as AlertDialog).findViewById<TextView>(dialogTitle)
                .setTextColor(ActivityCompat.getColor(requireContext(), R.color.primaryColor))

        }
    }
}
