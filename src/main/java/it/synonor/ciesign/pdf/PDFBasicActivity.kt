package it.synonor.ciesign.pdf

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import it.github.barteksc.pdfviewer.PDFView
import it.github.barteksc.pdfviewer.i.c_2
import it.github.barteksc.pdfviewer.i.d_2
import it.github.barteksc.pdfviewer.i.f_2
import it.github.barteksc.pdfviewer.i.g_2
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.widget.CustomTextView

/**
 * Activity that shows the bundled "Tutorial.pdf" asset in a [PDFView].
 */
class PDFBasicActivity : AppCompatActivity(),
    f_2,
    d_2, g_2, c_2 {


    private var pdfView: PDFView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_basic)

        // The cast throws if the layout's pdfView view is not a PDFView.
        pdfView = findViewById<View>(R.id.pdfView) as PDFView
        val assetFileName = "Tutorial.pdf"
        val configurator = pdfView?.u(assetFileName)
        configurator?.d()



    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    override fun onResume() {
        super.onResume()

    }

    // Nothing to release for this activity.
    private fun releaseResources() {}




    /**
     * These interface callbacks do nothing in this activity.
     */
    override fun t(i: Int, i2: Int) {

    }

        override fun onBackPressed() {
            super.onBackPressed()
        }

    override fun h(i: Int) {

    }

    /**
     * Swaps the pdfContainer layout for the noPdf text; the !! asserts that both views exist in
     * activity_pdf_basic.
     */
    override fun a(th: Throwable) {
        val layout = findViewById<RelativeLayout>(ViewIds.pdfContainer)
        layout!!.visibility = View.GONE

        val textView = findViewById<CustomTextView>(ViewIds.noPdf)
        textView!!.visibility = View.VISIBLE;

    }

    override fun n(i: Int, th: Throwable) {

    }
}
