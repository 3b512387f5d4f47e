/*
 * Drives HelpActivity under Robolectric and checks which intent each support control starts. Every
 * test builds a fresh activity through start(), clicks one view, then reads the next started
 * intent from the activity's shadow. The two phone tests differ only in whether CALL_PHONE is
 * granted before the activity is built. When it is not granted, the click goes through Dexter's
 * permission activity. The test builds that activity itself, feeds it a denial, and idles the main
 * looper so the outcome reaches the help screen.
 */
package it.synonor.ciesign.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.synonor.ciesign.R;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * setup() runs the lifecycle through resume, so the click listeners wired during creation
     * exist before any test clicks.
     */
    private HelpActivity start() {
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    @Test
    public void emailIconWritesToSupport() {
        HelpActivity help = start();
        help.findViewById(R.id.emailSupport).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@help.example"), mail.getData());
    }

    @Test
    public void callIconCallsSupportWhenPhonePermissionIsGranted() {
        // The grant is applied before start(), so the click sees the permission already held. No
        // Dexter request is queued, and the first started intent is the call itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        HelpActivity help = start();
        help.findViewById(R.id.callSupport).performClick();
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:800555010"), call.getData());
    }

    @Test
    public void deniedPhonePermissionShowsSnackbarWithSettings() {
        // Nothing is granted here, so the click must start Dexter's request screen instead of
        // dialing.
        HelpActivity help = start();
        help.findViewById(R.id.callSupport).performClick();
        Intent ask = shadowOf(help).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // The queued request intent is handed to a real DexterActivity, so its permission callback
        // can be invoked directly with a denied result.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial is reported back through the main thread, so without this idle the snackbar
        // would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();

        // Drains every queued intent and checks that none of them dials, which proves the denial
        // did not fall through to a call.
        for (Intent i; (i = shadowOf(help).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, i.getAction());
        }
        // The snackbar's text and action views use the Material library's ids, so they can be
        // found from the activity once the snackbar is shown.
        TextView message = help.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(help.getString(R.string.phone_permission), message.getText().toString());
        help.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(help).getNextStartedActivity();
        // This is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS written out, and the
        // data must be a package URI for this very app.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:" + help.getPackageName()), settings.getData());
    }
}
