/*
 * Checks the screen that greets the card holder and shows the generated signature image. A name is
 * stored and a one-letter signature file is written before the activity is built, so the image
 * shown at first comes from that file. Pressing generate must show a wider image read back from
 * the same file path, and pressing draw must start SignatureCaptureActivity. shown() ties what the
 * view displays to what is on disk at the moment of the call.
 */
package it.synonor.ciesign.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import javax.imageio.ImageIO;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;

@RunWith(RobolectricTestRunner.class)
public class DigitalSignatureActivityTest {

    /** The bitmap shown, checked to be read from the signature file as it is on disk. */
    private static Bitmap shown(ImageView image, File file) throws Exception {
        // The cast assumes the view holds a BitmapDrawable; any other drawable fails the test with
        // a ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(file.getAbsolutePath(), shadowOf(bitmap).getCreatedFromPath());
        // The path never changes between generations, so the path check alone cannot tell an old
        // decode from a new one; comparing widths with a fresh ImageIO read of the file shows the
        // view holds the file's current contents.
        assertEquals(ImageIO.read(file).getWidth(), bitmap.getWidth());
        return bitmap;
    }

    @Test
    public void greetsByNameAndGeneratesSignatureFromIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoredCard.store(app, "Mario Rossi");
        File file = CacheFiles.getSignatureFile(app);
        // "M" is shorter than the stored "Mario Rossi", so the first image is narrower than any
        // image generated from the card's name.
        CacheFiles.generateSignature(app, "M"); // the signature so far
        DigitalSignatureActivity a = Robolectric.buildActivity(DigitalSignatureActivity.class).setup().get();
        String greeting = ((TextView) a.findViewById(R.id.txt_description_slide)).getText().toString();
        assertTrue(greeting, greeting.startsWith("Ciao Mario Rossi!\n"));
        ImageView image = a.findViewById(R.id.signatureImage);
        int before = shown(image, file).getWidth();

        // Robolectric's legacy canvas draws no text pixels, but the image is sized to the text:
        // the card's longer name gives a wider one
        a.findViewById(R.id.buttonGenerateSignature).performClick();
        // shown() repeats the path and width checks, so this also proves the view was reloaded
        // from the rewritten file.
        assertTrue(shown(image, file).getWidth() > before);

        a.findViewById(R.id.buttonDrawSignature).performClick();
        // Robolectric only records the started intent, so the capture screen is checked by its
        // class name and is never actually run.
        assertEquals(SignatureCaptureActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
