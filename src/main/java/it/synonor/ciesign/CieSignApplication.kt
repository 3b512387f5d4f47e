package it.synonor.ciesign

import android.app.Application
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * The application: keeps itself reachable for code that has no context at hand, and readies
 * PDFBox's resources before any document is read.
 */
open class CieSignApplication : Application() {

    companion object {
        private lateinit var application: CieSignApplication

        /** Throws until onCreate has run. */
        fun getContext(): CieSignApplication = application

        fun getInstance(): CieSignApplication = application
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        PDFBoxResourceLoader.init(this)
    }
}
