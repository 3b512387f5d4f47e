package it.synonor.ciesign.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;
import it.synonor.ciesign.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureCaptureActivityTest {

    private static void stroke(View pad, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void drawnStrokeIsSavedAsGraphicSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignatureCaptureActivity a = Robolectric.buildActivity(SignatureCaptureActivity.class).setup().get();
        SignatureView pad = a.findViewById(R.id.signaturePad);
        View ok = a.findViewById(R.id.buttonOk);
        View clear = a.findViewById(R.id.buttonClear);
        assertFalse(ok.isEnabled() || clear.isEnabled());

        stroke(pad, 90);
        assertTrue(ok.isEnabled() && clear.isEnabled());
        clear.performClick();
        assertFalse(ok.isEnabled() || clear.isEnabled());

        stroke(pad, 40);
        ok.performClick();
        assertTrue(a.isFinishing());
        Bitmap saved = BitmapFactory.decodeFile(CacheFiles.getSignatureFile(app).getAbsolutePath());
        assertEquals(pad.getWidth(), saved.getWidth());
        for (int x = 0; x < saved.getWidth(); x++) {
            for (int y = 0; y < saved.getHeight(); y++) {
                boolean onStroke = x >= 25 && x <= 95 && y == 40;
                boolean nearStroke = x >= 10 && x <= 110 && Math.abs(y - 40) <= 10;
                int alpha = Color.alpha(saved.getPixel(x, y));
                if (onStroke) assertEquals("ink at " + x + "," + y, 255, alpha);
                else if (!nearStroke) assertEquals("blank at " + x + "," + y, 0, alpha);
            }
        }

        StoredCard.store(app, "MARIO ROSSI");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        assertEquals("Per una migliore esperienza, aggiungi un controllo biometrico!",
                ((TextView) home.findViewById(R.id.signatureStatus)).getText().toString());
    }
}
