/*
 * Lists the documents in the app's documents folder and passes any document the user taps, picks
 * or sends to the app on to HelpNavigator.openDocument, with a MIME type derived from its name.
 * onCreate sets up the toolbar and drawer and trusts the bundled chain.pem certificate. It then
 * routes an incoming ACTION_SEND or ACTION_VIEW intent and asks for write-storage permission; the
 * list and add button are wired only on grant. Picker results and launch intents get their name
 * from getDisplayName, and list taps from the File itself; every path then goes through
 * mimeTypeFor. onResume refreshes header and list, and on any exception resets the app and
 * restarts at SplashActivity.
 */
package it.synonor.ciesign.home

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import it.synonor.cieidsdk.nfc.EnrollStore
import it.synonor.ciesign.R
import it.synonor.ciesign.navigation.HelpNavigator
import it.synonor.ciesign.splash.SplashActivity
import it.synonor.ciesign.util.AppPreferences
import it.synonor.ciesign.util.KeystorePinStore
import it.synonor.ciesign.util.FilesKt.getDocumentsDir
import it.synonor.ciesign.widget.CustomTextView
import it.synonor.ciesign.widget.HomeHeader
import it.synonor.disigsdk.CertificateTrustStore

import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Serves as its own FileClickListener for the list rows and as the drawer's item listener.
 */
class HomeActivity : AppCompatActivity(), FileClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate and read later by onNavigationItemSelected.
     */
    private lateinit var navigationView: NavigationView
    private lateinit var drawerLayout: DrawerLayout

    /**
     * Passed to the picker in openFilePicker and matched in onActivityResult; results under any
     * other code are ignored there.
     */
    private val filePickerRequestCode = 61726

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = this.findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Registra il certificato della catena di fiducia letto dagli asset.
        val caFactory = CertificateFactory.getInstance("X.509")
        // use closes the asset stream once parsing returns or throws; the cast requires the asset
        // to hold an X.509 certificate.
        val caCertificate = assets.open("chain.pem").use { caFactory.generateCertificate(it) } as X509Certificate
        // Registered before the launch intent below can open a document.
        CertificateTrustStore.instance().addCertificate(caCertificate)

        navigationView = findViewById(R.id.nav_view)
        // A null tint list leaves the menu icons in their own colours instead of the theme tint.
        navigationView.setItemIconTintList(null)
        drawerLayout = findViewById(R.id.drawer_layout)

        val mDrawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(mDrawerToggle)
        // Brings the toolbar toggle icon in line with the drawer's current open or closed state.
        mDrawerToggle.syncState()

        navigationView.setNavigationItemSelectedListener(this)

        // Any failure while reading the launch intent, such as a share without clip items, is
        // swallowed so the home screen still opens.
        try {
            intent?.action?.let {
                when (it) {
                    Intent.ACTION_SEND -> {
                        // Only the first clip item is used, so a share carrying several documents
                        // opens just the first.
                        val item = intent?.clipData?.getItemAt(0)
                        val uri = item!!.uri
                        HelpNavigator.openDocument(this, uri, mimeTypeFor(getDisplayName(uri)))
                    }
                    Intent.ACTION_VIEW -> {
                        // A VIEW intent without data opens nothing.
                        intent.data?.let { uri ->
                            HelpNavigator.openDocument(this, uri, mimeTypeFor(getDisplayName(uri)))
                        }
                    }
                    else -> {}
                }
            }
        } catch (_: Exception) {
        }

        // The list and the add button are wired only after write permission is granted. If it is
        // denied, they stay inert; after an earlier denial the request is shown again.
        requestStoragePermission()
    }

    /**
     * Dexter performs the request; the anonymous listener gives the RecyclerView a vertical
     * LinearLayoutManager, lets the floating button start the picker and fills the list.
     */
    private fun requestStoragePermission() {
        Dexter.withContext(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this@HomeActivity)
                    // Item changes will not resize the RecyclerView itself.
                    findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
                    findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { openFilePicker() }
                    refreshFileList()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {}
                // Continuing the token asks again without showing any explanation first.
                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) { token.continuePermissionRequest() }
            }).check()
    }

    /**
     * Shows either the list or the empty-state text for the current folder contents, building a
     * new FileAdapter on each call. listFiles returns null when the folder cannot be read, and
     * null and an empty array both lead to the empty text.
     */
    private fun refreshFileList() {
        val docs = getDocumentsDir(this)
        // mkdir creates only the last path segment, so it does nothing if the parent folder is
        // missing.
        if (!docs.exists()) docs.mkdir()
        val files = docs.listFiles()
        if (files?.isNotEmpty() == true) {
            findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
            findViewById<CustomTextView>(R.id.empty).visibility = View.GONE
            val adapter = FileAdapter(files, this)
            findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        } else {
            findViewById<RecyclerView>(R.id.recycler).visibility = View.GONE
            findViewById<CustomTextView>(R.id.empty).visibility = View.VISIBLE
        }
    }

    private fun openFilePicker() {
        val mimeTypes = arrayOf(
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain",
            "application/pdf"
        )
        // OPEN_DOCUMENT with CATEGORY_OPENABLE offers only documents that can be opened as
        // streams; the chosen URI comes back through onActivityResult.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The wildcard type plus EXTRA_MIME_TYPES limits the picker to the Office, plain-text and
        // PDF types listed above.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        startActivityForResult(intent, filePickerRequestCode)
    }

    override fun onResume() {
        super.onResume()
        try {
            findViewById<HomeHeader>(R.id.header).refreshStatus()
            refreshFileList()
        } catch (e: Exception) {
            val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(e)
            KeystorePinStore.clearStoredPin(application)
            EnrollStore.clearUserFiles(application)
            AppPreferences.obtain().setFingerprintEnabled(false)
            AppPreferences.obtain().setPrintIv(ByteArray(0))
            AppPreferences.obtain().setOnboardingDone(false)
            startActivity(Intent(this, SplashActivity::class.java))
            finish()

        }
    }

    /**
     * Rows are local files, so the name comes straight from the File and no content query is
     * needed.
     */
    override fun onFileSelected(file: File) {
        val uri = Uri.fromFile(file)
        val name = file.name
        HelpNavigator.openDocument(this, uri, mimeTypeFor(name))
    }

    // MIME type scelto in base all'estensione del nome del file.
    private fun mimeTypeFor(name: String): String {
        // Order matters and matching is case-sensitive: "report.pdf.p7m" gives
        // application/pkcs7-mime, while "REPORT.PDF" falls through to text/plain.
        return when {
            name.endsWith(".p7m") -> "application/pkcs7-mime"
            name.endsWith(".pdf") -> "application/pdf"
            else -> "text/plain"
        }
    }

    /**
     * For content URIs it uses the provider's DISPLAY_NAME from the first cursor row. If that is
     * missing, or the scheme is not content, it takes the path after the last slash; for example,
     * path /storage/docs/a.pdf gives "a.pdf". It returns "" when the URI has no path either.
     */
    fun getDisplayName(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                result = if (cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                } else null
            }
        }
        if (result == null) {
            result = uri.path
            result?.let {
                val cut = it.lastIndexOf('/')
                if (cut != -1) result = it.substring(cut + 1)
            }
        }
        return result ?: ""
    }

    /**
     * Each drawer entry maps to one HelpNavigator screen; other ids open nothing.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.tutorial -> HelpNavigator.openTutorial(this, fromIntro = false)
            R.id.crediti -> HelpNavigator.showCredits(this)
            R.id.gestione_carta -> HelpNavigator.openCardManagement(this)
            R.id.aiuto -> HelpNavigator.showHelp(this)
            R.id.privacy -> HelpNavigator.showPrivacy(this)
        }
        // The tapped entry is checked and the drawer closed for every id, and returning true shows
        // the item as selected.
        navigationView.setCheckedItem(item.itemId)
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * A cancelled picker returns no data URI, so nothing opens; resultCode itself is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == filePickerRequestCode) {
            data?.data?.let { uri ->
                HelpNavigator.openDocument(this, uri, mimeTypeFor(getDisplayName(uri)))
            }
        }
    }
}
