/*
 * Runs the signing flow end to end against a simulated CIE card. The flow starts in the PDF viewer
 * (or the graphic viewer for a placed stamp), goes through the PIN screen to SignActivity, and
 * reaches the card through an NFC tag intent. The output is then checked: a PAdES signature inside
 * a PDF, or a .p7m CMS envelope for any file. setUp declares and enables NFC, resets the card,
 * stores a registered card and trusts its CA. It also runs AsyncTasks inline, so one tap plus a
 * looper drain completes a whole card exchange. Error paths covered: wrong PIN, tag lost, a card
 * removed mid-read, NFC off, and a manufacturer sheet.
 */
package it.synonor.ciesign.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.imageio.ImageIO;

import it.synonor.ciesign.CacheFiles;
import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;
import it.synonor.ciesign.home.HomeActivity;
import it.synonor.ciesign.pdf.PDFNativeViewerActivity;
import it.synonor.ciesign.pdf.PDFNativeViewerActivityGraph;
import it.synonor.ciesign.pdf.PDFNativeViewerActivityTest;
import it.synonor.ciesign.pin.PinActivity;
import it.synonor.ciesign.util.AppPreferences;
import it.synonor.ciesign.util.FilesKt;
import it.synonor.ciesign.util.KeystorePinStore;
import it.synonor.cieidsdk.nfc.EnrollStore;
import it.synonor.ciesign.verify.VerifyActivity;
import it.synonor.ciesign.verify.VerifyActivityTest;
import it.synonor.disigsdk.CertificateTrustStore;
import it.synonor.stubs.card.SimulatedCie;

@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {
    private Application app;
    private X509Certificate ca;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The simulated card is reset before each test, so its tries counter and removed flag do
        // not carry over between tests.
        SimulatedCie.reset();
        StoredCard.store(app, "Mario Rossi");
        // what HomeActivity adds at start
        ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(app.getAssets().open("chain.pem"));
        // Without the CA in the trust store the verify screen later could not report signatures as
        // valid.
        CertificateTrustStore.instance().addCertificate(ca);
        // AsyncTasks run synchronously on the thread that executes them, so the card work has
        // finished when tap returns; tagLostShowsRedState replaces this executor for its own
        // purpose.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Files go into the cache directory under a fixed name, so a later call with the same name
        // overwrites the earlier content.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Builds a PDF of the given number of blank pages in memory; the document is saved before
     * closing because a closed PDDocument cannot be saved.
     */
    private static byte[] pdf(int pages) throws Exception {
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++) {
            document.addPage(new PDPage());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        document.close();
        return out.toByteArray();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Asserts the intent targets the expected class before building it, so a wrong navigation
        // fails here with a clear message instead of later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static PDFNativeViewerActivity viewer(File file, String mime) throws Exception {
        // awaitLoad waits until the viewer has finished loading the document, so its buttons
        // reflect the file type.
        return PDFNativeViewerActivityTest.awaitLoad(Robolectric.buildActivity(PDFNativeViewerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime)).setup().get());
    }

    /** From a screen that opened the PIN screen: types the four digits and opens the signing screen. */
    private static ActivityController<SignActivity> pin(Activity from, String digits) {
        // The PIN screen opens from the intent the previous screen started; setting the text alone
        // must advance it to signing once the digits are entered.
        PinActivity pin = start(PinActivity.class, shadowOf(from).getNextStartedActivity());
        ((EditText) pin.findViewById(R.id.pinView)).setText(digits);
        Intent signing = shadowOf(pin).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), signing.getComponent().getClassName());
        // Only setup is run, so the caller can deliver the tag and drive later lifecycle steps on
        // the returned controller.
        return Robolectric.buildActivity(SignActivity.class, signing).setup();
    }

    /** A one-page PDF in the viewer, signing without the stamp chosen and the PIN typed. */
    private static ActivityController<SignActivity> signWithoutStamp(String digits) throws Exception {
        PDFNativeViewerActivity viewer = viewer(file("doc.pdf", pdf(1)), "application/pdf");
        // The nographic button chooses signing without a stamp.
        viewer.findViewById(R.id.nographic).performClick();
        return pin(viewer, digits);
    }

    private static void tap(ActivityController<SignActivity> signing) {
        // Delivers the simulated card's tag in the same form Android gives a foreground activity,
        // and then drains the main looper so that the posted results are applied.
        signing.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, SimulatedCie.current().tag()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card's signature in the PDF: one, over the whole file but /Contents, verifying with the card's key. */
    private static PDSignature checkSigned(PDDocument document, byte[] bytes) throws Exception {
        assertEquals(1, document.getSignatureDictionaries().size());
        PDSignature signature = document.getSignatureDictionaries().get(0);
        int[] range = signature.getByteRange();
        // A byte range that starts at 0 and whose second part ends at the file length covers
        // everything but the gap for the signature value. For example, a 20000-byte file with
        // range [0, 9000, 15000, 5000] ends at 15000 + 5000 = 20000.
        assertEquals(0, range[0]);
        assertEquals(bytes.length, range[2] + range[3]);
        // The signature is detached: the covered bytes are supplied separately from the CMS blob
        // stored in /Contents.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // Only the first signer is checked, against the simulated card's certificate.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(SimulatedCie.current().getCertificate())));
        return signature;
    }

    private static File shownFile(Activity signing) {
        Intent shown = shadowOf(signing).getNextStartedActivity();
        assertEquals(PDFNativeViewerActivity.class.getName(), shown.getComponent().getClassName());
        return new File(((Uri) shown.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void signsPdfWithoutStamp() throws Exception {
        ActivityController<SignActivity> signing = signWithoutStamp("5678");
        tap(signing);
        File signed = shownFile(signing.get());
        // The output is named signed_<digits>_<original name> and is stored in the documents
        // directory.
        assertTrue(signed.getName(), signed.getName().matches("signed_\\d+_doc\\.pdf"));
        assertEquals(FilesKt.getDocumentsDir(signing.get()), signed.getParentFile());
        byte[] bytes = Files.readAllBytes(signed.toPath());
        PDDocument document = PDDocument.load(bytes);
        checkSigned(document, bytes);
        // A zero-width widget rectangle means the signature has no visible stamp.
        assertEquals(0f, document.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth(), 0f);
    }

    @Test
    public void signsPdfWithStampWhereDragged() throws Exception {
        // The stamp image must be generated before the graphic viewer needs it.
        CacheFiles.generateSignature(app, "Mario Rossi");
        PDFNativeViewerActivity viewer = viewer(file("doc.pdf", pdf(3)), "application/pdf");
        viewer.findViewById(R.id.graphic).performClick();
        PDFNativeViewerActivityGraph graph = PDFNativeViewerActivityTest.awaitLoad(
                start(PDFNativeViewerActivityGraph.class, shadowOf(viewer).getNextStartedActivity()));
        // to page 2 (index 1, not the last one): the viewer's page column scrolled there; Robolectric
        // draws no frames in legacy graphics mode, so the scroll is dispatched as a drawn frame would
        ScrollView column = (ScrollView) ((ViewGroup) graph.findViewById(R.id.pdfView)).getChildAt(0);
        // The column's first child holds one view per page, so the top of child 1 is the scroll
        // offset of page 2.
        column.scrollTo(0, ((ViewGroup) column.getChildAt(0)).getChildAt(1).getTop());
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(column.getViewTreeObserver());
        View stamp = graph.findViewById(R.id.draggableImage);
        // Down at (10,10) and then a move to (100,150); the assertions below require the stamp's
        // centre to land exactly on the move point.
        stamp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        stamp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100f, 150f, 0));
        assertEquals(100f, stamp.getX() + stamp.getWidth() / 2f, 0f);
        assertEquals(150f, stamp.getY() + stamp.getHeight() / 2f, 0f);
        graph.findViewById(R.id.firma).performClick();
        ActivityController<SignActivity> signing = pin(graph, "5678");
        tap(signing);
        byte[] bytes = Files.readAllBytes(shownFile(signing.get()).toPath());
        PDDocument document = PDDocument.load(bytes);
        checkSigned(document, bytes);

        PDAnnotationWidget widget = document.getSignatureFields().get(0).getWidgets().get(0);
        // The widget must be attached to the page that was scrolled to, compared by the underlying
        // COS object.
        assertEquals(document.getPage(1).getCOSObject(), widget.getPage().getCOSObject());
        PDRectangle box = document.getPage(1).getCropBox();
        float screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        float screenHeight = app.getResources().getDisplayMetrics().heightPixels;
        // The x position scales from screen pixels to page points: for example, x = 80 on a
        // 320-pixel-wide screen with a 612-point crop box gives 0.25 × 612 = 153 points, within 1
        // point.
        assertEquals(stamp.getX() / screenWidth * box.getWidth(), widget.getRectangle().getLowerLeftX(), 1f);
        // PDF y grows upward, so the top edge is flipped: y = 94 on a 470-pixel-high screen with a
        // 792-point box gives 792 × (1 − 0.2) = 633.6.
        assertEquals(box.getHeight() * (1 - stamp.getY() / screenHeight), widget.getRectangle().getUpperRightY(), 1f);
        assertTrue(widget.getRectangle().getWidth() > 0 && widget.getRectangle().getHeight() > 0);
        com.tom_roush.pdfbox.pdmodel.PDResources resources = widget.getAppearance().getNormalAppearance().getAppearanceStream().getResources();
        PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
        BufferedImage signature = ImageIO.read(CacheFiles.getSignatureFile(app));
        // The image in the widget's appearance must keep the pixel size of the generated signature
        // file.
        assertEquals(signature.getWidth() + "x" + signature.getHeight(), image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void fingerprintSignsWithStoredPin() throws Exception {
        // what the fingerprint setup leaves: the PIN's second half under the key, its IV, option on
        AppPreferences.obtain().setPrintIv(KeystorePinStore.Companion.getCipherIv());
        KeystorePinStore.Companion.savePinWithCipher(app, StoredCard.ID, "5678", KeystorePinStore.Companion.getCipher());
        AppPreferences.obtain().setFingerprintEnabled(true);
        PDFNativeViewerActivity viewer = viewer(file("doc.pdf", pdf(1)), "application/pdf");
        viewer.findViewById(R.id.nographic).performClick();
        PinActivity pin = start(PinActivity.class, shadowOf(viewer).getNextStartedActivity());
        // the prompt reports success to the callback PinActivity gave it
        Method callback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        // AuthenticationResult has no public constructor; here it is built with a CryptoObject and
        // the int authentication type 2.
        Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class.getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        ((BiometricPrompt.AuthenticationCallback) callback.invoke(new ViewModelProvider(pin).get(BiometricViewModel.class)))
                .onAuthenticationSucceeded(result.newInstance(new BiometricPrompt.CryptoObject(EnrollStore.Companion.getCipher()), 2));
        Intent intent = shadowOf(pin).getNextStartedActivity();
        // The intent to SignActivity carries eight digits, and its last four are the half saved
        // under the key above.
        assertEquals("12345678", intent.getStringExtra("pin"));
        ActivityController<SignActivity> signing = Robolectric.buildActivity(SignActivity.class, intent).setup();
        tap(signing);
        byte[] bytes = Files.readAllBytes(shownFile(signing.get()).toPath());
        checkSigned(PDDocument.load(bytes), bytes);
    }

    private File signOnly(File input, String mime) throws Exception {
        PDFNativeViewerActivity viewer = viewer(input, mime);
        File docs = FilesKt.getDocumentsDir(viewer);
        viewer.findViewById(R.id.signOnly).performClick();
        ActivityController<SignActivity> signing = pin(viewer, "5678");
        tap(signing);
        assertTrue(signing.get().isFinishing());
        // The output is found by its suffix, "_" + input name + ".p7m". When signOnly is called
        // again on a p7m, that suffix matches only the new file and not the earlier one.
        File p7m = new File(docs, docs.list((dir, name) -> name.endsWith("_" + input.getName() + ".p7m"))[0]);
        // The input name's dots are escaped for the regex. For example, note.txt must produce a
        // name like signed_42_note.txt.p7m.
        assertTrue(p7m.getName(), p7m.getName().matches("signed_\\d+_" + input.getName().replace(".", "\\.") + "\\.p7m"));
        return p7m;
    }

    @Test
    public void signsAnyFileAsP7mAndWrapsP7m() throws Exception {
        File p7m = signOnly(file("note.txt", "ciao".getBytes()), "text/plain");
        CMSSignedData cms = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
        // The content is enveloped: the CMS itself carries the original bytes.
        assertEquals("ciao", new String((byte[]) cms.getSignedContent().getContent()));
        assertNotNull(cms.getSignerInfos().getSigners().iterator().next().getSignedAttributes().get(CMSAttributes.signingTime));
        // The certificate store holds both the card's certificate and the CA's.
        assertTrue(cms.getCertificates().getMatches(null).contains(new JcaX509CertificateHolder(SimulatedCie.current().getCertificate())));
        assertTrue(cms.getCertificates().getMatches(null).contains(new JcaX509CertificateHolder(ca)));

        File wrapped = signOnly(p7m, "application/pkcs7-mime");
        // Signing a p7m again wraps the inner file, whose full length is the outer envelope's
        // content.
        assertEquals(p7m.length(), ((byte[]) new CMSSignedData(Files.readAllBytes(wrapped.toPath())).getSignedContent().getContent()).length);
        // opened from home's list, as a user taps it
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView files = home.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 800×800 so the RecyclerView creates row
        // views that can be searched and clicked.
        files.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 800, 800);
        for (int i = 0; i < files.getChildCount(); i++) {
            // Every row whose name equals the wrapped file is clicked.
            if (((TextView) files.getChildAt(i).findViewById(R.id.fileName)).getText().toString().equals(wrapped.getName())) {
                files.getChildAt(i).performClick();
            }
        }
        PDFNativeViewerActivity viewer = PDFNativeViewerActivityTest.awaitLoad(start(PDFNativeViewerActivity.class, shadowOf(home).getNextStartedActivity()));
        // A p7m is not shown as a PDF, so the no-PDF view appears and both signing-with-PDF
        // buttons are hidden.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.noPdf).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.graphic).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.nographic).getVisibility());
        TextView link = viewer.findViewById(R.id.signaturesLink);
        assertEquals("Questo file contiene 1 firma.\nClicca qui per vederla.", link.getText().toString());
        link.performClick();
        VerifyActivity signers = start(VerifyActivity.class, shadowOf(viewer).getNextStartedActivity());
        RecyclerView rows = VerifyActivityTest.awaitVerified(signers.findViewById(R.id.recycler));
        // The verify screen must list two rows, and each must report a valid signature.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("La firma \u00e8 valida", ((TextView) rows.getChildAt(i).findViewById(R.id.signatureText)).getText().toString());
        }
    }

    private static String crashlyticsMessages() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // A logged throwable's message takes precedence over the log's own text, and each
            // entry ends with a newline.
            messages.append(item.throwable != null ? item.throwable.getMessage() : item.msg).append('\n');
        }
        return messages.toString();
    }

    @Test
    public void wrongPinIsShownAndGoesBackToThePin() throws Exception {
        ActivityController<SignActivity> signing = signWithoutStamp("0000");
        tap(signing);
        // A wrong PIN must be logged under Crashlytics and toasted with the remaining tries, and
        // the card's counter must drop to 2.
        assertTrue(crashlyticsMessages().contains("PIN errato. tentativi rimasti: 2"));
        assertEquals("PIN errato. tentativi rimasti: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(2, SimulatedCie.current().getTriesLeft());
        // the PIN screen under it takes another PIN: the wrong one is not sent again
        assertTrue(signing.get().isFinishing());
    }

    @Test
    public void p7mOfAProviderStreamIsSignedWholeAfterARetry() throws Exception {
        byte[] text = "un documento letto a pezzi".getBytes();
        Uri uri = Uri.parse("content://docs/nota.txt");
        // the card leaves the field as the first reading of the document ends
        int[] opened = {0};
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> VerifyActivityTest.trickle(text, ++opened[0] == 1 ? () -> SimulatedCie.current().setRemoved(true) : () -> { }));
        // SignActivity is started directly, with the URI, signType 2 and the PIN as extras,
        // skipping the viewer and the PIN screen.
        ActivityController<SignActivity> signing = Robolectric.buildActivity(SignActivity.class, new Intent()
                .putExtra("uri", uri.toString()).putExtra("signType", 2).putExtra("pin", "12345678")).setup();
        tap(signing);
        // After the failed first tap the screen stays open, waiting for another tap.
        assertFalse(signing.get().isFinishing());
        SimulatedCie.current().setRemoved(false);
        tap(signing);
        File docs = FilesKt.getDocumentsDir(signing.get());
        File p7m = new File(docs, docs.list((dir, name) -> name.endsWith("_nota.txt.p7m"))[0]);
        // The second tap reopens the stream, and the envelope must contain every byte of the text.
        assertArrayEquals(text, (byte[]) new CMSSignedData(Files.readAllBytes(p7m.toPath())).getSignedContent().getContent());
    }

    @Test
    public void tagLostShowsRedState() throws Exception {
        ActivityController<SignActivity> signing = signWithoutStamp("5678");
        // the card leaves the field once the connection is made
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            SimulatedCie.current().setRemoved(true);
            task.run();
        });
        tap(signing);
        assertEquals(app.getString(R.string.taglost_error), ((TextView) signing.get().findViewById(R.id.titleText)).getText().toString());
        // The tag-lost state shows its title and turns the subtitle red.
        assertEquals(app.getColor(R.color.redColor), ((TextView) signing.get().findViewById(R.id.subtitleText)).getCurrentTextColor());
    }

    @Test
    public void nfcOffAsksToEnableIt() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        ActivityController<SignActivity> signing = signWithoutStamp("5678");
        shadowOf(Looper.getMainLooper()).idle();
        // With NFC disabled a single fragment, the dialog, is added on start.
        assertEquals(1, signing.get().getSupportFragmentManager().getFragments().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(app.getString(R.string.abilita_nfc_subtitle)));
        Button enable = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.abilita_nfc), enable.getText().toString());
        enable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system NFC settings.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(signing.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void makerSheetUntilAccepted() throws Exception {
        // The manufacturer is faked before SignActivity starts, so the sheet for that maker is
        // shown on start.
        ShadowBuild.setManufacturer("Xiaomi");
        ActivityController<SignActivity> signing = signWithoutStamp("5678");
        // button3 of the sheet opens this app's details page in system settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(signing.get()).getNextStartedActivity().getAction());
        signing.pause().resume();
        assertEquals("STAI PER FIRMARE IL DOCUMENTO...", ((TextView) signing.get().findViewById(R.id.titleText)).getText().toString());
        // After returning from settings the screen shows its ready title, and the dialog count
        // stays at one, so the sheet was not shown again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
