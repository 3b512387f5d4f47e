/*
 * Signs one document with a CIE over NFC, producing either a signed PDF or a P7M. onCreate reads
 * the document URI, PIN and sign type from the intent extras. Each onResume checks NFC and a
 * manufacturer gate, then a start method builds an AsyncTask and enables NFC foreground handling.
 * When a tag arrives in onNewIntent, an Ias is built on its IsoDep and the task runs
 * signPdfWithCie or signP7mWithCie off the UI thread, recording the outcome in status.
 * onPostExecute then saves the result and opens a preview, closes the screen, or hands the code to
 * showSignError, which either closes on a wrong PIN or rebuilds the task for another tap.
 */
package it.synonor.ciesign.sign

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import de.hdodenhof.circleimageview.CircleImageView
import it.synonor.cieidsdk.nfc.Ias
import it.synonor.ciesign.CacheFiles
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.pdf.PDFNativeViewerActivity
import it.synonor.ciesign.pdf.SignPosition
import it.synonor.ciesign.util.AppPreferences
import it.synonor.ciesign.util.DialogHelper
import it.synonor.ciesign.util.FilesKt.getDocumentsDir
import it.synonor.ciesign.util.IoUtils
import it.synonor.ciesign.widget.CircularProgressBar
import it.synonor.ciesign.widget.CustomRippleBackground
import it.synonor.ciesign.widget.CustomTextView
import it.synonor.ciesign.widget.dialog.CancelDialog
import it.synonor.disigsdk.CieSignatureProvider
import it.synonor.disigsdk.PdfSigner
import it.synonor.disigsdk.SignatureException
import it.synonor.disigsdk.util.HexUtil
import it.synonor.disigsdk.util.NfcHelper
import org.spongycastle.asn1.x500.style.BCStyle
import org.spongycastle.asn1.x500.style.IETFUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Sign Activity
 * Legge il certificato dalla CIE
 * Crea la firma PDF oppure P7M
 */
class SignActivity: AppCompatActivity() {

    /**
     * Display name from getFileName; its last path part becomes the tail of the signed file name.
     */
    private var documentName:String = ""
    /**
     * Set in onPreExecute; onPostExecute subtracts it from the current time to report how long a
     * successful signing took.
     */
    private var startTime:Long = 0L
    /**
     * Card channel built in onNewIntent for each tag; both sign methods pass it to
     * CieSignatureProvider, so it must be set before the task runs.
     */
    private var ias: Ias? = null
    private var pdfFile: File? = null
    /**
     * Opened from documentUri in onCreate and again in restartTask; each sign method reads it
     * fully and closes it, so one stream serves one attempt.
     */
    private var inputStream : InputStream? = null
    /**
     * Kept so restartTask can open the document again after a failed attempt.
     */
    private var documentUri: Uri? = null
    /**
     * Outcome of the last attempt: STATUS_OK, one of the two local failure codes, a PIN
     * verification result or a SignatureException code. It is written on the background thread and
     * read in onPostExecute.
     */
    private var status: Int = 0
    private var nfcAdapter: NfcAdapter? = null
    /**
     * True until showWaitingState has drawn the waiting screen once; restartTask sets it back.
     */
    private var firstPrompt = true

    /**
     * In onPostExecute, codes 300 and 301 close the screen and any other nonzero code goes to
     * showSignError.
     */
    companion object {
        private const val STATUS_OK = 0
        private const val STATUS_EXCEPTION = 300
        private const val STATUS_OPEN_SESSION_FAILED = 301

        /**
         * These live in the companion object, so they are shared by every instance of the
         * activity, not held per screen; pin is filled in onCreate.
         */
        private var signMode = 0 // 0: PDF, 1: P7M
        private var withVisualSignature = false
        private var pin:String = ""

        /**
         * Built by the start methods and restartTask, and executed by onNewIntent; an AsyncTask
         * runs only once, so each attempt needs a new one.
         */
        private var signingTask : AsyncTask<Void, Void, Void>? = null
    }

    /**
     * Builds, without starting, the task for one signing attempt; signMode, pin and inputStream
     * are read when it runs, not when it is built. Trace: if verifyPin returns 2, signPdfWithCie
     * stores 2 in status and returns null, doInBackground leaves status alone, and onPostExecute
     * passes 2 to showSignError as a wrong PIN with 2 attempts left.
     */
    @SuppressLint("StaticFieldLeak")
    fun createSigningTask() : AsyncTask<Void, Void, Void> {
        return object : AsyncTask<Void, Void, Void>() {
            private var bytes: ByteArray? = null
            private var signedFileName: File? = null

            override fun onPreExecute() {
                super.onPreExecute()
                // status is cleared here so a failure code from an earlier attempt cannot carry
                // into this one.
                startTime = System.currentTimeMillis()
                this@SignActivity.status = STATUS_OK
            }

            override fun doInBackground(vararg params: Void?): Void? {
                try {
                    // signMode 0 selects PDF, anything else P7M. Either method returns null after
                    // a failed session or PIN check, having already set status.
                    bytes = if(signMode == 0) {
                        signPdfWithCie(pin, pdfFile)
                    } else {
                        signP7mWithCie(pin, pdfFile)
                    }
                    // A target name is made only when bytes came back, e.g. "contract.pdf" becomes
                    // "signed_<millis>_contract.pdf", plus ".p7m" in P7M mode.
                    bytes?.let {
                        var fileName = "signed_${System.currentTimeMillis()}_" + File(documentName).name
                        if(signMode == 1) {
                            fileName += ".p7m"
                        }
                        signedFileName = File(getDocumentsDir(this@SignActivity),fileName)
                    }
                } catch (e: SignatureException) {
                    e.printStackTrace()
                    this@SignActivity.status = e.errorCode.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                    this@SignActivity.status = STATUS_EXCEPTION
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                // NFC foreground handling is turned off on every outcome; restartTask turns it on
                // again when a retry is offered.
                NfcHelper.disableForeground(this@SignActivity)
                when (this@SignActivity.status) {
                    STATUS_OK -> {
                        try {
                            // The elapsed time is sent to Crashlytics as a non-fatal exception;
                            // any failure here is ignored so that it cannot stop the file from
                            // being saved.
                            val elapsedTime = System.currentTimeMillis() - startTime
                            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Time to sign ${elapsedTime}"))
                        } catch (ex: Exception) {
                        }

                        saveFileAndOpenPreview(bytes, signedFileName)
                    }
                    // Codes 300 and 301 only log and close the screen, with no message shown.
                    STATUS_EXCEPTION -> {
                        FirebaseCrashlytics.getInstance().recordException(RuntimeException("SignActivity STATUS_EXCEPTION"))
                        finish()
                    }
                    STATUS_OPEN_SESSION_FAILED -> {
                        FirebaseCrashlytics.getInstance().recordException(RuntimeException("SignActivity STATUS_OPEN_SESSION_FAILED"))
                        finish()
                    }
                    else -> {
                        // Covers PIN results and SignatureException codes, including the fixed
                        // code both sign methods throw on failure.
                        showSignError(this@SignActivity.status)
                    }
                }
            }
        }
    }

    /**
     * Signs inputStream as a PDF. getStatus(0) must return 0 to open the session and verifyPin
     * must return 0. Then the PDF is loaded, an optional visible stamp is prepared and the
     * signer's name is read from the card certificate. Finally the document is signed, the
     * provider is released and reset, and the certificate is stored. A nonzero session or PIN
     * result is stored in status and null is returned.
     */
    private fun signPdfWithCie(pin: String, input: File?): ByteArray? {
        var output: ByteArray? = null
        try {
            val cieSignatureProvider = CieSignatureProvider(this)
            cieSignatureProvider.setIas(ias)
            val openSessionResult = cieSignatureProvider.getStatus(0)
            if (openSessionResult == 0) {
                val verify = cieSignatureProvider.verifyPin(pin)
                if (verify == 0) {
                    // The PDF is parsed from inputStream, which is closed right after, so a retry
                    // depends on restartTask opening it again.
                    val document = PDDocument.load(inputStream)
                    inputStream!!.close()
                    val pdfSign = PdfSigner(document)
                    val page = document.numberOfPages
                    println("numberOfPages: $page")
                    var appearance: PDType1Font? = null
                    var imageBytes: ByteArray? = null
                    var posX = 0f
                    var posY = 0f
                    var width = 0f
                    var height = 0f
                    // Without a visible signature, position and size stay 0 and font and image
                    // stay null.
                    if (withVisualSignature) {

                        // Index of the last page, e.g. 3 pages give 2.
                        pdfSign.setPage(page - 1)

                        val displayMetrics = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(displayMetrics)

                        // screen resolution
                        val screenWidth: Int =
                            displayMetrics.widthPixels
                        val screenHeight: Int =
                            displayMetrics.heightPixels

                        // Touch position as a fraction of the screen, e.g. posX 540 on a
                        // 1080-pixel-wide display gives 0.5.
                        posX = SignPosition.instance.posX / screenWidth
                        posY = SignPosition.instance.posY / screenHeight
                        appearance = PDType1Font.HELVETICA

                        // If the stored signature image cannot be read, the error is only logged
                        // and the stamp goes ahead without an image.
                        try {
                            val img = CacheFiles.getSignatureFile(this)
                            val op = BitmapFactory.Options()
                            op.inPreferredConfig = Bitmap.Config.ARGB_8888
                            val myBitmap = BitmapFactory.decodeFile(img.absolutePath, op)

                            val stream = ByteArrayOutputStream()
                            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                            imageBytes = stream.toByteArray()
                        } catch (ex: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(ex)
                            imageBytes = null
                        }
                        // Fixed size passed with the fractional position.
                        width = 0.3f
                        height = 0.1f
                    }

                    //get sign certificate
                    val signCertificate = cieSignatureProvider.getCertificate(null)

                    // The stamp name uses the first given-name and first surname entry of the
                    // certificate subject; if either is missing, the [0] index throws and the
                    // outer catch turns it into a SignatureException.
                    val principal = signCertificate.subject
                    val nName =
                        principal.getRDNs(BCStyle.GIVENNAME)[0]
                            .first
                    val givenName: String = IETFUtils.valueToString(nName.value)
                    val sName =
                        principal.getRDNs(BCStyle.SURNAME)[0]
                            .first
                    val surname: String = IETFUtils.valueToString(sName.value)

                    // Time text in day/month/year 24-hour form, using the default locale and time
                    // zone.
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")

                    // The stamp goes on SignPosition's pageIndex, with the time text, the signer's
                    // name and a field name kept distinct by the current time in milliseconds.
                    pdfSign.setStampAppearance(SignPosition.instance.pageIndex, posX, posY, width, height, appearance, sdf.format(Date()), null, "$givenName $surname", null, "Signature" + System.currentTimeMillis(), "ETSI.CAdES.detached", imageBytes)
                    output = pdfSign.sign(cieSignatureProvider, null, true, false, null)
                    cieSignatureProvider.release()
                    cieSignatureProvider.reset()

                    // The certificate is saved in the private files directory as "<serial>.cer";
                    // an existing file is left untouched, so each certificate is written once.
                    val certificateFile = File(filesDir, signCertificate.serialNumber.toString() + ".cer")
                    if(!certificateFile.exists()) {
                        val os = FileOutputStream(certificateFile)
                        os.write(signCertificate.encoded)
                        os.close()
                    }
                    document.close()
                } else {
                    status = verify
                }
            } else {
                // A failed session resets the provider, and code 301 makes onPostExecute close the
                // screen.
                cieSignatureProvider.reset()
                status = STATUS_OPEN_SESSION_FAILED
            }
        } catch(e: Exception) {
            e.printStackTrace()
            // Any exception in this method, parsing and certificate errors included, leaves with
            // this one code, which showSignError prints in hex before offering a retry.
            throw SignatureException(-2130706261L)
        }
        return output
    }

    /**
     * Sets the destination name as a Crashlytics key, writes the bytes and then opens the preview.
     * If writing fails, the error is only logged and the screen stays as it is.
     */
    private fun saveFileAndOpenPreview(fileBytes: ByteArray?, destFile: File?) {
        try{
            FirebaseCrashlytics.getInstance().setCustomKey("signed", destFile?.name ?: "")
        }catch (ex: Exception){

        }

        try {
            val fos = FileOutputStream(destFile)
            fos.write(fileBytes)
            fos.close()
            openPreview(destFile)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().log(e.message ?:"Error in SignActiviy - saveFileAndOpenPreview")
        }
    }

    /**
     * Signs inputStream as P7M with the same session and PIN checks as signPdfWithCie. It reads
     * the whole document into memory and returns the encoded result of createSignature. Here a
     * failed session only sets 301 and does not reset the provider.
     */
    private fun signP7mWithCie(pin:String, input: File?) : ByteArray? {
        var output: ByteArray? = null
        try {

            val cieSignatureProvider = CieSignatureProvider(this)
            cieSignatureProvider.setIas(ias)
            val openSessionResult = cieSignatureProvider.getStatus(0)
            if (openSessionResult == 0) {
                val verify = cieSignatureProvider.verifyPin(pin)
                if (verify == 0) {
                    // The whole document is held in memory; the stream is closed straight after.
                    val bFile = IoUtils.readAllBytes(inputStream!!)
                    inputStream!!.close()
                    val signCertificate = cieSignatureProvider.getCertificate(null)

                    // The whole file is passed to createSignature; its encoded result becomes the .p7m
                    // content.
                    val signedData = cieSignatureProvider.createSignature(bFile, null, true, false, false)

                    cieSignatureProvider.release()
                    cieSignatureProvider.reset()
                    output = signedData.encoded

                    // Same certificate storage as the PDF path: "<serial>.cer", written only if
                    // absent.
                    val certificateFile = File(filesDir, signCertificate.serialNumber.toString() + ".cer")
                    if(!certificateFile.exists()) {
                        val os = FileOutputStream(certificateFile)
                        os.write(signCertificate.encoded)
                        os.close()
                    }
                } else {
                    status = verify
                }
            } else {
                status = STATUS_OPEN_SESSION_FAILED
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw SignatureException(-2130706261L)
        }
        return output
    }

    /**
     * Sign type from the intent: 0 is a PDF with a visible stamp, 1 a PDF without it, 2 a P7M; any
     * other value shows the waiting screen and starts nothing.
     */
    private var requestedSignType = 0

    /**
     * Runs on every onResume, so returning from NFC or app settings checks again. If NFC is
     * missing or off, a dialog opens NFC settings on confirm or closes the screen on cancel.
     */
    private fun startSigningFlow() {
        if(isNfcReady()) {
            // On the two listed manufacturers, signing starts only once the app-settings dialog
            // has set isXiaomiSettingsOpened.
            if(!(("Xiaomi".equals(Build.MANUFACTURER,true) || "Huawei".equals(Build.MANUFACTURER,true))
                        && AppPreferences.obtain().isXiaomiSettingsOpened.not())) {
                showWaitingState()
                when (requestedSignType) {
                    0 -> startPdfSignVisual()
                    1 -> startPdfSignNoVisual()
                    2 -> startP7mSign()
                }
            } else {
                // Foreground NFC handling is stopped while the settings dialog is up.
                NfcHelper.disableForeground(this)
                showXiaomiPermissionDialog()
            }
        } else {
            DialogHelper.instance.showEnableNfcDialog(supportFragmentManager, object: CancelDialog.Listener {
                override fun onConfirm() {
                        openNfcSettings()
                }

                override fun cancel() {
                    finish()
                }
            })
        }
    }

    private fun openNfcSettings() {
        val intentOpenNFCSettings = Intent(Settings.ACTION_NFC_SETTINGS)
        startActivity(intentOpenNFCSettings)
    }

    /**
     * True only when the device has an NFC adapter and it is switched on.
     */
    fun isNfcReady():Boolean {
        return NfcHelper.hasAdapter(this) && NfcHelper.isNfcEnabled(this)
    }

    /**
     * Each start method sets the companion flags the task reads, replaces signingTask with a new
     * task and enables NFC foreground handling.
     */
    fun startPdfSignVisual() {
        signMode = 0
        withVisualSignature = true
        signingTask = createSigningTask()
        openPermissionSettings()
    }

    fun startPdfSignNoVisual() {
        signMode = 0
        withVisualSignature = false
        signingTask = createSigningTask()
        openPermissionSettings()
    }

    /**
     * withVisualSignature keeps its earlier value; the P7M path does not read it.
     */
    fun startP7mSign() {
        signMode = 1
        signingTask = createSigningTask()
        openPermissionSettings()
    }

    /**
     * Returns the provider's display name, or else the last path segment, or "" when neither
     * exists.
     */
    fun getFileName(uri: Uri): String {
        var result: String? = null
        // For content URIs the provider's DISPLAY_NAME is used if a first row exists; other
        // schemes, or no row, fall through to the path.
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            cursor.use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        // e.g. a path "/storage/docs/contract.pdf" gives "contract.pdf"; a path with no '/' is
        // returned whole.
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result ?: ""
    }

    /**
     * The intent must carry the "uri" and "pin" extras; if either is missing, the exception is
     * recorded and the screen closes. "signType" reads as 0 when absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)
        nfcAdapter = NfcHelper.getAdapter(this)
        try {
            intent.extras!!.let { extras ->
                val path = Uri.parse(extras.getString("uri"))
                documentUri = path
                inputStream = contentResolver.openInputStream(path)
                documentName = getFileName(path)
                pin = extras.getString("pin")!!
                requestedSignType = extras.getInt("signType")
                val docsDir = getDocumentsDir(this)
                // mkdir creates only the last directory level.
                if (!docsDir.exists()) {
                    docsDir.mkdir()
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Error in SignActivity ${e.message}"))
            finish()
        }
    }

    /**
     * Calls NfcHelper.enableForeground and only prints any Throwable from it, so the caller
     * continues either way.
     */
    private fun openPermissionSettings() {
        try{
            NfcHelper.enableForeground(this)
        }catch (ex: IllegalStateException){
            ex.printStackTrace()
        }catch (ex: Throwable){
            ex.printStackTrace()
        }
    }

    /**
     * Shown once a tag is connected: the ripple stops, the progress bar animates and the card
     * image replaces the device image.
     */
    fun showSigningProgress(){
        ((findViewById(ViewIds.rippleBackground)) as CustomRippleBackground?)?.stopRipple()
        ((findViewById(ViewIds.progressBar)) as CircularProgressBar).setProgressWithAdHocAnimation(80000)
        (findViewById(ViewIds.deviceImage) as CircleImageView).setImageResource(
            R.drawable.device_cie_blu
        )
        (findViewById(ViewIds.deviceImage) as CircleImageView).setBorderColor(
            getColor(
                R.color.lightGrayColor
            )
        )
        resetTextColors()

        val title = "STAI FIRMANDO IL DOCUMENTO..."
        val text = getString(R.string.firma_in_corso_subtitle)

        setStatusText(title, text)
    }

    private fun resetTextColors () {
        (findViewById(ViewIds.titleText) as CustomTextView).setTextColor(getColor(R.color.almostBlackColor))
        (findViewById(ViewIds.subtitleText) as CustomTextView).setTextColor(getColor(R.color.almostBlackColor))
        (findViewById(ViewIds.deviceImage) as CircleImageView).setBorderColor(getColor(R.color.primaryColor))
    }

    /**
     * Shown for code 103; the screen then waits for the card again through restartTask.
     */
    @SuppressLint("CheckResult")
    fun showTagLost() {
        showErrorState()
        (findViewById(ViewIds.deviceImage) as CircleImageView).setImageResource(
            R.drawable.device_cie_grigio
        )
        val title = getString(R.string.taglost_error)
        val text = getString(R.string.riavvicina)

        setStatusText(title, text)
    }

    fun setStatusText(titolo: String, sottotitolo: String) {
        (findViewById(ViewIds.titleText) as CustomTextView).text = titolo
        (findViewById(ViewIds.subtitleText) as CustomTextView).text = sottotitolo
    }

    /**
     * Called from showSignError on the UI thread; needs signingTask and documentUri non-null,
     * which hold after onCreate and a start method have run.
     */
    private fun restartTask() {
        firstPrompt = true
        // Cancelling has no effect on a finished task; the point is the fresh task, and toggling
        // foreground dispatch arms NFC again for the next tap. Setting firstPrompt back lets the
        // waiting screen be drawn again. The document is opened again, as the failed attempt may
        // have read and closed it.
        signingTask!!.cancel(true)
        signingTask = null
        signingTask = createSigningTask()
        inputStream?.close()
        // documentUri must be set, which onCreate does.
        inputStream = contentResolver.openInputStream(documentUri!!)
        NfcHelper.disableForeground(this)
        NfcHelper.enableForeground(this)
    }

    /**
     * Closes this screen first. In PDF mode it then opens PDFNativeViewerActivity with the file
     * URI as EXTRA_STREAM; in P7M mode nothing is opened.
     */
    private fun openPreview(file: File?) {
        finish()

        if(signMode == 0) {
            val shareIntent = Intent(this, PDFNativeViewerActivity::class.java)
            val uri = Uri.fromFile(file)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "application/pdf"
            startActivity(shareIntent)
        }

    }

    /**
     * Maps an error code to a message and decides between closing and retrying; it runs on the UI
     * thread. Codes 100, 101, 104, 201 and 202 also switch to the full error screen. Code 103
     * draws the tag-lost screen and leaves the message empty. Any unlisted code is shown in hex.
     */
    private fun showSignError(code:Int) {
        runOnUiThread {
            var showFullScreenError = false
            var wrongPin = false
            var message = ""
            when(code) {
                201 -> { message = "ok_pin_change"; showFullScreenError = true }
                202 -> { message = "ok_pin_unlocked"; showFullScreenError = true }
                100 -> { message = "unexcepcted"; showFullScreenError = true }
                101 -> { message = "not_cie_error"; showFullScreenError = true }
                104 -> { message = "cie_readfile_error"; showFullScreenError = true }
                103 -> { showTagLost() }
                // e.g. code 1 shows "tentativi rimasti: 1" in a toast and closes the screen.
                2, 1 -> { message = "PIN errato. tentativi rimasti: $code"; wrongPin = true }
                else -> message = "error_msg (" + HexUtil.intToHex(code) + ")"
            }

            if(showFullScreenError) {
                showErrorState()
            }

            // A wrong PIN is shown and the screen closes back to the PIN screen, so that the same
            // PIN is not sent again. Every other code handled here leads to a new task, so the user
            // can retry by bringing the card near again.
            if (wrongPin) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                finish()
            } else {
                restartTask()
            }
            FirebaseCrashlytics.getInstance().recordException(RuntimeException(message))
        }
    }

    /**
     * A tag delivered in the intent is opened as IsoDep with a 120000 ms timeout. The Ias and the
     * progress screen are set up before the task starts. Any exception from connecting or starting
     * the task is dropped, leaving the screen unchanged.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.let {
            val isoDep = IsoDep.get(it)
            isoDep.timeout = 120000
            try {
                isoDep.connect()
                val isoDepIas = IsoDep.get(it)
                ias = Ias(isoDepIas)
                runOnUiThread {
                    showSigningProgress()
                }
                signingTask!!.execute()

            } catch (e: Exception) {
            }
        }
    }

    /**
     * Reader mode is disabled on pause when an adapter exists; foreground handling is turned off
     * by onPostExecute and startSigningFlow.
     */
    override fun onPause() {
        super.onPause()
        nfcAdapter?.let {
            it.disableReaderMode(this)
        }
    }

    override fun onResume() {
        super.onResume()
        startSigningFlow()
    }

    /**
     * Resets the progress bar, stops a running ripple and shows the red cross with a red subtitle.
     */
    private fun showErrorState(){
        ((findViewById(ViewIds.progressBar)) as CircularProgressBar).reset()

        if((findViewById(ViewIds.rippleBackground) as CustomRippleBackground).isRunning){
            (findViewById(ViewIds.rippleBackground) as CustomRippleBackground).stopRipple()
        }
        (findViewById(ViewIds.deviceImage) as CircleImageView).setImageResource(R.drawable.x_rossa)
        (findViewById(ViewIds.deviceImage) as CircleImageView).setBorderColor(
            getColor(R.color.redColor))
        (findViewById(ViewIds.subtitleText) as CustomTextView).setTextColor(getColor(R.color.redColor))
    }

    /**
     * Draws the waiting screen only while firstPrompt is true, so repeated onResume calls do not
     * redraw it; errors while drawing are ignored.
     */
    private fun showWaitingState() {
        if(firstPrompt) {
            try {
                resetTextColors()
                (findViewById(ViewIds.deviceImage) as CircleImageView).setImageResource(
                    R.drawable.device_solo
                )
                (findViewById(ViewIds.deviceImage) as CircleImageView).setBorderColor(
                    getColor(
                        R.color.lightGrayColor
                    )
                )

                if (!(findViewById(ViewIds.rippleBackground) as CustomRippleBackground).isRunning) {
                    (findViewById(ViewIds.rippleBackground) as CustomRippleBackground).startRipple()
                }

                val title = "STAI PER FIRMARE IL DOCUMENTO..."
                val text = getString(R.string.wait_firma_in_corso_subtitle)

                setStatusText(title, text)
            } catch (ex: Throwable){

            }
            firstPrompt = false
        }
    }

    /**
     * Shows the error state with a one-button sheet. Only onSecondAction acts: it sets the
     * preference before opening this app's details settings, so the next onResume passes the
     * manufacturer check.
     */
    private fun showXiaomiPermissionDialog() {
        showErrorState()
        DialogHelper.instance.showOneButtonSheet(this,
            getString(R.string.xiaomi_dialog_button),
            getString(R.string.xiaomi_dialog_title),
            getString(R.string.xiaomi_dialog_subtitle), object : DialogHelper.DialogActionListener{
                override fun onFirstAction() {
                }

                override fun onSecondAction() {
                    try{
                        AppPreferences.obtain().isXiaomiSettingsOpened = true

                        // The settings screen opens in a new task, kept out of history and
                        // recents.
                        val intent = Intent();
                        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.data =  Uri.parse("package:" + this@SignActivity.packageName);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        this@SignActivity.startActivity(intent);
                    }catch (ex:Throwable) {

                    }
                }

                override fun onThirdAction() {
                }

            })
    }
}
