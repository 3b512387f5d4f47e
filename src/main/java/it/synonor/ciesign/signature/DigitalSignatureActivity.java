/*
 * Shows the current graphic signature and offers two ways to replace it. On each resume it reads
 * the holder's name from KeystorePinStore, greets the holder by that name, and wires the generate
 * button to CacheFiles.generateSignature followed by a reload. It then loads the image from the
 * cached signature file and wires the draw button to open the capture screen. Because the image is
 * reloaded on every resume, a signature saved on the capture screen shows up when the user comes
 * back.
 */
package it.synonor.ciesign.signature;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.ViewIds;
import it.synonor.ciesign.navigation.HelpNavigator;
import it.synonor.ciesign.util.KeystorePinStore;
import it.synonor.ciesign.widget.CustomButton;
import it.synonor.ciesign.widget.CustomTextView;

import java.io.File;
import java.util.HashMap;

public final class DigitalSignatureActivity extends AppCompatActivity {
    private HashMap viewCache;

    /**
     * Static bridge so the anonymous click listener can reach the private loader.
     */
    public static final void refreshSignatureImage(DigitalSignatureActivity activity) {
        activity.loadSignatureImage();
    }

    private final void loadSignatureImage() {
        File signatureFile = CacheFiles.getSignatureFile(this);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory.decodeFile returns null when the file is absent or can't be decoded, so
        // the image view is then cleared instead of failing.
        Bitmap bitmap = BitmapFactory.decodeFile(signatureFile.getAbsolutePath(), opt);
        ((ImageView) findCachedViewById(ViewIds.signatureImage)).setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_signature);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeystorePinStore.Companion companion = KeystorePinStore.Companion;
        Application application = getApplication();
        // Read on every resume, and the generate listener below captures this value, so generation
        // uses the name current at the last resume.
        String holderName = companion.readHolderNameOrEmpty(application);
        ((CustomTextView) findCachedViewById(ViewIds.txt_title_slide)).setText(R.string.titoloSlide5);
        TextView txt_description_slide = (CustomTextView) findCachedViewById(ViewIds.txt_description_slide);
        StringBuilder sb = new StringBuilder();
        sb.append("Ciao ");
        sb.append(holderName);
        sb.append("!\nPer ora stai utilizzando questa firma.\nPuoi disegnarla a mano o lasciarla creare a noi!");
        txt_description_slide.setText(sb.toString());
        ((CustomButton) findCachedViewById(ViewIds.buttonGenerateSignature)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CacheFiles.generateSignature(DigitalSignatureActivity.this, holderName);
                DigitalSignatureActivity.refreshSignatureImage(DigitalSignatureActivity.this);
            }
        });
        // Reloads here so a file written by the capture screen or by generation is shown after
        // returning.
        loadSignatureImage();
        ((CustomButton) findCachedViewById(ViewIds.buttonDrawSignature)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                HelpNavigator.openSignatureCapture(DigitalSignatureActivity.this);
            }
        });
    }

    /**
     * The first lookup of an id calls findViewById and stores the result. A stored null reads back
     * as null, so that id is looked up again on the next call.
     */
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
