/*
 * Onboarding slide that asks for write-storage permission and keeps the intro from moving on until
 * it is granted. onCreateView binds the inherited title, description and image fields plus the
 * layout's button, whose tap starts the Dexter request. On grant the button hides, the documents
 * folder is created and the host MaterialIntroActivity is notified. On denial, or when a rationale
 * would be due, the text and button switch to opening this app's system settings page. onResume
 * re-reads the permission so the text updates after returning from settings.
 */
package it.synonor.ciesign.intro

import agency.tango.materialintroscreen.MaterialIntroActivity
import agency.tango.materialintroscreen.SlideFragment

import android.Manifest
import android.content.Intent
import android.content.Intent.CATEGORY_DEFAULT
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import it.synonor.ciesign.R
import it.synonor.ciesign.util.FilesKt.getDocumentsDir

class IntroPermissionsSlide : SlideFragment() {

    /**
     * One button with two roles: it first starts the permission request, and after a denial
     * showGoToSettings rebinds it to open the settings page.
     */
    private var activateButton: Button? = null
    private var permissionsGranted = false

    /**
     * Dexter runs the system request; its callbacks change only this slide's views and the host
     * activity's state.
     */
    private fun requestStoragePermission() {
        Dexter.withContext(requireActivity())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    permissionsGranted = true
                    activateButton?.visibility = View.GONE
                    ensureAppFolder()
                    notifyPermissionsDone()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    showGoToSettings()
                }

                // The rationale case is handled like a denial: the token is not continued, so the
                // user is sent to settings instead.
                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    token: PermissionToken
                ) {
                    showGoToSettings()
                }
            }).check()
    }

    /**
     * mkdirs also creates any missing parent folders.
     */
    private fun ensureAppFolder() {
        val docs = getDocumentsDir(requireActivity())
        if (!docs.exists()) docs.mkdirs()
    }

    /**
     * The cast requires the slide to be hosted by a MaterialIntroActivity.
     */
    private fun notifyPermissionsDone() {
        (activity as MaterialIntroActivity).onSlidePermissionsGranted(this)
    }

    /**
     * On grant it hides the button and confirms; otherwise it restores the request title and text.
     * Button label and listener are left untouched, so after showGoToSettings the button keeps
     * opening settings.
     */
    private fun refreshPermissionState() {
        permissionsGranted = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        if (permissionsGranted) {
            // Relies on onCreateView having bound the button, which holds whenever onResume runs.
            activateButton!!.visibility = View.GONE
            descriptionTextView.text = "Permessi ok! Vai avanti!"
        } else {
            titleTextView.text = "Permessi Richiesti"
            descriptionTextView.text = "Per poter firmare i documenti presenti sul tuo smartphone, abbiamo bisogno di alcuni permessi. \nL'app non funzionerà senza tali permessi."
        }
    }

    private fun showGoToSettings() {
        descriptionTextView.text = "Abbiamo bisogno dei permessi per poter salvare i file firmati.\nPer cortesia, abilitali nelle impostazioni altrimenti non potrai utilizzare l'app. "
        activateButton?.text = "VAI ALLE IMPOSTAZIONI"
        // Replaces the earlier listener, so further taps no longer start the permission request.
        activateButton!!.setOnClickListener {
            // The "package:" URI points the details screen at this app; NEW_TASK opens it in its
            // own task.
            val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireActivity().packageName))
            intent.addCategory(CATEGORY_DEFAULT)
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshPermissionState()
    }

    /**
     * Reads the live permission state rather than permissionsGranted, so a grant made in settings
     * counts at once.
     */
    override fun canMoveFurther(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun cantMoveFurtherErrorMessage(): String {
        return "Concedi i permessi per far funzionare l'applicazione"
    }

    override fun backgroundColor(): Int {
        return R.color.totalWhiteColor
    }

    override fun buttonsColor(): Int {
        return R.color.primaryColor
    }

    override fun askForPermissions() {
        super.askForPermissions()
    }

    /**
     * The inherited title, description and image fields are set here because
     * refreshPermissionState and showGoToSettings write to them later.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_slide_permissions, group, false)
        titleTextView = view.findViewById(R.id.txt_title_slide)
        descriptionTextView = view.findViewById(R.id.txt_description_slide)
        imageView = view.findViewById(R.id.image_slide)
        activateButton = view.findViewById(R.id.activate_nfc)
        image = R.drawable.onboard_ciesign_one
        permissionsGranted = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        activateButton!!.setOnClickListener { requestStoragePermission() }
        return view
    }
}
