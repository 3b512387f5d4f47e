/*
 * Displays the Tutorial.pdf asset in the layout's PDFView and, if loading fails, replaces the
 * viewer container with a no-PDF message. onCreate registers this activity only as the error
 * listener, so onError is the one callback that acts; the page, load and page-error callbacks are
 * empty.
 */
package it.synonor.ciesign.pdf

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.widget.CustomTextView

/**
 * Activity that shows the bundled "Tutorial.pdf" asset in a [PDFView].
 */
class PDFBasicActivity : AppCompatActivity(),
    OnPageChangeListener,
    OnLoadCompleteListener, OnPageErrorListener, OnErrorListener {


    private var pdfView: PDFView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_basic)

        pdfView = findViewById<View>(R.id.pdfView) as PDFView
        val assetFileName = "Tutorial.pdf"
        // fromAsset reads the named file from the app's assets, and onError(this) routes a missing
        // or unreadable asset to onError below instead of leaving a blank view.
        val configurator = pdfView?.fromAsset(assetFileName)?.onError(this)
        configurator?.load()



    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // releaseResources is empty, so destroying does nothing beyond the superclass.
        releaseResources()
    }

    override fun onResume() {
        super.onResume()

    }

    // Nothing to release for this activity.
    private fun releaseResources() {}




    override fun onPageChanged(i: Int, i2: Int) {

    }

        override fun onBackPressed() {
            super.onBackPressed()
        }

    override fun loadComplete(i: Int) {

    }

    override fun onError(th: Throwable) {
        val layout = findViewById<RelativeLayout>(ViewIds.pdfContainer)
        // Hiding the container and showing the noPdf text means that after a failed load the user
        // sees a message, not an empty viewer.
        layout!!.visibility = View.GONE

        val textView = findViewById<CustomTextView>(ViewIds.noPdf)
        textView!!.visibility = View.VISIBLE;

    }

    override fun onPageError(i: Int, th: Throwable) {

    }
}
