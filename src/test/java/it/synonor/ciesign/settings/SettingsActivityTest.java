/*
 * Checks the settings screen in four setups: a registered card, a card with fingerprint on, no
 * card on a device with NFC, and no card without NFC. Each test arranges StoredCard and
 * AppPreferences first and then builds a fresh SettingsActivity, because the screen reads that
 * state when it starts. clickAndGetStarted clicks a view and returns the intent the click started,
 * so navigation is checked without running the target screen.
 */
package it.synonor.ciesign.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;
import it.synonor.ciesign.pin.PinActivity;
import it.synonor.ciesign.signature.DigitalSignatureActivity;
import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.widget.dialog.CancelDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static TextView view(SettingsActivity a, int id) {
        return a.findViewById(id);
    }

    private static Intent clickAndGetStarted(SettingsActivity a, int id) {
        view(a, id).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // return successive starts, and it returns null if the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void registeredCardOffersItsActionsAndCanBeRemoved() throws Exception {
        StoredCard.store(app, "MARIO ROSSI");
        // Onboarding is marked done here so that the removal later in the test can be seen
        // resetting it to false.
        AppPreferences.obtain().setOnboardingDone(true);
        SettingsActivity a = start();
        assertEquals("Carta registrata a nome di", view(a, R.id.name_title).getText().toString());
        assertEquals("MARIO ROSSI", view(a, R.id.name_value).getText().toString());
        assertEquals("AGGIUNGI CONTROLLO BIOMETRICO", view(a, R.id.biometric).getText().toString());

        Intent pin = clickAndGetStarted(a, R.id.biometric);
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        // The default of 0 makes a missing "type" extra fail rather than pass.
        assertEquals(1, pin.getIntExtra("type", 0));
        assertEquals(DigitalSignatureActivity.class.getName(), clickAndGetStarted(a, R.id.graphic).getComponent().getClassName());

        view(a, R.id.info).performClick();
        // The info button must open a dialog whose title names card reading, and button3 must
        // close it.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Lettura della carta", ((TextView) info.findViewById(R.id.title)).getText().toString());
        info.findViewById(R.id.button3).performClick();
        assertFalse(info.isShowing());

        // A non-empty IV and fingerprint on are set so the checks after removal prove that removal
        // clears both.
        AppPreferences.obtain().setPrintIv(new byte[16]);
        AppPreferences.obtain().setFingerprintEnabled(true); // fingerprint on
        view(a, R.id.rimuovi).performClick();
        // The confirmation dialog is added by a fragment transaction posted to the main looper, so
        // the looper is drained before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(CancelDialog.Companion.getTAG());
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is drained again so the work started by the positive button has run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // Both numbered files under StoredCard.ID must be gone from the app's files directory
        // after removal.
        assertFalse(new File(app.getFilesDir(), StoredCard.ID + ".00001").exists());
        assertFalse(new File(app.getFilesDir(), StoredCard.ID + ".00002").exists());
        assertFalse(AppPreferences.obtain().isOnboardingDone());
        assertFalse(AppPreferences.obtain().isFingerprintEnabled());
        // The IV is left empty (length 0), not null, as getPrintIv is dereferenced directly.
        assertEquals(0, AppPreferences.obtain().getPrintIv().length);
        // The same screen instance updates in place to the no-card text and hides the
        // graphic-signature action.
        assertEquals("Nessuna Carta di Identit\u00e0 elettronica registrata", view(a, R.id.name_title).getText().toString());
        assertEquals(View.GONE, view(a, R.id.graphic).getVisibility());
    }

    @Test
    public void biometricActionHiddenOnceFingerprintIsOn() throws Exception {
        StoredCard.store(app, "MARIO ROSSI");
        // This time onboarding is not marked done; fingerprint on alone is enough to hide the
        // biometric action.
        AppPreferences.obtain().setFingerprintEnabled(true); // fingerprint on
        assertEquals(View.GONE, view(start(), R.id.biometric).getVisibility());
    }

    @Test
    public void withoutCardOffersRegistrationWhenDeviceHasNfc() {
        // The NFC feature is declared on the shadow package manager, so the no-card screen offers
        // registration on the same button that removes a card.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SettingsActivity a = start();
        assertEquals("REGISTRA LA TUA CARTA", view(a, R.id.rimuovi).getText().toString());
        Intent pin = clickAndGetStarted(a, R.id.rimuovi);
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        // Registration goes to the PIN screen with type 1, the same as adding biometric control.
        assertEquals(1, pin.getIntExtra("type", 0));
    }

    @Test
    public void withoutCardOrNfcOffersNothingUntilACardIsRegistered() throws Exception {
        // The controller is kept so that the lifecycle can be cycled later on the same instance.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = controller.get();
        // With no card and NFC not declared, both the register/remove button and the biometric
        // action are hidden.
        assertEquals(View.GONE, view(a, R.id.rimuovi).getVisibility());
        assertEquals(View.GONE, view(a, R.id.biometric).getVisibility());

        StoredCard.store(app, "MARIO ROSSI");
        // Pausing and resuming makes the screen pick up the card stored meanwhile, and the button
        // now reads as removal.
        controller.pause().resume();
        assertEquals(View.VISIBLE, view(a, R.id.rimuovi).getVisibility());
        assertEquals(app.getString(R.string.rimuovi_carta), view(a, R.id.rimuovi).getText().toString());
    }
}
