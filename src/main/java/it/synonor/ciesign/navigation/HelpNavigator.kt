/*
 * Turns each navigation request into an explicit Intent and starts it from the calling activity,
 * so every screen opens on top of the caller. The two multi-step flows pass through the PIN
 * screen. Registration goes openRegistration, then PinActivity with type 1, then
 * startCardRegistration with the PIN, then EnrollActivity. Signing goes startSigning with a Uri,
 * then PinActivity with type 2 carrying the uri as a string and signType, then the string overload
 * with the PIN, then SignActivity. Both startSigning overloads share extra names, so the values a
 * screen receives can be passed on unchanged.
 */
package it.synonor.ciesign.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import it.synonor.ciesign.R
import it.synonor.ciesign.enroll.EnrollActivity
import it.synonor.ciesign.help.HelpActivity
import it.synonor.ciesign.home.HomeActivity
import it.synonor.ciesign.intro.IntroActivity
import it.synonor.ciesign.pdf.PDFNativeViewerActivity
import it.synonor.ciesign.pdf.PDFNativeViewerActivityGraph
import it.synonor.ciesign.pin.PinActivity
import it.synonor.ciesign.privacy.PrivacyActivity
import it.synonor.ciesign.settings.SettingsActivity
import it.synonor.ciesign.sign.SignActivity
import it.synonor.ciesign.signature.DigitalSignatureActivity
import it.synonor.ciesign.signature.SignatureCaptureActivity
import it.synonor.ciesign.util.DialogHelper
import it.synonor.ciesign.verify.VerifyActivity

/**
 * Opens every screen of the app with the extras it reads. PinActivity's "type" is 1 to register
 * a card and 2 to sign; IntroActivity's "type" 0 is the full onboarding.
 */
object HelpNavigator {

    @JvmStatic
    fun openMainScreen(activity: Activity) {
        activity.startActivity(Intent(activity, HomeActivity::class.java))
    }

    /**
     * The intro with its full onboarding. fromIntro tells whether the caller is the onboarding
     * itself; the intro shows its Up button from the stored preferences, not from this.
     */
    @JvmStatic
    fun openTutorial(activity: Activity, fromIntro: Boolean) {
        // The intro is always opened with type 0, whatever fromIntro holds.
        val intent = Intent(activity, IntroActivity::class.java)
        intent.putExtra("type", 0)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun openDocument(activity: Activity, uri: Uri, mimeType: String) {
        val intent = Intent(activity, PDFNativeViewerActivity::class.java)
        // Data and type are set in one call because setting either one alone clears the other on
        // an Intent.
        intent.setDataAndType(uri, mimeType)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showCredits(activity: Activity) {
        // The body is built as HTML markup (bold name and a line break). All three actions are
        // no-ops, so choosing one does nothing beyond what DialogHelper itself does.
        DialogHelper.instance.showOneButtonSheet(
            activity,
            "OK",
            "Crediti",
            "<b>" + activity.getString(R.string.app_name) + "</b><br>Firma e verifica di documenti " +
                "con la Carta d'Identità Elettronica.",
            object : DialogHelper.DialogActionListener {
                override fun onFirstAction() {}
                override fun onSecondAction() {}
                override fun onThirdAction() {}
            })
    }

    @JvmStatic
    fun openCardManagement(activity: Activity) {
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }

    @JvmStatic
    fun showHelp(activity: Activity) {
        activity.startActivity(Intent(activity, HelpActivity::class.java))
    }

    @JvmStatic
    fun showPrivacy(activity: Activity) {
        activity.startActivity(Intent(activity, PrivacyActivity::class.java))
    }

    /** The PIN screen, whose PIN then goes to card registration. */
    @JvmStatic
    fun openRegistration(activity: Activity) {
        // Type 1 tells the PIN screen that the entered PIN is meant for card registration.
        val intent = Intent(activity, PinActivity::class.java)
        intent.putExtra("type", 1)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun startCardRegistration(activity: Activity, pin: String) {
        val intent = Intent(activity, EnrollActivity::class.java)
        // The PIN travels to EnrollActivity as the "pin" extra; EnrollActivity then needs it
        // before NfcHelper can verify it on the card.
        intent.putExtra("pin", pin)
        activity.startActivity(intent)
    }

    /** The PIN screen, whose PIN then goes to signing the document at uri. */
    @JvmStatic
    fun startSigning(activity: Activity, uri: Uri, signType: Int) {
        val intent = Intent(activity, PinActivity::class.java)
        intent.putExtra("type", 2)
        // The Uri goes in as a string, matching the String parameter of the overload below, so the
        // PIN screen can hand it on as it is.
        intent.putExtra("uri", uri.toString())
        intent.putExtra("signType", signType)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun startSigning(activity: Activity, uri: String, signType: Int, pin: String) {
        // Carries the same extra names as the PIN-screen overload, with the PIN added.
        val intent = Intent(activity, SignActivity::class.java)
        intent.putExtra("uri", uri)
        intent.putExtra("signType", signType)
        intent.putExtra("pin", pin)
        activity.startActivity(intent)
    }

    /** The viewer where the graphic signature is placed on the PDF before signing. */
    @JvmStatic
    fun startGraphicSigning(activity: Activity, uri: Uri, signType: Int) {
        // The MIME type is fixed to PDF, since the stamp can only be placed on a PDF.
        val intent = Intent(activity, PDFNativeViewerActivityGraph::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, "application/pdf")
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showSignatures(activity: Activity, uri: Uri, mimeType: String) {
        // ACTION_VIEW with the file's own MIME type, so the verify screen gets the data through
        // the same fields as a system view intent.
        val intent = Intent(activity, VerifyActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mimeType)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun openSignatureEditor(activity: Activity) {
        activity.startActivity(Intent(activity, DigitalSignatureActivity::class.java))
    }

    @JvmStatic
    fun openSignatureCapture(activity: Activity) {
        activity.startActivity(Intent(activity, SignatureCaptureActivity::class.java))
    }
}
