/*
 * Drives the screen that enrolls an NFC card. It takes a PIN from the launching intent and hands
 * it to the shared NfcHelper reader on every resume, then reacts to the card, tag and PIN events
 * the reader sends back to onEvent. Those events switch one layout between several states: a ready
 * prompt, an in-progress reading, a tag-lost state that returns to the prompt after 3 seconds or
 * opens a timeout sheet after 90, and terminal error or success views. After a successful
 * enrollment the screen either offers to save the PIN behind biometric authentication, through
 * KeystorePinStore and AppPreferences, or shows a final screen that closes the activity. The
 * reader is stopped on pause and on every terminal event, and the enrolled flag stops later
 * resumes from starting enrollment again.
 */
package it.synonor.ciesign.enroll

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import cardsdk.nfc.enroll.core.NfcHelper
import cardsdk.nfc.enroll.core.NfcListener
import cardsdk.nfc.enroll.event.CardEvent
import cardsdk.nfc.enroll.event.NfcEvent
import cardsdk.nfc.enroll.event.PinEvent
import cardsdk.nfc.enroll.event.TagEvent
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subscribers.DisposableSubscriber
import it.synonor.cieidsdk.nfc.EnrollStore
import it.synonor.ciesign.CacheFiles
import it.synonor.ciesign.CieSignApplication
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.navigation.HelpNavigator
import it.synonor.ciesign.registration.RegistrationNotifier
import it.synonor.ciesign.util.AppPreferences
import it.synonor.ciesign.util.DialogHelper
import it.synonor.ciesign.util.KeystorePinStore
import it.synonor.ciesign.widget.CircularProgressBar
import it.synonor.ciesign.widget.CustomButton
import it.synonor.ciesign.widget.CustomRippleBackground
import it.synonor.ciesign.widget.CustomTextView
import it.synonor.ciesign.widget.dialog.CancelDialog
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class EnrollActivity : AppCompatActivity(), NfcListener {

    /**
     * These three are lateinit and are assigned only by setupBiometricPrompt, so nothing may read
     * them before the save-PIN view has been shown.
     */
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * Comes from the "pin" intent extra, or is empty when that extra or the extras bundle is
     * missing. It is passed to NfcHelper before each startEnroll.
     */
    private var pin: String = ""

    /**
     * onTimeout and both timeout subscribers act only while this is true.
     */
    private val active = AtomicBoolean(true)
    /**
     * Kept so that onTagDiscovered and onDestroy can dispose the pending timers. Each onTagLost,
     * and the retry action of the timeout sheet, replaces them with new subscribers.
     */
    private var tagLostSubscriber: DisposableSubscriber<Any>? = null
    private var timeoutSubscriber: DisposableSubscriber<Any>? = null
    /**
     * Flowable.timer is cold, so every subscribe starts a fresh countdown. observeOn delivers
     * onNext on the main thread, where the views may be touched.
     */
    private val shortTimer = Flowable.timer(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
    private val longTimer = Flowable.timer(90, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
    /**
     * getAndSet(true) in onTimeout lets only one timeout sheet open at a time, even if another
     * timer fires while it is up. Only the retry action clears it.
     */
    private val retryShown = AtomicBoolean(false)
    /**
     * Set by the first showEnrolled: only that call schedules refreshEnrollState, and resuming no
     * longer restarts enrollment.
     */
    private val enrolled = AtomicBoolean(false)

    /**
     * Follows a successful enrollment. With usable biometrics the user is offered to save the PIN;
     * otherwise the final screen with the continue button is shown. runOnUiThread keeps the view
     * work on the main thread.
     */
    private fun refreshEnrollState() {
        runOnUiThread {
            if (canAuthenticate()) {
                showSavePinView(true)
            } else {
                showEnrolledScreen(false)
            }
        }
    }


    /**
     * Reuses the enrolled look, then turns the save button into a PIN-saving action. The enroll
     * argument is only passed on to setupBiometricPrompt.
     */
    private fun showSavePinView(enroll: Boolean) {
        showEnrolled()
        findViewById<CustomButton>(ViewIds.savePinButton).visibility = View.VISIBLE
        findViewById<CustomButton>(ViewIds.savePinButton).text = getString(R.string.save_pin)
        findViewById<CustomTextView>(ViewIds.titleText).text =
            getText(R.string.save_pin_title)
        findViewById<CustomButton>(ViewIds.savePinButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A non-empty IV from KeystorePinStore opens the biometric prompt, with a
                // CryptoObject built from the store's cipher.
                if (!KeystorePinStore.getCipherIv().contentEquals(ByteArray(0))) {
                    biometricPrompt.authenticate(
                        promptInfo,
                        BiometricPrompt.CryptoObject(KeystorePinStore.getCipher())
                    )
                } else {
                    // With an empty IV no cipher is offered. The one-button sheet appears instead,
                    // and only its second action changes any state.
                    DialogHelper.instance.showOneButtonSheet(this@EnrollActivity,
                        getString(R.string.reset_fingerprint_button_text),
                        getString(R.string.reset_fingerprint_title_text),
                        getString(R.string.reset_fingerprint_subtitle_text),
                        object : DialogHelper.DialogActionListener {
                            override fun onFirstAction() {
                            }

                            override fun onSecondAction() {

                                // Clearing the IV and the fingerprint flag keeps the stored state
                                // consistent with no saved fingerprint PIN.
                                AppPreferences.obtain().printIv = ByteArray(0)
                                AppPreferences.obtain().isFingerprintEnabled = false
                            }

                            override fun onThirdAction() {
                            }

                        })
                }
            }
        })
        // The click listener reads biometricPrompt and promptInfo only when it is tapped, so
        // assigning them here, after the listener is set, is enough.
        setupBiometricPrompt(enroll)
    }

    /**
     * Builds a new prompt on every call. The main executor delivers every callback on the main
     * thread, so the callbacks can touch views directly. The negative button text is required by
     * PromptInfo.Builder when device credentials are not allowed.
     */
    private fun setupBiometricPrompt(enroll: Boolean) {
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    // Errors, including the user pressing the negative button, only reach the
                    // superclass; the screen stays as it is.
                    super.onAuthenticationError(errorCode, errString)
                }

                // Called for a biometric that was read but not recognised. The prompt stays open
                // and a long snackbar reports the failure.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Snackbar.make(
                        findViewById<FrameLayout>(ViewIds.snackbarContainer),
                        getString(R.string.error_fingerprint_authentication_failed), Snackbar.LENGTH_LONG
                    ).show()
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    findViewById<CustomButton>(ViewIds.terminaButton).visibility = View.GONE
                    findViewById<CustomButton>(ViewIds.savePinButton).visibility = View.GONE
                    // The cipher was unlocked by the authentication. Its IV is stored in
                    // preferences so that it can be set up again later, before the PIN is
                    // encrypted with it.
                    val cipher = result.cryptoObject?.cipher!!
                    AppPreferences.obtain().printIv = cipher.iv

                    val thumbprint = NfcHelper.instance.getAlias()

                    // Keeps the characters at indices 4 to 7 of the card serial; for a serial
                    // "0123456789" the value is "4567". A serial shorter than 8 characters makes
                    // substring throw.
                    var thirdPart = NfcHelper.instance.getSerial()
                    thirdPart = thirdPart.substring(4, 8)

                    KeystorePinStore.savePinWithCipher(
                        application,
                        thumbprint!!, thirdPart,
                        cipher
                    )
                    // The fingerprint flag is set only after the PIN has been written with the cipher.
                    AppPreferences.obtain().isFingerprintEnabled = true

                    Snackbar.make(
                        findViewById<FrameLayout>(ViewIds.snackbarContainer),
                        getString(R.string.fingerprint_authentication_succeeded), Snackbar.LENGTH_LONG
                    ).show()
                    // Closes any prompt still shown and clears the titles before the activity
                    // finishes.
                    biometricPrompt.cancelAuthentication()
                    setTitles(
                        "",
                        ""
                    )
                    finish()
                }
            })
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.title_save_fingerprint))
            .setSubtitle(getString(R.string.subtitle_save_fingerprint))
            .setNegativeButtonText(getString(R.string.back_save_fingerprint))
            .build()
    }

    /**
     * The no-argument canAuthenticate returns BIOMETRIC_SUCCESS only when biometric hardware is
     * present and a biometric is enrolled. No hardware, an unavailable sensor or nothing enrolled
     * all lead to the final screen.
     */
    private fun canAuthenticate(): Boolean {
        return BiometricManager.from(this)
            .canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Shown on Xiaomi and Huawei devices until isXiaomiSettingsOpened is set. resetProgress first
     * switches the screen to the red error look.
     */
    private fun showXiaomiDialog() {
        resetProgress()
        DialogHelper.instance.showOneButtonSheet(
            this,
            getString(R.string.xiaomi_dialog_button),
            getString(R.string.xiaomi_dialog_title),
            getString(R.string.xiaomi_dialog_subtitle),
            object : DialogHelper.DialogActionListener {
                override fun onFirstAction() {
                }

                // Sets the preference first, so the next onResume takes the enrollment path even
                // if starting settings fails.
                override fun onSecondAction() {
                    try {
                        AppPreferences.obtain().isXiaomiSettingsOpened = true
                        val settingsIntent = Intent()
                        // Opens the app-details settings page for this package, with the URI
                        // "package:" followed by the package name.
                        settingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
                        settingsIntent.data = Uri.parse("package:" + this@EnrollActivity.packageName)
                        // NEW_TASK runs settings in its own task. NO_HISTORY and
                        // EXCLUDE_FROM_RECENTS keep it from staying in the back stack or in
                        // recents once the user leaves it.
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(settingsIntent)
                    } catch (ex: Throwable) {
                    }
                }

                override fun onThirdAction() {
                }

            })
    }

    /**
     * The final screen, with no progress or title, and a button that only finishes the activity.
     * refreshEnrollState calls it with false, which replaces the enrolled message text.
     */
    private fun showEnrolledScreen(proceed: Boolean) {
        findViewById<CustomButton>(ViewIds.terminaButton).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.enrolledImage).visibility = View.VISIBLE
        findViewById<CircleImageView>(ViewIds.deviceImage).visibility = View.GONE
        findViewById<CircularProgressBar>(ViewIds.progressBar).visibility = View.GONE
        findViewById<CustomTextView>(ViewIds.titleText).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.actionLayout).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.cardIcon).visibility = View.GONE
        if (!proceed) {
            findViewById<CustomTextView>(ViewIds.enrolledMessage).text =
                getText(R.string.registra_carta_message)
        }
        // A literal, unlike the other texts, which come from resources.
        findViewById<CustomButton>(ViewIds.terminaButton).text = "CONTINUA"

        findViewById<CustomButton>(ViewIds.terminaButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    /**
     * Sets dark text and a primary-colour border, the look of the ready,
     * discovered and enrolled states.
     */
    private fun setNormalColors() {
        findViewById<CustomTextView>(ViewIds.titleText).setTextColor(
            getColor(
                R.color.almostBlackColor
            )
        )
        findViewById<CustomTextView>(ViewIds.subtitleText).setTextColor(
            getColor(
                R.color.almostBlackColor
            )
        )
        findViewById<CircleImageView>(ViewIds.deviceImage).setBorderColor(
            getColor(
                R.color.primaryColor
            )
        )

    }

    /**
     * Clears the progress, stops the ripple if it runs, and puts the red error image, border and
     * subtitle colour in place. It is the shared start of the timeout, tag-lost, pin-locked and
     * manufacturer-dialog states.
     */
    private fun resetProgress() {
        findViewById<CircularProgressBar>(ViewIds.progressBar).reset()
        if (findViewById<CustomRippleBackground>(ViewIds.rippleBackground).isRunning()) {
            findViewById<CustomRippleBackground>(ViewIds.rippleBackground).stopRipple()
        }

        findViewById<CircleImageView>(ViewIds.deviceImage).setImageResource(R.drawable.x_rossa)
        findViewById<CircleImageView>(ViewIds.deviceImage).setBorderColor(getColor(R.color.redColor))
        findViewById<CustomTextView>(ViewIds.subtitleText).setTextColor(getColor(R.color.redColor))

    }

    /**
     * Reached when the 90-second timer fires without a new tag. The screen switches to the error
     * look, then a three-button sheet opens unless the activity is finishing or a sheet is already
     * up.
     */
    private fun onTimeout() {
        if (active.get()) {
            resetProgress()
            if (!isFinishing && !retryShown.getAndSet(true)) {
                DialogHelper.instance.showThreeButtonSheet(this,
                    getString(R.string.riprova),
                    getString(R.string.richiedi_assistenza),
                    getString(R.string.annulla),
                    getString(R.string.timeout_nfc_title),
                    getString(R.string.timeout_nfc_subtitle),
                    object : DialogHelper.DialogActionListener {
                        // The first and third actions both close the activity.
                        override fun onFirstAction() {
                            finish()
                        }

                        @SuppressLint("CheckResult")
                        override fun onSecondAction() {
                            // Retry clears the guard, shows the ready prompt again and starts a
                            // new 90-second timer. The old timeoutSubscriber reference is simply
                            // replaced.
                            retryShown.set(false)
                            showReadyPrompt()
                            timeoutSubscriber = object : DisposableSubscriber<Any>() {
                                override fun onNext(t: Any) {
                                    if (active.get()) {
                                        onTimeout()
                                    }
                                }

                                override fun onError(t: Throwable?) {

                                }

                                override fun onComplete() {
                                }

                            }
                            longTimer.subscribe(timeoutSubscriber!!)
                        }

                        override fun onThirdAction() {
                            finish()
                        }

                    })
            }
        }
    }

    /**
     * Back to the idle state: normal colours, the device image with a light grey border, the
     * ripple running, and the approach title. Any throwable from the view calls is caught.
     */
    private fun showReadyPrompt() {
        try {
            setNormalColors()
            findViewById<CircleImageView>(ViewIds.deviceImage).setImageResource(R.drawable.device_solo)
            // Applied after setNormalColors, so it overrides the primary-colour border that call
            // sets.
            findViewById<CircleImageView>(ViewIds.deviceImage).setBorderColor(
                getColor(
                    R.color.lightGrayColor
                )
            )
            // The isRunning check keeps startRipple from running twice when the prompt is shown
            // again from a timer or a retry.
            if (!findViewById<CustomRippleBackground>(ViewIds.rippleBackground).isRunning()) {
                findViewById<CustomRippleBackground>(ViewIds.rippleBackground).startRipple()
            }
            setTitles(
                getString(R.string.avvicina_per_rec),
                ""
            )
        } catch (t: Throwable) {
        }
    }

    /**
     * Runs on every onResume until the card is enrolled, so returning from NFC or app settings
     * re-checks the state and restarts enrollment. The PIN is set before startEnroll so the reader
     * has it when the card is tapped.
     */
    private fun checkAndEnroll() {
        if (isNfcReady()) {
            // The second argument of equals, true, ignores case, so any spelling of the two
            // manufacturer names matches.
            if ("Xiaomi".equals(Build.MANUFACTURER, true) || "Huawei".equals(
                    Build.MANUFACTURER,
                    true
                )
            ) {
                // Until the preference is set, the reader is stopped and the settings dialog is
                // shown instead of enrolling. Once it is set, these devices go down the same path
                // as all others.
                if (!AppPreferences.obtain().isXiaomiSettingsOpened) {
                    NfcHelper.instance.stop(this)
                    showXiaomiDialog()
                } else {
                    showReadyPrompt()
                    NfcHelper.instance.setPin(pin)
                    NfcHelper.instance.startEnroll(this)
                }
            } else {
                showReadyPrompt()
                NfcHelper.instance.setPin(pin)
                NfcHelper.instance.startEnroll(this)
            }


        } else {


            // Without enabled NFC the user is asked to turn it on. Confirming opens NFC settings,
            // and returning triggers onResume and this check again. Cancelling closes the
            // activity.
            DialogHelper.instance.showEnableNfcDialog(supportFragmentManager, object : CancelDialog.Listener {
                override fun onConfirm() {
                    try {
                        this@EnrollActivity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                    } catch (e: Exception) {

                    }
                }

                override fun cancel() {
                    finish()
                }

            })

        }

    }

    /**
     * Errors from the reader are only printed and change nothing on screen.
     */
    override fun onError(error: Throwable) {
        error.printStackTrace()
    }

    /**
     * Both checks on NfcHelper must pass, and isNfcEnabled is asked first.
     */
    fun isNfcReady(): Boolean {
        return NfcHelper.instance.isNfcEnabled(this) && NfcHelper.instance.hasNfcFeature(this)
    }

    /**
     * Finishes the activity after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enroll)
        // getString with a default still returns empty when the key is absent. The inner null
        // check picks the same result for a missing extra.
        pin = intent?.let {
            if (intent.extras != null) {
                if (intent.extras!!.getString("pin") != null) {

                    intent!!.extras!!.getString(
                        "pin", ""
                    )
                } else {
                    ""
                }
            } else {
                ""
            }
        } ?: ""

        // Registers this activity as the NfcListener, so reader events arrive in onEvent.
        NfcHelper.instance.attach(this, this)
    }

    /**
     * Stops the reader whenever the screen leaves the foreground. onResume starts it again while
     * the card is not yet enrolled.
     */
    override fun onPause() {
        super.onPause()
        NfcHelper.instance.stop(this)
    }

    override fun onResume() {
        super.onResume()
        // Returning from NFC or app settings passes through here, which is how those dialogs
        // resume enrollment.
        if (!enrolled.get()) checkAndEnroll()
    }

    override fun onDestroy() {
        // Disposes pending timers so their onNext does not touch the views of a destroyed
        // activity.
        tagLostSubscriber?.dispose()
        timeoutSubscriber?.dispose()
        super.onDestroy()
    }

    /**
     * Terminal state for a blocked PIN: error look and fixed titles, with no dialog.
     */
    fun showPinLocked() {
        resetProgress()
        setTitles(
            getString(R.string.card_locked_pin_title),
            getString(R.string.card_locked_pin_info)
        )
    }

    /**
     * Besides showing the error, clears the stored PIN, the user files, the fingerprint flag, the
     * IV and the onboarding flag, so that the app is back to a state without enrollment.
     */
    fun showEnrollError() {
        findViewById<CircularProgressBar>(ViewIds.progressBar).reset()
        if (findViewById<CustomRippleBackground>(ViewIds.rippleBackground).isRunning()) {
            findViewById<CustomRippleBackground>(ViewIds.rippleBackground).stopRipple()
        }
        findViewById<CircleImageView>(ViewIds.deviceImage).visibility = View.GONE
        findViewById<CircleImageView>(ViewIds.deviceImage).setBorderColor(
            getColor(
                R.color.redColor
            )
        )

        setTitles(
            "Errore nella registrazione",
            "Qualcosa è andato storto nella registrazione della carta. I nostri tecnici " +
                    "stanno già lavorando al problema."
        )
        KeystorePinStore.clearStoredPin(CieSignApplication.getContext())
        EnrollStore.clearUserFiles(CieSignApplication.getContext())
        AppPreferences.obtain().isFingerprintEnabled = false
        AppPreferences.obtain().printIv = ByteArray(0)
        AppPreferences.obtain().isOnboardingDone = false
    }

    /**
     * Shows the error look and a sheet with the remaining tries. Both of its actions finish the
     * activity, and the first one also opens help.
     */
    fun showPinError(tries: Int) {
        findViewById<CircularProgressBar>(ViewIds.progressBar).reset()
        if (findViewById<CustomRippleBackground>(ViewIds.rippleBackground).isRunning()) {
            findViewById<CustomRippleBackground>(ViewIds.rippleBackground).stopRipple()
        }
        findViewById<CircleImageView>(ViewIds.deviceImage).visibility = View.GONE
        findViewById<CircleImageView>(ViewIds.deviceImage).setBorderColor(
            getColor(
                R.color.redColor
            )
        )
        findViewById<CustomTextView>(ViewIds.errorText).visibility = View.VISIBLE
        if (!isFinishing) {
            DialogHelper.instance.showTwoButtonSheet(
                this, getString(R.string.ripeti_pin), getString(R.string.annulla),
                getString(R.string.pin_errato_title),
                if (tries == 1) String.format(
                    getString(R.string.pin_errato_subtitle_uno),
                    1
                ) else String.format(getString(R.string.pin_errato_subtitle), tries),
                object : DialogHelper.DialogActionListener {
                    override fun onFirstAction() {
                        finish()
                        HelpNavigator.showHelp(this@EnrollActivity)
                    }

                    override fun onSecondAction() {
                        finish()
                    }

                    override fun onThirdAction() {
                    }

                }
            )
        }
    }

    /**
     * Runs for each new card reading. It stops the idle ripple, starts the progress animation and
     * switches to the in-progress image and titles.
     */
    fun onTagDiscovered() {
        // A new reading cancels the timers of an earlier tag loss.
        tagLostSubscriber?.dispose()
        timeoutSubscriber?.dispose()
        // Checks the ripple view for null before asking it whether it is running.
        if (findViewById<CustomRippleBackground>(ViewIds.rippleBackground) != null) {
            if (findViewById<CustomRippleBackground>(ViewIds.rippleBackground).isRunning()) {
                findViewById<CustomRippleBackground>(ViewIds.rippleBackground).stopRipple()
            }
        }
        findViewById<CircularProgressBar>(ViewIds.progressBar).setProgressWithAdHocAnimation(
            40000
        )
        // The light grey border is set before setNormalColors, which then replaces it with the
        // primary colour.
        findViewById<CircleImageView>(ViewIds.deviceImage).setImageResource(R.drawable.device_cie_blu)
        findViewById<CircleImageView>(ViewIds.deviceImage).setBorderColor(
            getColor(
                R.color.lightGrayColor
            )
        )
        setNormalColors()
        setTitles(
            getString(R.string.registra_carta_in_corso_title),
            getString(R.string.registra_carta_in_corso_subtitle)
        )
    }

    /**
     * Shows the tag-lost state and arms two timers. After 3 seconds the ready prompt returns;
     * after 90 seconds without a new tag, onTimeout opens the retry sheet. onTagDiscovered cancels
     * both timers.
     */
    @SuppressLint("CheckResult")
    fun onTagLost() {
        resetProgress()
        findViewById<CircleImageView>(ViewIds.deviceImage).setImageResource(R.drawable.device_cie_grigio)
        setTitles(
            getString(R.string.taglost_error),
            getString(R.string.riavvicina)
        )

        tagLostSubscriber = object : DisposableSubscriber<Any>() {
            override fun onNext(t: Any) {

                showReadyPrompt()
            }

            override fun onError(t: Throwable?) {

            }

            override fun onComplete() {
            }

        }
        shortTimer.subscribe(tagLostSubscriber!!)

        timeoutSubscriber = object : DisposableSubscriber<Any>() {
            override fun onNext(t: Any) {
                if (active.get()) {
                    onTimeout()
                }
            }

            override fun onError(t: Throwable?) {

            }

            override fun onComplete() {
            }

        }
        longTimer.subscribe(timeoutSubscriber!!)
    }

    /**
     * Maps reader events to screen states. runOnUiThread keeps all view work on the main thread,
     * whichever thread delivers the event. Every terminal event stops the reader before the view
     * changes, and tag events leave it running.
     */
    override fun onEvent(event: NfcEvent) {
        when (event.type) {
            CardEvent.ON_ENROLLED -> {
                NfcHelper.instance.stop(this)
                runOnUiThread {
                    showEnrolled()
                    // The success view comes first, then the registration notice, then the
                    // signature image drawn for the card holder.
                    RegistrationNotifier.notifyRegistered(this@EnrollActivity)
                    // The holder's name read back from the keystore store is drawn. The !! throws
                    // if readHolderNameOrEmpty returns null.
                    CacheFiles.generateSignature(this@EnrollActivity, KeystorePinStore.readHolderNameOrEmpty(CieSignApplication.getContext())!!)

                }
            }
            TagEvent.ON_TAG_DISCOVERED -> {
                runOnUiThread {
                    onTagDiscovered()
                }
            }
            TagEvent.ON_TAG_LOST -> {
                // Each tag loss, PIN or enrollment error is reported to Crashlytics as a non-fatal
                // exception named after the event.
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Enroll ON_TAG_LOST"))
                runOnUiThread {
                    onTagLost()
                }
            }
            // A PIN input error is handled exactly like a locked card, including the same
            // Crashlytics message.
            PinEvent.PIN_INPUT_ERROR,
            CardEvent.ON_CARD_PIN_LOCKED -> {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Enroll ON_CARD_PIN_LOCKED"))
                NfcHelper.instance.stop(this)
                runOnUiThread {
                    showPinLocked()
                }
            }
            CardEvent.ON_PIN_ERROR -> {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Enroll ON_PIN_ERROR"))
                NfcHelper.instance.stop(this)
                runOnUiThread {
                    // The event value carries the remaining tries, and !! throws if it is missing.
                    showPinError(event.value!!)
                }
            }
            CardEvent.ON_ENROLL_ERROR -> {
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("Enroll ON_ENROLL_ERROR"))
                NfcHelper.instance.stop(this)
                runOnUiThread {
                    showEnrollError()
                }
            }
            else -> {
                // ignore
            }
        }
    }

    /**
     * Sets the title and subtitle; an empty string clears that line.
     */
    fun setTitles(titolo: String, sottotitolo: String) {
        findViewById<CustomTextView>(ViewIds.titleText).text = titolo
        findViewById<CustomTextView>(ViewIds.subtitleText).text = sottotitolo
    }


    /**
     * After 2 seconds, refreshEnrollState decides between the save-PIN view and the final enrolled
     * screen; the save-PIN view calls this again, which schedules nothing more. Handler() binds to
     * the looper of the calling thread, which is the main thread here.
     */
    fun showEnrolled() {
        // The progress is completed and then hidden, and the card icon and white border take its
        // place.
        findViewById<CircularProgressBar>(ViewIds.progressBar).complete()
        if (findViewById<CustomRippleBackground>(ViewIds.rippleBackground).isRunning()) {
            findViewById<CustomRippleBackground>(ViewIds.rippleBackground).stopRipple()
        }
        findViewById<ImageView>(ViewIds.cardIcon).visibility = View.VISIBLE
        findViewById<CircleImageView>(ViewIds.deviceImage).setBorderColor(
            getColor(
                R.color.totalWhiteColor
            )
        )
        findViewById<CircularProgressBar>(ViewIds.progressBar).visibility = View.GONE

        setTitles(
            getString(R.string.allontana_carta),
            ""
        )
        setNormalColors()

        if (!enrolled.getAndSet(true)) Handler().postDelayed({
            refreshEnrollState()
        }, 2000)
    }
}
