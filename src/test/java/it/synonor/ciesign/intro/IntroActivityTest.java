/*
 * Walks IntroActivity's onboarding slides under Robolectric in three cases: a first run, the
 * NFC-off and storage-permission branches, and a reopen from the home drawer. slide() finds the
 * visible slide as the first fragment that is not hidden. next() presses the activity's forward
 * button and idles the main looper so the slide change lands. clickSlideButton() presses the
 * slide's own action and returns the intent it started. Which slides appear depends on state set
 * before the activity is built: whether NFC is enabled, storage is granted, a card is stored and
 * onboarding is done. The policy checkbox and a stored card both gate the forward button.
 */
package it.synonor.ciesign.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.DexterActivity;

import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;
import it.synonor.ciesign.home.HomeActivity;
import it.synonor.ciesign.pin.PinActivity;
import it.synonor.ciesign.signature.DigitalSignatureActivity;
import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.util.FilesKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * The shared application, used to set NFC, permission and card state before each activity is
     * built.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void nfc(boolean enabled) {
        // FEATURE_NFC is always declared present and only the adapter's enabled flag varies. So
        // nfc(false) models NFC switched off, not missing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
    }

    /**
     * The type extra selects the intro mode. Tests here pass 0, the first-run flow.
     */
    private static IntroActivity intro(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    /**
     * Returns null when every fragment is hidden. Callers dereference the result, so that case
     * surfaces as a NullPointerException.
     */
    private static Fragment slide(IntroActivity intro) {
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) return fragment;
        }
        return null;
    }

    private static String title(IntroActivity intro) {
        // requireView throws if the visible fragment has no view yet.
        return ((TextView) slide(intro).requireView().findViewById(R.id.txt_title_slide)).getText().toString();
    }

    private static void next(IntroActivity intro) {
        intro.findViewById(android.R.id.button1).performClick();
        // The slide change is posted, so the looper is idled before the caller inspects the new
        // slide.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the slide's button and gives the activity it started. */
    private static Intent clickSlideButton(IntroActivity intro) {
        slide(intro).requireView().findViewById(R.id.activate_nfc).performClick();
        return shadowOf(intro).getNextStartedActivity();
    }

    @Test
    public void firstRunWithNfcOnGoesThroughEverySlideToHome() throws Exception {
        nfc(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntroActivity intro = intro(0);
        assertEquals(app.getString(R.string.titoloSlide1), title(intro));
        // On a first run the action bar must not show the up arrow.
        assertEquals(0, intro.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        next(intro);
        assertTrue(slide(intro) instanceof CheckPolicyFragment);
        // Forward with the policy box unchecked must stay on the same slide and show the policy
        // toast.
        next(intro);
        assertEquals(app.getString(R.string.error_message_intro_policy), ShadowToast.getTextOfLatestToast());
        assertTrue(slide(intro) instanceof CheckPolicyFragment);
        ((CheckBox) slide(intro).requireView().findViewById(R.id.checkBox)).setChecked(true);
        next(intro);
        assertTrue(slide(intro) instanceof PrivacySlideFragment);
        next(intro);
        assertEquals(app.getString(R.string.titoloSlide2), title(intro));

        next(intro);
        assertTrue(slide(intro) instanceof RegistrationSlideFragment);
        Intent registration = clickSlideButton(intro);
        assertEquals(PinActivity.class.getName(), registration.getComponent().getClassName());
        // Registration opens PinActivity with type 1. The default of 0 passed to getIntExtra would
        // reveal a missing extra.
        assertEquals(1, registration.getIntExtra("type", 0));
        // With no card stored yet, forward is refused with a toast and the slide stays.
        next(intro);
        assertEquals("Registra la carta per usare al meglio l'applicazione", ShadowToast.getTextOfLatestToast());
        assertTrue(slide(intro) instanceof RegistrationSlideFragment);

        // The card is stored between clicks, and the next forward then passes registration, so the
        // check happens when forward is pressed.
        StoredCard.store(app, "Mario Rossi");
        next(intro);
        assertTrue(slide(intro) instanceof SignatureSlideFragment);
        assertEquals(DigitalSignatureActivity.class.getName(), clickSlideButton(intro).getComponent().getClassName());

        next(intro);
        // The final forward starts home, finishes the intro and records onboarding as done.
        assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertTrue(AppPreferences.Companion.obtain().isOnboardingDone());
    }

    /** NFC off, storage not granted: intro up to the storage slide, the enable-NFC one checked. */
    private IntroActivity toStorageSlide() {
        // Relies on the caller having set NFC off and storage not granted. The slide order below
        // assumes both.
        IntroActivity intro = intro(0);
        next(intro);
        ((CheckBox) slide(intro).requireView().findViewById(R.id.checkBox)).setChecked(true);
        // After the checkbox, three forwards pass the privacy slide and the second title slide,
        // then land on the NFC slide because NFC is off.
        for (int i = 0; i < 3; i++) next(intro);
        assertTrue(slide(intro) instanceof NfcSlideFragment);
        assertEquals(app.getString(R.string.abilita_nfc), title(intro));
        // The enable-NFC button opens the system NFC settings.
        assertEquals(Settings.ACTION_NFC_SETTINGS, clickSlideButton(intro).getAction());
        next(intro);
        assertTrue(slide(intro) instanceof IntroPermissionsSlide);
        // Storage is not granted, so the next slide's button asks for it through Dexter's request
        // screen.
        assertEquals(DexterActivity.class.getName(), clickSlideButton(intro).getComponent().getClassName());
        return intro;
    }

    /** Answers the storage permission request that the slide's button made. */
    private static void answer(int result) {
        // A fresh DexterActivity without the request intent is enough to deliver the answer. It is
        // torn down afterwards, so no request screen is left alive between calls.
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class).setup();
        dexter.get().onRequestPermissionsResult(42, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        // Tearing down through pause and stop keeps the lifecycle order valid before destroy.
        dexter.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageDeniedPointsToSettingsGrantedMakesTheFolder() {
        nfc(false);
        IntroActivity intro = toStorageSlide();
        answer(PackageManager.PERMISSION_DENIED);
        // After a denial, the same button opens this app's settings page instead of asking again,
        // and forward stays on the permission slide.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, clickSlideButton(intro).getAction());
        next(intro);
        assertTrue(slide(intro) instanceof IntroPermissionsSlide);

        // A second intro is built from scratch. This time the grant is applied before the answer
        // is delivered.
        intro = toStorageSlide();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        // A granted answer creates the documents folder and moves on to registration without any
        // forward click.
        assertTrue(FilesKt.getDocumentsDir(intro).isDirectory());
        assertTrue(slide(intro) instanceof RegistrationSlideFragment);
    }

    @Test
    public void reopenedFromTheDrawerShowsUpAndJustCloses() throws Exception {
        // Every prerequisite is set here, so home starts normally and the tutorial entry can be
        // chosen from its drawer.
        nfc(true);
        StoredCard.store(app, "Mario Rossi");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPreferences.Companion.obtain().setOnboardingDone(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.tutorial));
        // The intent home started is reused, so IntroActivity sees exactly the extras the drawer
        // entry supplies.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // When opened from the drawer, the up arrow must be shown.
        assertTrue((intro.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(app.getString(R.string.titoloSlide1), title(intro));
        next(intro);
        ((CheckBox) slide(intro).requireView().findViewById(R.id.checkBox)).setChecked(true);
        // With NFC on and storage granted, three forwards after the checkbox reach registration
        // directly. The stored card lets the next forward pass it.
        for (int i = 0; i < 3; i++) next(intro);
        assertTrue(slide(intro) instanceof RegistrationSlideFragment);
        next(intro);
        assertTrue(slide(intro) instanceof SignatureSlideFragment);
        next(intro);
        // At the end nothing new is started; the intro only finishes.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }
}
