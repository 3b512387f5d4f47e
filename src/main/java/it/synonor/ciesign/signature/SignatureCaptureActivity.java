/*
 * Lets the user draw a signature on a pad and saves it as a PNG to the same cached file that the
 * display screen reads. onCreate sets the layout and asks Dexter for write-storage permission, and
 * the clear and OK buttons and the pad's listener are attached only when permission is granted. OK
 * takes the pad's bitmap, writes it, marks the graphic signature as saved in AppPreferences, and
 * closes the screen. The pad's onSigned and onClear callbacks enable and disable both buttons
 * together, so OK can only be pressed after the pad reports a signature.
 */
package it.synonor.ciesign.signature;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.widget.CustomButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class SignatureCaptureActivity extends AppCompatActivity implements SignatureView.SignatureStateListener {
    private HashMap viewCache;

    /**
     * Static bridge so the anonymous OK listener can reach the private save-and-finish method.
     */
    public static final void saveSignatureAndFinish(SignatureCaptureActivity activity, Bitmap bitmap, String signed) {
        activity.saveSignatureAndFinish(bitmap, signed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_pad);
        // The buttons and the pad listener are set up only after the write-storage permission is
        // granted. Denial leaves the screen with no handlers; after an earlier denial the request
        // is shown again.
        requestStoragePermission();
    }

    /**
     * check() starts the request; exactly one of the listener's callbacks then decides whether the
     * screen gets its handlers.
     */
    private final void requestStoragePermission() {
        Dexter.withContext(this).withPermission("android.permission.WRITE_EXTERNAL_STORAGE").withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                ((CustomButton) findCachedViewById(ViewIds.buttonClear)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ((SignatureView) findCachedViewById(ViewIds.signaturePad)).clear();
                    }
                });
                ((CustomButton) findCachedViewById(ViewIds.buttonOk)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        SignatureCaptureActivity activity = SignatureCaptureActivity.this;
                        // Saves whatever bitmap the pad holds at the moment of the press.
                        SignatureCaptureActivity.saveSignatureAndFinish(activity,
                                ((SignatureView) activity.findCachedViewById(ViewIds.signaturePad)).getSignatureBitmap(), "");
                    }
                });
                ((SignatureView) findCachedViewById(ViewIds.signaturePad)).setOnSignedListener(SignatureCaptureActivity.this);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                // Continuing the request shows the system permission dialog again instead of a
                // custom rationale screen.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * The screen closes whether or not the write succeeded, because saveSignature's boolean result
     * is not checked here.
     */
    private final void saveSignatureAndFinish(Bitmap bitmap, String fileName) {
        saveSignature(bitmap);
        finish();
    }

    /**
     * Overwrites the signature file that DigitalSignatureActivity reads on resume.
     * setGraphicSignatureSaved(true) is reached only after the write completes. On IOException the flag
     * stays as it was and false is returned.
     */
    public final boolean saveSignature(Bitmap signature) {
        // The same CacheFiles lookup that DigitalSignatureActivity uses to load the image, so the
        // two screens share one file.
        File file = CacheFiles.getSignatureFile(this);
        try {
            writeBitmapToFile(signature, file);
            AppPreferences.Companion.obtain().setGraphicSignatureSaved(true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void writeBitmapToFile(Bitmap bitmap, File file) throws IOException {
        // FileOutputStream truncates an existing file, so the previous signature is replaced
        // completely.
        OutputStream os = new FileOutputStream(file);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        // Closing flushes the written PNG bytes to the file before the saved flag is set by the
        // caller.
        os.close();
    }

    @Override
    public void onSigned() {
        // A reported signature enables both buttons at once.
        Button buttonOk = (CustomButton) findCachedViewById(ViewIds.buttonOk);
        buttonOk.setEnabled(true);
        Button buttonClear = (CustomButton) findCachedViewById(ViewIds.buttonClear);
        buttonClear.setEnabled(true);
    }

    @Override
    public void onClear() {
        // After a clear, both buttons stay disabled until the pad reports a new signature.
        Button buttonClear = (CustomButton) findCachedViewById(ViewIds.buttonClear);
        buttonClear.setEnabled(false);
        Button buttonOk = (CustomButton) findCachedViewById(ViewIds.buttonOk);
        buttonOk.setEnabled(false);
    }

    @Override
    public void onStartSigning() {
    }

    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }
}
