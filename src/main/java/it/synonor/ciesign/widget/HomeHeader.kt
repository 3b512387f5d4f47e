/*
 * Home-screen header that inflates its own layout and, on each refreshStatus call, shows one of
 * three states. The states are: a PIN stored in the keystore (registered), NFC available but no
 * PIN, or no NFC adapter. In the registered state two preferences set the fingerprint and
 * graphic-signature indicators and choose a matching description. Child views are found through an
 * id-to-view cache filled on first lookup. refreshStatus also installs a click listener that opens
 * card management, which needs the view's context to be an Activity.
 */
package it.synonor.ciesign.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import it.synonor.disigsdk.util.NfcHelper
import it.synonor.ciesign.CieSignApplication
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.navigation.HelpNavigator
import it.synonor.ciesign.util.AppPreferences
import it.synonor.ciesign.util.KeystorePinStore

class HomeHeader(
    context: Context,
    attributes: AttributeSet
) : FrameLayout(context, attributes) {

    init {
        initView(attributes)
    }

    private fun initView(attributeSet: AttributeSet?, defStyleAttr: Int = 0) {
        // attachToRoot is true, so the layout's views become children of this FrameLayout, where
        // findCachedView searches for them.
        LayoutInflater.from(context).inflate(R.layout.home_header, this, true)
        this.background = ContextCompat.getDrawable(context, R.drawable.background_home)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }


    fun refreshStatus() {

        val application = CieSignApplication.getInstance()

        // Whether a PIN is stored alone decides the registered state; the holder name is read even
        // when it goes unused.
        val hasStoredCredentials = KeystorePinStore.hasStoredPin(application)
        val userName = KeystorePinStore.readHolderNameOrEmpty(application)

        if(hasStoredCredentials) {
            showRegisteredStatus(findCachedView(
                ViewIds.hello
            ) as CustomTextView, userName)
        } else {
            if(NfcHelper.hasAdapter(context)) {
                showNfcSupportedStatus()
            } else {
                showNfcNotSupportedStatus()
            }
        }

        // Each call replaces the previous listener; the cast throws when the context is not itself
        // an Activity.
        setOnClickListener {
            HelpNavigator.openCardManagement(context as Activity)
        }
    }

    private fun showRegisteredStatus(nameTv: CustomTextView, userName: String?) {
        val greetingName = "Ciao,\n"
        // The greeting is "Ciao," then a line break and the name; a null name would append the
        // text "null".
        nameTv.text = greetingName+ userName

        (findCachedView(ViewIds.cieStatus) as StatusView).showCieOn()

        // isFingerprintEnabled and isGraphicSignatureSaved drive the fingerprint and graphic signature
        // status.
        val pinStored = AppPreferences.obtain().isFingerprintEnabled()
        // pinStored holds the fingerprint preference rather than the PIN check above.
        val signatureStored = AppPreferences.obtain().isGraphicSignatureSaved()

        if(pinStored) {
            (findCachedView(ViewIds.fingerprintStatus) as StatusView).showFingerprintOn()
        } else {
            (findCachedView(ViewIds.fingerprintStatus) as StatusView).showFingerprintOff()
        }

        // A saved signature shows showSignatureOff, and a missing one shows the orange variant.
        if(signatureStored) {
            (findCachedView(ViewIds.graphicSignatureStatus) as StatusView).showSignatureOff()
        } else {
            (findCachedView(ViewIds.graphicSignatureStatus) as StatusView).showSignatureOffOrange()
        }


        // The four branches cover every combination of the two flags, so the final empty string is
        // never chosen. Both set gives the ready message, one missing asks for that one, and
        // neither asks for both.
        val description =
            if(pinStored && signatureStored)
                "Carta d'identità Elettronica configurata correttamente, sei pronto per la firma elettronica."
            else if(pinStored && !signatureStored)
                "Per una migliore esperienza, aggiungi una firma grafica!"
            else if(!pinStored && signatureStored)
                "Per una migliore esperienza, aggiungi un controllo biometrico!"
            else if(!pinStored && !signatureStored)
                "Per una migliore esperienza, aggiungi una firma grafica e un controllo biometrico!"
            else
                ""

        (findCachedView(ViewIds.signatureStatus) as CustomTextView).text = description
    }

    /**
     * Unlike the no-NFC state, this one leaves the fingerprint indicator as it was.
     */
    private fun showNfcSupportedStatus() {
        (findCachedView(ViewIds.cieStatus) as StatusView).showCieOn()

        (findCachedView(ViewIds.graphicSignatureStatus) as StatusView).showSignatureOffOrange()

        (findCachedView(ViewIds.hello) as CustomTextView).text = "Ciao,\nPer iniziare..."

        (findCachedView(ViewIds.signatureStatus) as CustomTextView).text = "Clicca per registrare la tua Carta d'Identità Elettronica"
    }

    private fun showNfcNotSupportedStatus() {
        (findCachedView(ViewIds.cieStatus) as StatusView).showCieOn()

        (findCachedView(ViewIds.graphicSignatureStatus) as StatusView).showSignatureOffOrange()

        (findCachedView(ViewIds.fingerprintStatus) as StatusView).showFingerprintOff()

        (findCachedView(ViewIds.hello) as CustomTextView).text = "Mi dispiace, questo dispositivo non supporta la tecnologia NFC..."

        (findCachedView(ViewIds.signatureStatus) as CustomTextView).text = "Non puoi firmare un documento ma puoi verificare una firma elettronica già apposta."
    }

    private var viewCache: HashMap<Int, View>? = null


    /**
     * A missing view is stored as null, which reads back as a miss, so later calls search again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        val view = viewCache!![id]
        if (view != null) return view
        val loaded = findViewById<View>(id)
        viewCache!![id] = loaded
        return loaded
    }
}
