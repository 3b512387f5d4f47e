/*
 * Lists the signers of a document opened through a send or view intent. onCreate sets up the
 * layout and the recycler's layout manager. Each onResume passes the launching intent to
 * handleIntent, which resolves the file URI and name and then calls showDocument. showDocument
 * reads the stream and gathers SignatureInfo entries, either from a PDF reader or from CMS signed
 * data including nested envelopes. It then hands them to a SignerInfoAdapter on the recycler, with
 * views found through a lazily built id-to-view cache.
 */
package it.synonor.ciesign.verify

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.synonor.ciesign.R
import it.synonor.ciesign.ViewIds
import it.synonor.ciesign.util.IoUtils
import it.synonor.disigsdk.PdfSignatureReader
import it.synonor.disigsdk.SignatureInfo
import it.synonor.disigsdk.SignedData
import java.io.FileNotFoundException
import java.io.InputStream

class VerifyActivity : AppCompatActivity() {
    /**
     * Set by handleIntent and required before showDocument, which dereferences it with !!.
     */
    private var fileUri: Uri? = null
    private var fileName: String? = ""
    private var signatureCount: String = ""

    private fun handleIntent(intent: Intent) {
        val action = intent.action
        val mime = intent.type

        // Only send or view intents that carry a MIME type are handled, and that type later
        // chooses between PDF and CMS parsing; any other intent leaves the screen as it is.
        if ((Intent.ACTION_SEND == action || Intent.ACTION_VIEW == action) && (mime != null)) {

            // The EXTRA_STREAM of a send intent wins, and the data URI of a view intent is the
            // fallback.
            fileUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            fileName = intent.getStringExtra("filename");
            if (fileUri == null)
                fileUri = intent.data
            if (fileUri == null)
                return
            // Both title and fileName become the URI's last path segment, so the "filename" extra
            // read above is always overwritten here.
            title = fileUri!!.lastPathSegment
            fileName = fileUri!!.lastPathSegment
            // The descriptor is opened only to probe access and closed at once; a
            // FileNotFoundException is printed and showDocument still runs.
            try {
                // Recover a ParcelFileDescriptor for the selected file.
                contentResolver.openFileDescriptor(fileUri!!, "r")?.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            showDocument(mime)
        }
    }

    private fun showDocument(mime: String?) {
        var input: InputStream? = null
        try {
            input = contentResolver.openInputStream(fileUri!!)
            val textView: TextView = findViewById<TextView>(R.id.fileName)
            textView.setText(fileName)
            val infos: ArrayList<SignatureInfo> = ArrayList()
            // Only the exact type "application/pdf" uses the PDF reader; every other MIME type is
            // parsed as CMS signed data.
            if ("application/pdf" == mime) {
                val bytes = IoUtils.readAllBytes(input!!)

                var pdfReader = PdfSignatureReader()
                pdfReader.load(bytes)

                var total = pdfReader.getSignatureCount()
                signatureCount = total.toString()
                // A count above 1 gets the plural "firme", while 0 and 1 both get "firma".
                if (total > 1) {
                    textView.setText("Il file " + fileName + " ha " + signatureCount + " firme")
                } else {
                    textView.setText("Il file " + fileName + " ha " + signatureCount + " firma")
                }
                // Only the first signer (index 0) of each PDF signature is listed; with total 0
                // the range 0..-1 is empty.
                for (i in 0..total-1) {
                    val signature = pdfReader.getSignature(i)
                    val signerInfo = signature.getSignerInfo(0)
                    infos!!.add(signerInfo)
                }
            } else {
                val p7m = SignedData.read(input)
                val total = p7m.getSignerCount()
                for (i in 0..total-1) {
                    val signerInfo = p7m.getSignerInfo(i)
                    infos!!.add(signerInfo)
                }
                // A detached signature embeds no content, so the method returns before nesting is
                // examined and before any adapter is set; finally still closes the stream.
                if (p7m.isDetached) {
                    runOnUiThread {}
                    return;
                }
                try {
                    try {
                        var b = p7m.content
                        // The loop has no exit condition and ends only when parse or content
                        // throws, for example on content that is not signed data. The exception is
                        // caught below, so signers are appended outermost level first.
                        while (true) {
                            // firme annidate: il contenuto firmato è a sua volta un documento firmato
                            val cms = SignedData.parse(b)
                            b = cms.content
                            val cmsTotal = cms.getSignerCount()
                            for (k in 0..cmsTotal-1) {
                                val signerInfo = cms.getSignerInfo(k)
                                infos!!.add(signerInfo)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (ex: Throwable) {
                    // proceed
                }
            }

            // The adapter is built only after every level is collected; an exception earlier
            // leaves the recycler's previous adapter in place.
            val sia = SignerInfoAdapter(infos)
            var recyclerView = findCachedView(ViewIds.recycler) as RecyclerView
            recyclerView.adapter = sia
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            input?.close()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        var tf: TextView = findViewById(R.id.fileName)
        // Lets a long file name text scroll inside its view.
        tf.setMovementMethod(ScrollingMovementMethod())
        var recyclerView = findCachedView(ViewIds.recycler) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * The intent is handled again on every resume, so coming back to the screen re-reads the file
     * and replaces the adapter.
     */
    override fun onResume() {
        super.onResume()
        val intent = getIntent()
        handleIntent(intent)

    }



    /**
     * The first lookup of an id stores the result. A missing view is stored as null, which reads
     * back as a miss, so that lookup repeats each time.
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
