/*
 * Tests registering a card on the enrolment screen, and what the screens around it do with the
 * result. Everything runs under Robolectric with an enabled NFC adapter and a freshly reset
 * SimulatedCie. RxJava's computation scheduler is swapped for a TestScheduler, so EnrollActivity's
 * timers fire only when wait advances it together with the main looper's clock. tap hands the
 * card's tag to the adapter and runs the main thread's queued work. Assertions read back the
 * stored holder name and PIN halves, the preferences, the screen titles and the latest dialog,
 * which the tests call a sheet.
 */
package it.synonor.ciesign.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import cardsdk.nfc.enroll.core.NfcHelper;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import it.synonor.cieidsdk.nfc.EnrollStore;
import it.synonor.ciesign.AppStart;
import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;
import it.synonor.ciesign.home.HomeActivity;
import it.synonor.ciesign.pin.PinActivity;
import it.synonor.ciesign.settings.SettingsActivity;
import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.util.KeystorePinStore;
import it.synonor.ciesign.widget.CircularProgressBar;
import it.synonor.ciesign.widget.CustomRippleBackground;
import it.synonor.ciesign.widget.dialog.CancelDialog;
import it.synonor.stubs.card.SimulatedCie;
import it.synonor.stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class EnrollActivityTest {
    private Application app;
    private NfcAdapter adapter;
    private SimulatedCie card;
    /**
     * A TestScheduler's clock moves only through advanceTimeBy, so the activity's timers never
     * fire on their own.
     */
    private final TestScheduler timers = new TestScheduler();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // NfcAdapter.getDefaultAdapter gives null on a device without the NFC feature, so the
        // feature is declared before the adapter is fetched.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        // Tests change the card's tries left, removal and application presence, so each test
        // starts from a reset card.
        card = SimulatedCie.reset();
        // EnrollActivity's 3 s and 90 s timers run on the computation scheduler
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timers);
    }

    @After
    public void tearDown() {
        // Restores RxJava's default schedulers, so the TestScheduler does not stay in place for
        // other test classes.
        RxJavaPlugins.reset();
    }

    private ActivityController<EnrollActivity> start(String pin) {
        return Robolectric.buildActivity(EnrollActivity.class, new Intent(app, EnrollActivity.class).putExtra("pin", pin)).setup();
    }

    private EnrollActivity open(String pin) {
        return start(pin).get();
    }

    /** The card held to the phone: Android hands the tag to the reader-mode callback. */
    private void tap() {
        // Idling follows, so work the read posts to the main thread has run before any assertion.
        shadowOf(adapter).dispatchTagDiscovered(card.tag());
        idle();
    }

    private static void idle() {
        // Runs the tasks due now without moving the looper's clock; delayed ones need wait or
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wait(int seconds) {
        // Both clocks move by the same amount: wait(3) fires a 3 s Rx timer and any main-thread
        // post delayed by up to 3 s.
        timers.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title(EnrollActivity a) {
        return text(a.getWindow().getDecorView(), R.id.titleText);
    }

    private static Dialog sheet() {
        // The most recently shown dialog; the bottom sheets the activities open are read through
        // it.
        return ShadowDialog.getLatestDialog();
    }

    private void biometrics(boolean available) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(available);
    }

    /** The fingerprint is accepted: the prompt hands back the cipher it was given, now usable. */
    private static void acceptFingerprint(Cipher cipher) {
        // The session exists only after the activity has called authenticate, so the save button
        // must have been clicked first.
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(session, "callback");
        Executor executor = ReflectionHelpers.getField(session, "executor");
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, new BiometricPrompt.CryptoObject(cipher)),
                ClassParameter.from(int.class, 2));
        // The callback runs on the prompt's own executor, as the system would call it, and the
        // looper is then idled for what it posts.
        executor.execute(() -> callback.onAuthenticationSucceeded(result));
        idle();
    }

    @Test
    public void pinThenCardRegistersTheHolder() {
        biometrics(false);
        ActivityController<PinActivity> pinController = Robolectric.buildActivity(PinActivity.class, new Intent(app, PinActivity.class).putExtra("type", 1)).setup();
        PinActivity pinScreen = pinController.pause().resume().get(); // back from the background
        ((EditText) pinScreen.findViewById(R.id.pinView)).setText("12345678");
        Intent next = shadowOf(pinScreen).getNextStartedActivity();
        assertNull(shadowOf(pinScreen).getNextStartedActivity()); // one registration, not one per resume
        EnrollActivity enroll = Robolectric.buildActivity(EnrollActivity.class, next).setup().get();
        // The enrolment screen is already in reader mode before the card is tapped.
        assertTrue(shadowOf(adapter).isInReaderMode());

        tap();

        assertEquals("Nome Cognome", KeystorePinStore.Companion.readHolderNameOrEmpty(app));
        // The stored PIN part is the first half of 12345678, "1234"; the fingerprint test reads
        // the other half, "5678".
        assertEquals("1234", EnrollStore.Companion.readPin(app));
        assertEquals(card.getServiceId(), NfcHelper.getInstance().getAlias());
        assertTrue(CacheFiles.INSTANCE.getSignatureFile(app).length() > 0);
        assertEquals(app.getString(R.string.registra_carta_message), ShadowToast.getTextOfLatestToast());
        // A finished read turns reader mode off.
        assertFalse(shadowOf(adapter).isInReaderMode());
        // The outcome screen is checked only after two seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // no biometrics here: the enrolled screen
        assertEquals(View.VISIBLE, enroll.findViewById(R.id.terminaButton).getVisibility());
        assertEquals(app.getString(R.string.registra_carta_message), text(enroll.getWindow().getDecorView(), R.id.enrolledMessage));

        // The settings screen shows the holder name the registration stored.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(AppStart.visibleTexts(settings.getWindow().getDecorView(), new StringBuilder()).toString().contains("Nome Cognome"));
    }

    @Test
    public void fingerprintSavesTheSecondHalfOfThePin() {
        biometrics(true);
        EnrollActivity enroll = open("12345678");
        tap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View save = enroll.findViewById(R.id.savePinButton);
        assertEquals(View.VISIBLE, save.getVisibility());

        save.performClick();
        idle();
        // Accepting returns KeystorePinStore's cipher. Afterwards the activity finishes, the
        // fingerprint flag is set and the saved IV passes checkIv.
        acceptFingerprint(KeystorePinStore.Companion.getCipher());

        assertTrue(enroll.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, save.getVisibility()); // the save-PIN view is not put back
        assertTrue(AppPreferences.obtain().isFingerprintEnabled());
        assertTrue(EnrollStore.Companion.checkIv(AppPreferences.obtain().getPrintIv()));
        // The second half decrypts with EnrollStore's cipher to "5678".
        assertEquals("5678", EnrollStore.Companion.readDecrypted(app, EnrollStore.Companion.getCipher()));
        // Storage is granted before HomeActivity is built, and its header then greets the stored
        // holder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View header = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.header);
        assertEquals("Ciao,\nNome Cognome", text(header, R.id.hello));
        // No graphic signature was made in this test, so the header's status line asks for one.
        assertEquals("Per una migliore esperienza, aggiungi una firma grafica!", text(header, R.id.signatureStatus));
    }

    @Test
    public void keyThatNoLongerOpensOffersTheReset() throws Exception {
        // This sets up a registered card whose fingerprint key is gone. The files and IV are in
        // place, but invalidating "KEY_FINGERPRINT" means the cipher no longer opens.
        StoredCard.store(app, "Nome Cognome");
        AppPreferences.obtain().setPrintIv(KeystorePinStore.Companion.getCipherIv());
        AppPreferences.obtain().setFingerprintEnabled(true); // fingerprint on
        AndroidKeyStoreProvider.invalidate("KEY_FINGERPRINT");

        // Opening the PIN screen with type 2 and a document uri shows the reset sheet straight
        // away; its button3 turns fingerprint off and empties the IV.
        Robolectric.buildActivity(PinActivity.class, new Intent(app, PinActivity.class).putExtra("type", 2).putExtra("uri", "content://x/a.pdf")).setup();
        assertEquals(app.getString(R.string.reset_fingerprint_title_text), text(sheet().getWindow().getDecorView(), R.id.title));
        sheet().findViewById(R.id.button3).performClick();

        assertFalse(AppPreferences.obtain().isFingerprintEnabled());
        assertEquals(0, AppPreferences.obtain().getPrintIv().length);
    }

    @Test
    public void wrongPinShowsTheTriesLeftAndTheLastOneLocks() {
        open("11111111");
        // One wrong PIN takes the card from 3 tries to 2, and the subtitle is formatted with that
        // 2.
        tap();
        assertEquals(2, card.getTriesLeft());
        assertEquals(app.getString(R.string.pin_errato_subtitle, 2), text(sheet().getWindow().getDecorView(), R.id.subtitle));

        card.setTriesLeft(1);
        // With one try left, a wrong PIN leaves 0 tries and the locked title.
        EnrollActivity again = open("11111111");
        tap();
        assertEquals(0, card.getTriesLeft());
        assertEquals(app.getString(R.string.card_locked_pin_title), title(again));

        // a card already blocked answers 69 83 even to the right PIN
        card.setTriesLeft(0);
        EnrollActivity blocked = open("12345678");
        tap();
        assertEquals(app.getString(R.string.card_locked_pin_title), title(blocked));
        assertEquals(app.getString(R.string.card_locked_pin_info), text(blocked.getWindow().getDecorView(), R.id.subtitleText));
    }

    @Test
    public void pinOfOtherThanEightDigitsIsNeverSentToTheCard() {
        // A four-digit PIN gets the locked title, yet the card still has all 3 tries, so nothing
        // was sent to it.
        EnrollActivity enroll = open("1234");
        tap();
        assertEquals(app.getString(R.string.card_locked_pin_title), title(enroll));
        assertEquals(3, card.getTriesLeft());
    }

    @Test
    public void lostTagTurnsRedThenWaitsAgainAndTimesOut() {
        card.setRemoved(true);
        EnrollActivity enroll = open("12345678");
        tap();
        // A removed card fails the read and shows the lost-tag title with a red subtitle.
        assertEquals(app.getString(R.string.taglost_error), title(enroll));
        assertEquals(app.getColor(R.color.redColor), ((TextView) enroll.findViewById(R.id.subtitleText)).getCurrentTextColor());

        // After 3 s the screen goes back to asking for the card.
        wait(3);
        assertEquals(app.getString(R.string.avvicina_per_rec), title(enroll));
        // 87 more seconds make 90 since the screen opened, and the timeout sheet appears.
        wait(87);
        assertEquals(app.getString(R.string.timeout_nfc_title), text(sheet().getWindow().getDecorView(), R.id.title));

        sheet().findViewById(R.id.button1).performClick(); // retry
        // Retrying restarts the wait: another 90 s shows a second timeout sheet, and the activity
        // stays open.
        wait(90);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(enroll.isFinishing());
    }

    @Test
    public void cardReadAfterALossIsNotTimedOutLater() {
        // A failed read is followed by a good one. 90 s later no timeout sheet has appeared, the
        // ripple has stopped and the finish button shows.
        biometrics(false);
        card.setRemoved(true);
        EnrollActivity enroll = open("12345678");
        tap();
        card.setRemoved(false);
        tap();
        wait(90);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(((CustomRippleBackground) enroll.findViewById(R.id.rippleBackground)).isRunning());
        assertEquals(View.VISIBLE, enroll.findViewById(R.id.terminaButton).getVisibility());
    }

    @Test
    public void progressRingTakesItsColourFromAResource() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.cpb_colorRes, "@color/redColor").build();
        // Passes if building the ring from an attribute that names a colour resource does not
        // throw.
        new CircularProgressBar(app, attrs);
    }

    @Test
    public void nfcOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        EnrollActivity enroll = open("12345678");
        idle();
        // With NFC off, the activity shows a CancelDialog, found by its tag, and stays out of
        // reader mode.
        DialogFragment dialog = (DialogFragment) enroll.getSupportFragmentManager().findFragmentByTag(CancelDialog.Companion.getTAG());
        assertNotNull(dialog);
        assertFalse(shadowOf(adapter).isInReaderMode());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The message is the title, a blank line and then the subtitle.
        assertEquals(app.getString(R.string.abilita_nfc_title) + "\n\n" + app.getString(R.string.abilita_nfc_subtitle), shadowOf(alert).getMessage().toString());
        // The positive button opens the system NFC settings.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(enroll).getNextStartedActivity().getAction());
    }

    @Test
    public void xiaomiSheetUntilItsButtonIsPressed() {
        // On a Xiaomi device a sheet comes first and reader mode waits.
        ShadowBuild.setManufacturer("Xiaomi");
        ActivityController<EnrollActivity> controller = start("12345678");
        assertEquals(app.getString(R.string.xiaomi_dialog_title), text(sheet().getWindow().getDecorView(), R.id.title));
        assertFalse(shadowOf(adapter).isInReaderMode());

        // Its button3 opens the app's details settings. After pause and resume, only that one
        // dialog has been shown and reader mode is on.
        sheet().findViewById(R.id.button3).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(adapter).isInReaderMode());
    }

    @Test
    public void failedEnrolmentClearsTheStoredCardAndFlags() throws Exception {
        // Leftovers of an earlier registration: stored files, fingerprint on and a 16-byte IV.
        StoredCard.store(app, "Mario Rossi");
        AppPreferences.obtain().setFingerprintEnabled(true);
        AppPreferences.obtain().setPrintIv(new byte[16]);
        card.setApplicationPresent(false); // not a CIE

        EnrollActivity enroll = open("12345678");
        tap();

        // Registering a card without the application fails, and the earlier files and fingerprint
        // settings are removed.
        assertEquals("Errore nella registrazione", title(enroll));
        assertFalse(new File(app.getFilesDir(), StoredCard.ID + ".00001").exists());
        assertFalse(new File(app.getFilesDir(), StoredCard.ID + ".00002").exists());
        assertFalse(AppPreferences.obtain().isFingerprintEnabled());
        assertEquals(0, AppPreferences.obtain().getPrintIv().length);
    }
}
