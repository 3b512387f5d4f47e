/*
 * Opens a file handed over by an intent, counts the signatures it holds and shows it in a PDFView,
 * with a bottom sheet that starts graphic, no-graphic or sign-only signing. onResume passes the
 * launching intent to handleIntent, which resolves the URI and calls loadPdf. loadPdf reads the
 * whole file into memory, counts signatures with PDFBox for a PDF or with SignedData otherwise,
 * sets up the signatures link, and then gives the bytes to the viewer. The open descriptor and the
 * PDFBox document are kept in fields between loads and closed on the next load or on destroy.
 * onError replaces the viewer with a no-PDF message.
 */
package it.synonor.ciesign.pdf

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.navigation.HelpNavigator
import it.synonor.ciesign.util.IoUtils
import it.synonor.ciesign.util.ThreadUtils
import it.synonor.ciesign.widget.CustomButton
import it.synonor.ciesign.widget.CustomTextView
import it.synonor.disigsdk.SignedData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import it.synonor.disigsdk.util.NfcHelper
import java.io.FileInputStream

class PDFNativeViewerActivity() : AppCompatActivity(), OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, OnErrorListener {
    private var pdfView: PDFView? = null
    private var mimeType = ""
    private var readLayout: RelativeLayout? = null
    /**
     * Opened by loadPdf and left open until releaseDescriptor runs at the next load or in
     * onDestroy.
     */
    private var parcelDescriptor: ParcelFileDescriptor? = null
    private var fileUri: Uri? = null
    /**
     * PDFBox document of the last PDF loaded, used only for counting signatures; it is closed
     * before a reload, on back and on destroy.
     */
    private var pdfDocument: PDDocument? = null
    private var fileNameView: TextView? = null
    private var signView: TextView? = null


    /**
     * Assigned in onCreate only when the device has an NFC adapter; toggleBottomSheet relies on
     * that assignment having happened.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>



    private fun releaseDescriptor() {
        // Close failures are printed and swallowed so that a reload or destroy can continue.
        try {
            parcelDescriptor?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun toggleBottomSheet() {
        // Any state other than expanded, such as hidden or dragging, is treated as not expanded
        // and goes to expanded.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }


    }

    /** Legge dall'intent tipo e URI del file e ne avvia il caricamento. */
    private fun handleIntent(intent: Intent) {
        val action = intent.action + ""
        // Concatenating with an empty string turns a null type into the text "null", which never
        // equals application/pdf, so a file with no type takes the non-PDF branch of loadPdf.
        mimeType = intent.type + ""
        val uriIntent = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val fileNameTextView = findViewById<View>(R.id.fileNameTextView) as TextView
        // A share intent's EXTRA_STREAM takes priority over a view intent's data URI; with
        // neither, nothing is loaded and the layout stays as inflated.
        fileUri = uriIntent ?: intent.data
        if (fileUri == null) {
            return
        }
        fileNameTextView.text = fileUri!!.lastPathSegment
        runOnUiThread { loadPdf(fileUri!!) }
    }

    /** Carica il file, conta le firme presenti e mostra il PDF. */
    private fun loadPdf(uri: Uri) {
            // The previous descriptor is closed first because onResume reloads the file on every
            // resume.
            releaseDescriptor()
            parcelDescriptor = contentResolver.openFileDescriptor(uri, "r")
            val fileDescriptor = parcelDescriptor!!.fileDescriptor
            val inputStream = FileInputStream(fileDescriptor)
            // The whole file is held in memory and used both for counting signatures and for the
            // viewer.
            val allBytes: ByteArray = IoUtils.readAllBytes(inputStream)

            // E' un PDF?
            var sigCount = 0
            if ("application/pdf" == mimeType) {


                // Closes the document from the previous load before it is replaced.
                pdfDocument?.close()
                // A damaged or password-protected PDF is recorded and counted as having 0
                // signatures; the viewer then shows its error text.
                try {
                    pdfDocument = PDDocument.load(allBytes)
                    // One is counted per signature dictionary; a null document gives 0.
                    sigCount = (pdfDocument?.getSignatureDictionaries()?.size ?: 0)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

            }else{
                // Graphic and no-graphic signing are offered only for a PDF; other files, a signed
                // .p7m among them, keep just the sign-only button.
                findViewById<CustomButton>(ViewIds.graphic)!!.visibility = View.GONE
                findViewById<CustomButton>(ViewIds.nographic)!!.visibility = View.GONE

                try {
                    // Non-PDF input is parsed with SignedData; a plain file that fails to parse is
                    // recorded and leaves sigCount at 0. Throwable is caught as well, so errors
                    // that are not exceptions do not stop the load either.
                    val cadesDocument: SignedData = SignedData.parse(allBytes)
                    sigCount += cadesDocument.getSignerCount()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                } catch (e: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            inputStream.close()

            // A count of 1 gives the singular "firma … vederla" text and 3 gives "firme …
            // vederle", while 0 hides the link. A click passes the same URI and mime type to the
            // signatures screen.
            if (sigCount == 0) {
                findViewById<CustomButton>(ViewIds.signaturesLink)!!.visibility = View.GONE
            } else {
                findViewById<CustomButton>(ViewIds.signaturesLink)!!.visibility = View.VISIBLE
                findViewById<CustomButton>(ViewIds.signaturesLink)!!.text = if (sigCount == 1) {
                    "Questo file contiene $sigCount firma.\nClicca qui per vederla."
                } else {
                    "Questo file contiene $sigCount firme.\nClicca qui per vederle."
                }
                findViewById<CustomButton>(ViewIds.signaturesLink)!!.setOnClickListener {
                    HelpNavigator.showSignatures(
                        this@PDFNativeViewerActivity, uri, mimeType)
                }
            }


            // The viewer load is posted back to the PDFView's queue, so it runs on the main
            // thread. readLayout is made visible even if configuring the load throws, and later
            // load failures arrive through onError.
            ThreadUtils.runInBackground {
                try {
                    pdfView!!.post {
                        try {

                            pdfView!!.fromBytes(allBytes)
                                .apply {
                                    defaultPage(0)
                                    onPageChange(this@PDFNativeViewerActivity)
                                    onError(this@PDFNativeViewerActivity)
                                    enableAnnotationRendering(true)
                                    onLoad(this@PDFNativeViewerActivity)
                                    scrollHandle(DefaultScrollHandle(this@PDFNativeViewerActivity))
                                    // Sets 10 units of space between pages. This activity receives
                                    // the page, load and error events, but only onError does
                                    // anything with them.
                                    spacing(10)
                                    onPageError(this@PDFNativeViewerActivity)
                                    enableSwipe(true)
                                    enableDoubletap(true)
                                    enableAntialiasing(true)
                                }.load()
                        } catch (e : Exception)  {
                            e.printStackTrace();
                        }
                        readLayout!!.visibility = View.VISIBLE
                    }
                } catch (e : Exception) {


                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdfnativeviewer)

        readLayout = findViewById<View>(R.id.readLayout) as RelativeLayout
        pdfView = readLayout!!.findViewById<View>(R.id.pdfView) as PDFView
        fileNameView = findViewById<View>(R.id.fileNameTextView) as TextView
        signView = findViewById<View>(R.id.firma) as TextView

        //1)verifico se ha nfc
        if (!NfcHelper.hasAdapter(this)) {
            signView!!.visibility = View.GONE
            return
        }

        //3) aggiungo click firma to set bottomsheet
        signView!!.setOnClickListener { v: View? -> toggleBottomSheet() }


        //5) aggiungo icon e stringa a file pdf
        val d = ResourcesCompat.getDrawable(resources, R.drawable.pdf_file, null)
        // Compound drawables need explicit bounds, so the PDF icon beside the file name is drawn
        // at 30 by 30 pixels.
        d!!.setBounds(0, 0, 30, 30)
        fileNameView!!.setCompoundDrawables(d, null, null, null)


        //4 ) create option sheet view
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(ViewIds.bottomSheet))

        //5) bottomSheetBehavior callback
        bottomSheetBehavior.addBottomSheetCallback(SheetCallback())

        //6) click button on bottomSheet
         findViewById<CustomButton>(ViewIds.graphic)!!.setOnClickListener { v: View? ->
             toggleBottomSheet()
                onGraphicSignClick()
            }
        findViewById<CustomButton>(ViewIds.nographic)!!.setOnClickListener { v: View? ->
            toggleBottomSheet()
            onNoGraphicSignClick()
        }
        findViewById<CustomButton>(ViewIds.signOnly)!!.setOnClickListener { v: View? ->
            toggleBottomSheet()
            onSignOnlyClick()
        }



}



    fun shareFile() {
        val builder = StrictMode.VmPolicy.Builder()
        // A freshly built VmPolicy has no checks, so setting it lets the share intent carry a file
        // URI without a StrictMode violation for the rest of the process.
        StrictMode.setVmPolicy(builder.build())
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
        shareIntent.type = "application/pdf"
        startActivity(Intent.createChooser(shareIntent, "Condividi File"))
    }


    /**
     * fileUri!! expects handleIntent to have found a URI; each signing entry passes that current
     * URI to HelpNavigator.
     */
    fun onSignOnlyClick() {HelpNavigator.startSigning(this, fileUri!!, 2)}


    fun onNoGraphicSignClick() {HelpNavigator.startSigning(this, fileUri!!, 1)}

    fun onGraphicSignClick() {
        HelpNavigator.startGraphicSigning(this, fileUri!!, 0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)

        return true
    }


    override fun onDestroy() {
        super.onDestroy()
        releaseDescriptor()
        // Closing here covers leaving the screen in any way other than back, which closes the
        // document itself.
        pdfDocument?.close()
    }

    override fun onBackPressed() {
        try {
            // A close failure is recorded and navigation still proceeds.
            pdfDocument?.close()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when(item.itemId)
        {
            R.id.action_share->
            {
                shareFile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onResume() {
        super.onResume()
        val intent = intent
        // The file is reloaded on every resume, so returning from signing or sharing reads it
        // again and refreshes the signature count.
        handleIntent(intent)
           }

    override fun loadComplete(i: Int) {}
    override fun onPageError(i: Int, th: Throwable) {}
    override fun onPageChanged(i: Int, i2: Int) {}
    override fun onError(th: Throwable) {
        // Hides the file name row and the viewer and shows the noPdf text in their place.
        findViewById<LinearLayout>(ViewIds.fileNameContainer)!!.visibility = View.GONE
        readLayout?.visibility = View.GONE

        findViewById<CustomTextView>(ViewIds.noPdf)!!.visibility = View.VISIBLE
    }

    /**
     * Empty callback, so registering it adds no behaviour to the sheet.
     */
    class  SheetCallback : BottomSheetBehavior.BottomSheetCallback()
    {
        override fun onSlide(view: View, v: Float) {}
        override fun onStateChanged(view: View, i: Int) {}
    }

}
