/*
 * Checks that the signature image generated into the cache is what two screens display: the intro
 * activity's signature slide and the graphic PDF viewer's draggable stamp. showsSignature takes
 * the Bitmap out of an ImageView and checks two things against the file: the path Robolectric
 * recorded when decoding it, and its pixel size as read separately with ImageIO.
 */
package it.synonor.ciesign.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureImageTest {

    /** Checks the image view shows the signature file: read from it, at its size. */
    private static void showsSignature(android.app.Activity activity, int id, File file) throws Exception {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
        // Robolectric's bitmap shadow keeps the path a bitmap was decoded from, so this proves the
        // view loaded this very file and not some other image.
        assertEquals(file.getAbsolutePath(), shadowOf(shown).getCreatedFromPath());
        BufferedImage image = ImageIO.read(file);
        // Sizes are compared as one "WxH" string so a failure shows both dimensions at once; a
        // scaled bitmap fails here.
        assertEquals(image.getWidth() + "x" + image.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void introSlideAndGraphicViewerShowTheSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheFiles.generateSignature(app, "Mario Rossi");
        File signature = CacheFiles.getSignatureFile(app);

        Intent intent = new Intent(app, IntroActivity.class).putExtra("type", 2);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        showsSignature(intro, R.id.signatureImage, signature);
        intro.findViewById(android.R.id.button1).performClick(); // type 2: the signature slide only
        assertTrue(intro.isFinishing());

        // The PDF handed to the viewer only has to load; the test looks at the stamp view alone.
        PDFNativeViewerActivityGraph viewer = PDFNativeViewerActivityTest.open(PDFNativeViewerActivityGraph.class,
                PDFNativeViewerActivityTest.pdf("modulo.pdf", "Modulo"), "application/pdf");
        showsSignature(viewer, R.id.draggableImage, signature);
    }
}
