/*
 * Exercises HomeActivity under Robolectric across several areas: the document list read from a
 * folder on public external storage, the storage permission flow, the file picker, incoming share
 * and view intents, the navigation header and drawer, and recovery from a damaged card store.
 * setUp grants write storage and creates the app-named documents folder, so a default start finds
 * an existing but empty folder. Most tests build the activity with start(), act on it, then read
 * the next started intent through the activity's shadow. assertViewerOpened checks that a document
 * reached PDFNativeViewerActivity with the expected URI and MIME type.
 */
package it.synonor.ciesign.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import it.synonor.ciesign.R;
import it.synonor.ciesign.StoredCard;
import it.synonor.ciesign.help.HelpActivity;
import it.synonor.ciesign.intro.IntroActivity;
import it.synonor.ciesign.pdf.PDFNativeViewerActivity;
import it.synonor.ciesign.privacy.PrivacyActivity;
import it.synonor.ciesign.settings.SettingsActivity;
import it.synonor.ciesign.splash.SplashActivity;
import it.synonor.ciesign.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;
    /**
     * The folder the activity lists: the public Documents directory plus a subfolder named after
     * the app. The tests write their sample files into it.
     */
    private File docs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The grant comes before any activity exists, so a default start() skips the Dexter
        // request. The storage test overrides it with a denial.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        docs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), app.getString(R.string.app_name));
        // mkdirs creates any missing parents, and its result is ignored, so a folder that already
        // exists is fine.
        docs.mkdirs();
    }

    /**
     * When this returns, onCreate has already handled the intent and loaded the list, because
     * setup() runs the lifecycle through resume.
     */
    private HomeActivity start(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private HomeActivity start() {
        // A plain explicit intent with no action, so no incoming document is opened at start.
        return start(new Intent(app, HomeActivity.class));
    }

    /**
     * Consumes one started intent per call. It checks the component, the data and the explicit
     * type separately, so a wrong MIME type fails on its own.
     */
    private static void assertViewerOpened(Activity from, Uri uri, String mime) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PDFNativeViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());
        assertEquals(mime, next.getType());
    }

    /**
     * The cast is unchecked, so the id must belong to a TextView or the test fails with a
     * ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listsDocumentsWithIconsAndOpensTappedOne() throws Exception {
        File pdf = new File(docs, "contratto.pdf");
        // Each file gets a single byte of content. The test only checks names, icons and the URI
        // that is opened.
        Files.write(pdf.toPath(), new byte[]{1});
        Files.write(new File(docs, "contratto.pdf.p7m").toPath(), new byte[]{1});
        HomeActivity home = start();
        RecyclerView list = home.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.empty).getVisibility());
        // A RecyclerView creates no child rows until it is measured and laid out. An 800 by 800
        // pixel box fits both rows, so getChildCount reaches 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        assertEquals(2, list.getChildCount());
        View pdfRow = null;
        // Row order is not assumed. Each row is identified by its name: the .pdf row must show
        // pdf_icon and the .p7m row must show p7m_icon.
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            boolean isPdf = ((TextView) row.findViewById(R.id.fileName)).getText().toString().equals("contratto.pdf");
            // getCreatedFromResId reports which drawable resource the icon came from, so the check
            // compares resource ids rather than images.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.fileIcon)).getDrawable()).getCreatedFromResId();
            assertEquals(isPdf ? R.drawable.pdf_icon : R.drawable.p7m_icon, icon);
            if (isPdf) pdfRow = row;
        }
        pdfRow.performClick();
        // The expected URI is built from the same File object that was written, and the .pdf entry
        // must open as application/pdf.
        assertViewerOpened(home, Uri.fromFile(pdf), "application/pdf");
    }

    @Test
    public void storageDeniedOnceIsAskedAgainThenTheListIsWired() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // A denial combined with shouldShowRequestPermissionRationale set to true models a
        // permission that was refused once before.
        shadowOf(app).denyPermissions(storage);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        HomeActivity home = start();
        // The activity's first started intent is Dexter's request screen. Building DexterActivity
        // from that intent lets the test answer the request.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that a runtime permission request was actually issued once the looper ran.
        assertNotNull(shadowOf(dexter).getLastRequestedPermission());
        // The grant is also applied to the application shadow, so any later permission check sees
        // storage as held.
        shadowOf(app).grantPermissions(storage);
        dexter.onRequestPermissionsResult(42, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // A click listener on the add button is taken as the sign that the post-grant setup ran.
        assertTrue(home.findViewById(R.id.fab).hasOnClickListeners());
    }

    @Test
    public void emptyFolderShowsEmptyText() {
        // Relies on setUp's folder holding no files: the list must be hidden and the empty text
        // shown.
        HomeActivity home = start();
        assertEquals(View.GONE, home.findViewById(R.id.recycler).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void addButtonPicksFileAndOpensIt() {
        HomeActivity home = start();
        home.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        // The picker asks for any type and narrows the choice through EXTRA_MIME_TYPES.
        // assertArrayEquals compares in order, so reordering the activity's list breaks this
        // assertion.
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[]{"application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/plain", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("file:///storage/Download/firmato.p7m");
        // receiveResult delivers the picked URI back to the activity as if the system picker had
        // returned it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked path ends in .p7m, and the viewer must receive application/pkcs7-mime for it.
        assertViewerOpened(home, picked, "application/pkcs7-mime");
    }

    @Test
    public void sharedOrViewedDocumentOpensAtStart() {
        Uri shared = Uri.parse("file:///storage/Download/offerta.pdf");
        Intent send = new Intent(app, HomeActivity.class).setAction(Intent.ACTION_SEND);
        // ACTION_SEND carries the document in ClipData, not in the data field. This and the
        // ACTION_VIEW start below cover both ways in.
        send.setClipData(ClipData.newRawUri("", shared));
        // Each start() builds a separate activity, so each assertion reads its own started-intent
        // queue.
        assertViewerOpened(start(send), shared, "application/pdf");

        Uri viewed = Uri.parse("file:///storage/Download/note.txt");
        Intent view = new Intent(app, HomeActivity.class).setAction(Intent.ACTION_VIEW).setData(viewed);
        // A .txt URI must reach the viewer as text/plain.
        assertViewerOpened(start(view), viewed, "text/plain");
    }

    @Test
    public void headerShowsRegisteredCardAndOpensCardManagement() throws Exception {
        // Stores a card under a holder name. The greeting must show that name on the line after
        // the salutation.
        StoredCard.store(app, "MARIO ROSSI");
        AppPreferences.obtain().setFingerprintEnabled(true); // fingerprint on
        HomeActivity home = start();
        assertEquals("Ciao,\nMARIO ROSSI", text(home, R.id.hello));
        // With a stored card, the status line must carry the text expected when a card is present.
        assertEquals("Per una migliore esperienza, aggiungi una firma grafica!", text(home, R.id.signatureStatus));
        // Tapping the header leads to card management, which is SettingsActivity.
        home.findViewById(R.id.header).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerWithoutCardInvitesToRegisterWhenDeviceHasNfc() {
        // Only NFC support is set and no card is stored, so the header shows the registration
        // prompt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        HomeActivity home = start();
        assertEquals("Ciao,\nPer iniziare...", text(home, R.id.hello));
        assertEquals("Clicca per registrare la tua Carta d'Identità Elettronica", text(home, R.id.signatureStatus));
    }

    @Test
    public void headerWithoutNfcSaysSigningIsNotPossible() {
        // Nothing enables FEATURE_NFC here, so the greeting takes the no-NFC text. The status line
        // is not checked.
        HomeActivity home = start();
        assertEquals("Mi dispiace, questo dispositivo non supporta la tecnologia NFC...", text(home, R.id.hello));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        HomeActivity home = start();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // items and screens are parallel arrays: the menu entry at index i must start the activity
        // at index i.
        int[] items = {R.id.tutorial, R.id.gestione_carta, R.id.aiuto, R.id.privacy};
        Class<?>[] screens = {IntroActivity.class, SettingsActivity.class, HelpActivity.class, PrivacyActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Calls the listener directly instead of opening the drawer, so no drawer animation
            // has to run.
            home.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // The credits entry shows a dialog rather than an activity, so it is checked outside the
        // loop.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.crediti));
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        assertEquals("Crediti", ((TextView) credits.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void damagedCardStoreResetsAndRestartsAtSplash() throws Exception {
        // Puts a damaged card store in place. The three preferences below are set so the reset can
        // be seen clearing each of them.
        StoredCard.storeDamaged(app);
        AppPreferences prefs = AppPreferences.obtain();
        prefs.setOnboardingDone(true);
        prefs.setFingerprintEnabled(true);
        prefs.setPrintIv(new byte[]{1, 2});
        HomeActivity home = start();
        // Recovery must restart at the splash screen and finish this activity.
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // The card file named from StoredCard.ID with this suffix must have been deleted.
        assertFalse(new File(app.getFilesDir(), StoredCard.ID + ".00001").exists());
        assertFalse(prefs.isOnboardingDone());
        assertFalse(prefs.isFingerprintEnabled());
        // The IV is cleared to an empty array rather than null, so length 0 is the expected value.
        assertEquals(0, prefs.getPrintIv().length);
    }
}
