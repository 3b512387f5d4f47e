package it.synonor.ciesign.pdf;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureImageTest {

    private static Bitmap shown(android.app.Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void introSlideAndGraphicViewerShowTheSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheFiles.generateSignature(app, "Mario Rossi");
        Bitmap signature = BitmapFactory.decodeFile(CacheFiles.getSignatureFile(app).getPath());

        Intent intent = new Intent(app, IntroActivity.class).putExtra("type", 2);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        assertTrue(shown(intro, R.id.signatureImage).sameAs(signature));
        intro.findViewById(android.R.id.button1).performClick(); // type 2: the signature slide only
        assertTrue(intro.isFinishing());

        PDFNativeViewerActivityGraph viewer = PDFNativeViewerActivityTest.open(PDFNativeViewerActivityGraph.class,
                PDFNativeViewerActivityTest.pdf("modulo.pdf", "Modulo"), "application/pdf");
        assertTrue(shown(viewer, R.id.draggableImage).sameAs(signature));
    }
}
