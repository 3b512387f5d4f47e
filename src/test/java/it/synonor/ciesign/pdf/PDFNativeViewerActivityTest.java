/*
 * Tests PDFNativeViewerActivity, and in two cases PDFNativeViewerActivityGraph, by loading real
 * files from the app's files directory. pdf() writes a one-page document with PDFBox, and open()
 * starts a viewer with an explicit ACTION_VIEW intent. awaitLoad polls until the background load
 * has made the reader layout visible, idling the main looper between polls so posted results run.
 * Once loaded, the tests inspect the sign sheet, the share intent, the signature link text and the
 * error view.
 */
package it.synonor.ciesign.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import it.synonor.ciesign.R;
import it.synonor.ciesign.pin.PinActivity;
import it.synonor.ciesign.verify.VerifyActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.synonor.ciesign.AppStart;

@RunWith(RobolectricTestRunner.class)
public class PDFNativeViewerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A one-page PDF with the given text, in the app's files. */
    static Uri pdf(String name, String text) throws Exception {
        // The method is static, so it reads the application from RuntimeEnvironment instead of the
        // instance field. A file of the same name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                // The text starts 50 points in and 700 points up from the bottom-left origin,
                // which is inside PDFBox's default page size.
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            // The document is saved inside try-with-resources, so it is closed after writing even
            // if saving throws.
            document.save(file);
        }
        return Uri.fromFile(file);
    }

    /** Opens the viewer on uri and waits for its background load to post the document. */
    static <T extends android.app.Activity> T open(Class<T> viewer, Uri uri, String type) throws Exception {
        // setDataAndType keeps both values, whereas setData would clear the type. setClass then
        // makes the intent explicit for buildActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).setClass(RuntimeEnvironment.getApplication(), viewer);
        // setup() returns once resume has run, while the document may still be loading in the
        // background.
        return awaitLoad(Robolectric.buildActivity(viewer, intent).setup().get());
    }

    /** Waits (up to 30 s, for slow machines) until a viewer's background load has shown the reader. */
    public static <T extends android.app.Activity> T awaitLoad(T viewer) throws InterruptedException {
        // A wall-clock deadline is used because the load runs on another thread, and idling the
        // looper alone cannot finish it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (viewer.findViewById(R.id.readLayout).getVisibility() != View.VISIBLE) {
            assertTrue("the viewer did not load in 30 s", System.nanoTime() < end);
            // Sleeping gives the loading thread time. Idling afterwards runs whatever it posted to
            // the main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return viewer;
    }

    private static String texts(PDFNativeViewerActivity viewer, int id) {
        return AppStart.visibleTexts(viewer.findViewById(id), new StringBuilder()).toString();
    }

    @Test
    public void showsThePdfWithItsSignSheetAndShares() throws Exception {
        // NFC support is needed for the sign entry. The last test leaves it unset and expects that
        // entry hidden.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Uri uri = pdf("contratto.pdf", "Testo del contratto");
        PDFNativeViewerActivity viewer = open(PDFNativeViewerActivity.class, uri, "application/pdf");

        assertEquals("contratto.pdf", ((TextView) viewer.findViewById(R.id.fileNameTextView)).getText().toString());
        assertTrue(texts(viewer, R.id.pdfView).contains("Testo del contratto"));
        // A plain PDF with no signatures keeps the signatures link hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.signaturesLink).getVisibility());

        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(viewer.findViewById(R.id.bottomSheet));
        viewer.findViewById(R.id.firma).performClick();
        // The bottom sheet settles over time, so one second of looper time is idled before its
        // state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // A second click on the same button collapses the sheet again.
        viewer.findViewById(R.id.firma).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        viewer.findViewById(R.id.signOnly).performClick();
        Intent pin = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), pin.getComponent().getClassName());
        // The document reaches PinActivity as a string extra, with signType 2 for the sign-only
        // action. The -1 default would expose a missing extra.
        assertEquals(uri.toString(), pin.getStringExtra("uri"));
        assertEquals(2, pin.getIntExtra("signType", -1));

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // The started intent wraps the real send intent in EXTRA_INTENT, and the document URI
        // travels as EXTRA_STREAM.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void p7mTypeIsReadAsSignedDataInBothViewers() throws Exception {
        File file = new File(app.getFilesDir(), "nota.txt.p7m");
        // VerifyActivityTest.p7m wraps the given bytes in signed data with one signer, so the file
        // holds exactly one signature.
        Files.write(file.toPath(), VerifyActivityTest.p7m("ciao".getBytes("UTF-8"), true, VerifyActivityTest.MARIO));
        // The same file is opened in both viewers. Each shows its own wording of the signatures
        // link.
        assertEquals("Questo file contiene 1 firma.\nClicca qui per vederla.", ((TextView) open(PDFNativeViewerActivity.class,
                Uri.fromFile(file), "application/p7m").findViewById(R.id.signaturesLink)).getText().toString());
        assertEquals("Clicca qui per vedere la firma", ((TextView) open(PDFNativeViewerActivityGraph.class,
                Uri.fromFile(file), "application/p7m").findViewById(R.id.signaturesLink)).getText().toString());
    }

    @Test
    public void aDamagedPdfShowsTheErrorTextInBothViewers() throws Exception {
        File file = new File(app.getFilesDir(), "rotto.pdf");
        // Plain text under a .pdf name cannot be parsed. open() still returns, so a failed load
        // must also make the reader layout visible and show the error view.
        Files.write(file.toPath(), "non un pdf".getBytes("UTF-8"));
        assertEquals(View.VISIBLE, open(PDFNativeViewerActivity.class, Uri.fromFile(file), "application/pdf").findViewById(R.id.noPdf).getVisibility());
        assertEquals(View.VISIBLE, open(PDFNativeViewerActivityGraph.class, Uri.fromFile(file), "application/pdf").findViewById(R.id.noPdf).getVisibility());
    }

    @Test
    public void withoutNfcNoSignEntryAndANonPdfKeepsOnlySignOnly() throws Exception {
        File file = new File(app.getFilesDir(), "nota.p7s");
        Files.write(file.toPath(), "non una firma".getBytes("UTF-8"));
        // FEATURE_NFC is not set and the type is not PDF, so of the signing entries only sign-only
        // should remain.
        PDFNativeViewerActivity viewer = open(PDFNativeViewerActivity.class, Uri.fromFile(file), "application/pkcs7-signature");
        // An extra idle runs anything posted after the reader became visible, before visibilities
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, viewer.findViewById(R.id.firma).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.graphic).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.nographic).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.signOnly).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.signaturesLink).getVisibility());
        // Content that is not a valid signature shows the error view and no signatures link.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.noPdf).getVisibility());
    }
}
