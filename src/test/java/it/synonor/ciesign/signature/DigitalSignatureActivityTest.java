package it.synonor.ciesign.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigitalSignatureActivityTest {

    @Test
    public void greetsByNameAndGeneratesSignatureFromIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoredCard.store(app, "Mario Rossi");
        DigitalSignatureActivity a = Robolectric.buildActivity(DigitalSignatureActivity.class).setup().get();
        String greeting = ((TextView) a.findViewById(R.id.txt_description_slide)).getText().toString();
        assertTrue(greeting, greeting.startsWith("Ciao Mario Rossi!\n"));
        ImageView image = a.findViewById(R.id.signatureImage);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        a.findViewById(R.id.buttonGenerateSignature).performClick();
        File file = CacheFiles.getSignatureFile(app);
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
        assertTrue(inkedPixels(saved) > 100);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(saved));

        a.findViewById(R.id.buttonDrawSignature).performClick();
        assertEquals(SignatureCaptureActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static int inkedPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) count++;
            }
        }
        return count;
    }
}
