/*
 * Shows a PDF or signed file received by intent and lets the user place a signature image before
 * starting NFC signing. On every resume the activity takes the URI from the intent and reads the
 * whole file into memory. It then counts the file's signatures with PdfBox or SignedData to set up
 * the signatures link, and hands the same bytes to PDFView. The activity is the PDFView listener
 * for load, page and error events, and onError swaps the viewer for an error message. Dragging the
 * signature image updates draggableX and draggableY, which startSigning copies into the shared
 * SignPosition along with the current page.
 */
package it.synonor.ciesign.pdf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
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
import it.synonor.ciesign.CacheFiles
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.navigation.HelpNavigator
import it.synonor.ciesign.util.IoUtils
import it.synonor.ciesign.util.ThreadUtils
import it.synonor.ciesign.widget.CustomButton
import it.synonor.ciesign.widget.CustomTextView
import it.synonor.disigsdk.SignedData
import it.synonor.disigsdk.util.NfcHelper

import java.io.FileInputStream

/**
 * Registered as every listener of the PDFView load chain, so the callbacks below receive the
 * viewer's events for the loaded bytes.
 */
class PDFNativeViewerActivityGraph : AppCompatActivity(), OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, OnErrorListener {

    private lateinit var pdfView: PDFView
    private lateinit var readLayout: RelativeLayout
    /**
     * Source of the shown file, reused by the signatures link, sharing and signing.
     */
    private var fileUri: Uri? = null
    private lateinit var fileNameTextView: TextView
    /**
     * Kept open between loads so it can be closed in closeDescriptor, which runs on the next load
     * and on destroy.
     */
    private var parcelFileDescriptor: ParcelFileDescriptor? = null
    /**
     * Set only when a PDF-typed file parses; isInitialized guards every close except the one in
     * onBackPressed.
     */
    private lateinit var document: PDDocument
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    /**
     * Last top-left position of the draggable signature image, read by startSigning.
     */
    private var draggableX = 0f
    private var draggableY = 0f
    private var mimeType: String

    private lateinit var signTextView : TextView


    init {
        mimeType = ""
    }

    /**
     * Exceptions from closing are printed and dropped, so teardown continues.
     */
    private fun closeDescriptor() {
        try {
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor!!.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on every onResume, so returning to the activity reads and renders the file again.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action.toString()
        mimeType = intent.type.toString()
        // A URI sent as EXTRA_STREAM takes precedence over the intent's data URI.
        fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        val fileNameTextView = findViewById<TextView>(R.id.fileNameTextView)
        if (fileUri == null) {
            fileUri = intent.data
        }
        if (fileUri == null) {
            // With no URI at all, the file name and viewer are left as they are.
            return
        }
        fileNameTextView.text = fileUri!!.lastPathSegment
        // onResume runs on the main thread, so runOnUiThread executes loadPdf at once, before
        // handleIntent returns.
        runOnUiThread { loadPdf(fileUri!!) }
    }

    private fun loadPdf(uri: Uri) {
        // The descriptor stays open after the bytes are read and is closed on the next load or in
        // onDestroy.
        closeDescriptor()
        parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
        val fd = parcelFileDescriptor!!.fileDescriptor
        val content = FileInputStream(fd)
        val bytes = IoUtils.readAllBytes(content)
        // Holds a signature count, not a page count; it drives whether the signatures link is
        // shown and its wording.
        var pages = 0
        // Only a PDF type is parsed as a PDF. Any other type, including the string "null" that
        // toString() yields when the intent has no type, is tried as signed data.
        if ("application/pdf" == mimeType) {
            // Releases the previously parsed document before it is replaced.
            if (::document.isInitialized) document.close()
            // A damaged or password-protected PDF leaves pages at 0; the viewer then shows its
            // error text.
            try {
                document = PDDocument.load(bytes)
                // Adds the size of document.getSignatureDictionaries() to the count shown on the signatures link.
                pages += document.getSignatureDictionaries().size
            } catch (t: Exception) {
                t.printStackTrace()
            }
        } else {

            (findViewById<CustomButton>(ViewIds.graphic)).visibility = View.GONE
            (findViewById<CustomButton>(ViewIds.nographic)).visibility = View.GONE

            try {
                val sig = SignedData.parse(bytes)
                pages += sig.signerCount
            }catch (t: Exception){}
        }
        content.close()
        // With pages at 3, the link reads "Clicca qui per vedere le 3 firme"; with 1 it uses the
        // singular text.
        if (pages == 0) {
            (findViewById<CustomButton>(ViewIds.signaturesLink)).visibility = View.GONE
        } else {
            (findViewById<CustomButton>(ViewIds.signaturesLink)).visibility = View.VISIBLE
            (findViewById<CustomButton>(ViewIds.signaturesLink)).text =
                if(pages == 1) "Clicca qui per vedere la firma" else
            "Clicca qui per vedere le " + pages.toString() + " firme"

            (findViewById<CustomButton>(ViewIds.signaturesLink)).setOnClickListener(View.OnClickListener {
                // Reads the mimeType field at click time, so it matches the most recent intent.
                HelpNavigator.showSignatures(this@PDFNativeViewerActivityGraph, uri, mimeType)
            })
        }

        // The background task only posts work back to pdfView's queue, so the PDFView load chain
        // is built on the UI thread.
        ThreadUtils.runInBackground(Runnable {
            try {
                pdfView.post(Runnable {
                    try {
                        pdfView.fromBytes(bytes)
                                .defaultPage(0)
                                .onPageChange(this)
                                .onError(this)
                                .enableAnnotationRendering(true)
                                .onLoad(this)
                                .scrollHandle(DefaultScrollHandle(this))
                                .spacing(10)
                                .onPageError(this)
                                .enableSwipe(true)
                                .enableDoubletap(true)
                                .enableAntialiasing(true)
                                .load()
                    } catch (t: Exception) {
                        t.printStackTrace()
                    }
                    // The read layout is made visible even when building the load chain throws.
                    readLayout.setVisibility(View.VISIBLE)
                })
            } catch (t: Exception) {
                t.printStackTrace()
            }
        })
    }

    override fun onPageError(i: Int, t: Throwable) {}
    override fun onPageChanged(page: Int, pageCount: Int) {}
    /**
     * Called by PDFView when the bytes cannot be opened; hides the viewer container and shows the
     * no-PDF message instead.
     */
    override fun onError(t: Throwable) {
        val layout = findViewById<RelativeLayout>(ViewIds.pdfContainer)
        layout.visibility = View.GONE
        val noPdf = findViewById<CustomTextView>(ViewIds.noPdf)
        noPdf.visibility = View.VISIBLE
    }

    override fun loadComplete(i: Int) {
        val meta = pdfView.getDocumentMeta()
    }

    override fun onDestroy() {
        super.onDestroy()
        closeDescriptor()
        if (::document.isInitialized) document.close()
    }

    override fun onBackPressed() {
        try {
            // If no PDF was ever parsed, reading the lateinit document throws, and the catch lets
            // back navigation go on.
            document!!.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfnativeviewer_graph)
        readLayout = findViewById(R.id.readLayout)
        pdfView = readLayout.findViewById(R.id.pdfView)
        fileNameTextView = findViewById(R.id.fileNameTextView)

        signTextView = findViewById(R.id.firma)

        // Signing needs NFC, so without it the sign control is hidden rather than left inactive.
        if (NfcHelper.isNfcEnabled(this)){
            signTextView.setOnClickListener { startSigning() }
        } else{
            signTextView.visibility = View.GONE
        }

        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.pdf_file, null)
        // setCompoundDrawables uses the bounds already on the drawable, so they must be set first;
        // here the icon is 30 by 30 pixels.
        drawable!!.setBounds(0, 0, 30, 30)
        fileNameTextView.setCompoundDrawables(drawable, null, null, null)
        bottomSheetBehavior =
            BottomSheetBehavior.from(findViewById<LinearLayout>(ViewIds.bottomSheet))

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {

            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })
        getString(R.string.app_name)


        // The signature image comes from a cached file. If decoding fails, decodeFile returns null
        // and the image view is left empty.
        val cache = CacheFiles.getSignatureFile(this)

        var bitMap: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        bitMap = BitmapFactory.decodeFile(cache.getAbsolutePath(), options)
        findViewById<ImageView>(ViewIds.draggableImage).setImageBitmap(bitMap)
        // These starting values are what startSigning uses if the image is never dragged.
        draggableX = findViewById<View>(ViewIds.draggableImage).x
        draggableY = findViewById<View>(ViewIds.draggableImage).y
        // Returning true consumes every touch event, including ACTION_DOWN, so the view keeps
        // receiving the MOVE events of the gesture.
        findViewById<View>(ViewIds.draggableImage).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                // Center the image under the finger
                view.y = event.rawY - view.height / 2
                // Subtracting half the size centers the view on the finger; a raw Y of 500 with a
                // height of 100 gives y = 450.
                view.x = event.rawX - view.width / 2
                setDraggableX(view.x)
                setDraggableY(view.y)
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        val intent = intent
        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        return if (id == R.id.action_share) {
            shareFile()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    fun shareFile() {
        val builder = StrictMode.VmPolicy.Builder()
        // A VmPolicy built with no options turns off all VM policy checks for the process,
        // including the check on file URIs sent in intents.
        StrictMode.setVmPolicy(builder.build())
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_STREAM, fileUri)
        // The shared type is always PDF, whatever type the file arrived with.
        share.type = "application/pdf"
        startActivity(Intent.createChooser(share, "Condividi File"))
    }

    fun startSigning() {
        // SignPosition is a single shared instance, so these values stay in place for the signing
        // flow that HelpNavigator starts.
        val signPosition = SignPosition.instance
        signPosition.posX = draggableX
        signPosition.posY = draggableY
        // The page is the one PDFView currently reports, so the signature goes on the page the
        // user is viewing.
        signPosition.pageIndex = pdfView.getCurrentPage()
        // Without a received file there is nothing to sign.
        HelpNavigator.startSigning(this@PDFNativeViewerActivityGraph, fileUri ?: return, 0)
    }

    fun setDraggableX(draggableX: Float) {
        this.draggableX = draggableX
    }

    fun setDraggableY(draggableY: Float) {
        this.draggableY = draggableY
    }
}
