/*
 * Drives the signature pad with synthetic touch strokes and checks its buttons, its recorded path
 * and the file saved on "ok". The first test enables and clears the pad, draws a fresh stroke over
 * an older generated signature, saves it, then opens the home screen on the same app state. The
 * second test leaves the storage permission ungranted with a rationale pending, so the activity
 * sends the request through Dexter's own activity. That activity is built by hand from the
 * recorded intent and handed a granted result, after which the pad must accept strokes.
 */
package it.synonor.ciesign.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;
import it.synonor.ciesign.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class SignatureCaptureActivityTest {

    /**
     * One horizontal stroke at height y: a down at x 20, a move at 60 and an up at 100, sharing
     * one down time with event times 10 ms apart and meta state 0.
     */
    private static void stroke(View pad, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /**
     * The storage permission is granted up front, so setup asks for nothing and the pad is usable
     * at once.
     */
    @Test
    public void drawnStrokeIsSavedAsGraphicSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignatureCaptureActivity a = Robolectric.buildActivity(SignatureCaptureActivity.class).setup().get();
        SignatureView pad = a.findViewById(R.id.signaturePad);
        View ok = a.findViewById(R.id.buttonOk);
        View clear = a.findViewById(R.id.buttonClear);
        // Before anything is drawn, neither "ok" nor "clear" may be pressed.
        assertFalse(ok.isEnabled() || clear.isEnabled());

        stroke(pad, 90);
        assertTrue(ok.isEnabled() && clear.isEnabled());
        clear.performClick();
        assertFalse(ok.isEnabled() || clear.isEnabled());
        // Robolectric's legacy canvas records strokes in the bitmap's description, not in its pixels
        String picture = "Bitmap (" + pad.getWidth() + " x " + pad.getHeight() + ")\nPath ";
        // The description begins with the pad's own width and height, so the bitmap is pad-sized;
        // "[]" shows that clear left no path.
        assertEquals(picture + "[]", shadowOf(pad.getSignatureBitmap()).getDescription());

        CacheFiles.generateSignature(app, "Mario Rossi"); // an older signature, to be replaced
        stroke(pad, 40);
        // The down becomes MOVE_TO and the move and up become LINE_TO. Every point has y 40, so
        // only the stroke made after clearing is recorded, not the earlier one at 90.
        assertEquals(picture + "[Point(20.0,40.0,MOVE_TO), Point(60.0,40.0,LINE_TO), Point(100.0,40.0,LINE_TO)]",
                shadowOf(pad.getSignatureBitmap()).getDescription());
        ok.performClick();
        assertTrue(a.isFinishing());
        BufferedImage saved = ImageIO.read(CacheFiles.getSignatureFile(app));
        // The file read back has the pad's size, so it is the drawn bitmap saved by "ok", not the
        // text-sized image generated before.
        assertEquals(pad.getWidth(), saved.getWidth());
        assertEquals(pad.getHeight(), saved.getHeight());

        StoredCard.store(app, "MARIO ROSSI");
        // Home is built after a card is stored and a signature file has been written, and its
        // status text and icon are read from that shared state.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        assertEquals("Per una migliore esperienza, aggiungi un controllo biometrico!",
                ((TextView) home.findViewById(R.id.signatureStatus)).getText().toString());
        ImageView icon = home.findViewById(R.id.graphicSignatureStatus).findViewById(R.id.statusIcon);
        assertEquals(R.drawable.signature_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * When a rationale should be shown, Android treats the permission as denied before, so the
     * activity cannot get it silently and sends the request through Dexter.
     */
    @Test
    public void storageDeniedOnceIsAskedAgainThenThePadWorks() {
        Application app = RuntimeEnvironment.getApplication();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        SignatureCaptureActivity a = Robolectric.buildActivity(SignatureCaptureActivity.class).setup().get();
        // Robolectric does not launch started activities, so Dexter's activity is built from the
        // intent the capture screen recorded.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Idling the main looper runs the request that Dexter posts once set up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(dexter).getLastRequestedPermission());
        shadowOf(app).grantPermissions(storage);
        // The grant is made on the app first and then delivered as the permission callback, as the
        // system would do after the user accepts.
        dexter.onRequestPermissionsResult(42, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        // This second idle lets Dexter's listener reach the capture activity before the stroke is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        stroke(a.findViewById(R.id.signaturePad), 90);
        assertTrue(a.findViewById(R.id.buttonOk).isEnabled());
    }
}
