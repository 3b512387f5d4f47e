/*
 * Tests the signature verification list against material built here. One 2048-bit RSA key pair,
 * made once, signs every certificate, CRL, P7M and PDF and is the subject key of each certificate.
 * The helpers make certificates valid for day offsets from now, attached P7Ms with one signer per
 * certificate, a P7M extended with the CA certificate and a CRL, and a one-page PDF signed through
 * PdfSigner. Each test writes its bytes to the cache directory or a content provider and opens
 * VerifyActivity with a VIEW intent. It then polls the background verification until every row has
 * its text and compares those texts.
 */
package it.synonor.ciesign.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.CollectionStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import it.synonor.ciesign.R;
import it.synonor.ciesign.pdf.PDFNativeViewerActivity;
import it.synonor.disigsdk.PdfSigner;
import it.synonor.disigsdk.SignRequest;
import it.synonor.disigsdk.SignatureCreator;
import it.synonor.disigsdk.SignatureProvider;
import it.synonor.disigsdk.SignedData;

/**
 * verified() needs as many laid-out children as adapter items, so the tall screen leaves room for
 * every row, three in the nested P7M test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class VerifyActivityTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    /**
     * Issuer of every certificate made by cert() and of the CRL in withCrl.
     */
    private static final X500Name CA = new X500Name("CN=Test CA,O=Test");
    /**
     * Shared by every test in the run. The CA certificate has this same public key, so it verifies
     * every certificate and CRL made here.
     */
    private static KeyPair key;
    /**
     * Pre-incremented in cert(), so serials start at 1 and never repeat; a CRL entry therefore
     * matches exactly one certificate.
     */
    private static long serial;

    private static KeyPair key() throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        }
        return key;
    }

    /**
     * Validity is given in whole days from now: (-1, 365) is valid from yesterday for a year, and
     * (-30, -1) expired yesterday.
     */
    static X509CertificateHolder cert(String subject, long fromDays, long toDays) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(++serial), new Date(now + fromDays * DAY), new Date(now + toDays * DAY),
                new X500Name(subject), key().getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key().getPrivate()));
    }

    /**
     * A field initializer cannot throw a checked exception, so certOrFail wraps one from cert() in
     * an IllegalStateException.
     */
    public static final X509CertificateHolder MARIO = certOrFail("CN=RSSMRA80A01H501U,GIVENNAME=MARIO,SURNAME=ROSSI", -1, 365);

    private static X509CertificateHolder certOrFail(String subject, long fromDays, long toDays) {
        try {
            return cert(subject, fromDays, toDays);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An attached P7M with one signer per certificate; withTime false leaves out the signing time. */
    public static byte[] p7m(byte[] content, boolean withTime, X509CertificateHolder... certs) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        for (X509CertificateHolder cert : certs) {
            // Each signer starts from the default signed attributes, of which only the signing
            // time is dropped when withTime is false. All signers sign with the shared key, which
            // matches the public key in each of their certificates.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(parameters -> {
                        Hashtable table = new DefaultSignedAttributeTableGenerator().getAttributes(parameters).toHashtable();
                        if (!withTime) {
                            table.remove(CMSAttributes.signingTime);
                        }
                        return new AttributeTable(table);
                    })
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(key().getPrivate()), cert));
            // The signer's certificate is carried inside the P7M, so a verifier can find it there.
            generator.addCertificate(cert);
        }
        // true encapsulates the content, making the P7M attached; a P7M passed as content is
        // therefore nested whole.
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    /** The P7M also carrying the CA's certificate and a CRL of the CA revoking the given certificate. */
    static byte[] withCrl(byte[] p7m, X509CertificateHolder revoked) throws Exception {
        X509v2CRLBuilder crl = new X509v2CRLBuilder(CA, new Date());
        // The entry revokes the given serial as of one day ago for key compromise; the CRL itself
        // is issued now by CA.
        crl.addCRLEntry(revoked.getSerialNumber(), new Date(System.currentTimeMillis() - DAY), CRLReason.keyCompromise);
        CMSSignedData signed = new CMSSignedData(p7m);
        // A null selector matches every certificate, so all the signers' certificates are kept.
        ArrayList<Object> certs = new ArrayList<>(signed.getCertificates().getMatches(null));
        // A fresh CA certificate with the shared key lets a verifier check the CRL's signature.
        certs.add(cert(CA.toString(), -1, 365));
        // Certificates and CRLs sit outside the signed attributes, so replacing them keeps every
        // existing signature valid. The attribute-certificate store is passed as null.
        return CMSSignedData.replaceCertificatesAndCRLs(signed, new CollectionStore<>(certs), null, new CollectionStore<>(
                Collections.singletonList(crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(key().getPrivate()))))).getEncoded();
    }

    /** A one-page PDF signed by the app's PdfSigner, with a provider holding the test key. */
    static byte[] signedPdf(X509CertificateHolder cert) throws Exception {
        PDDocument blank = new PDDocument();
        blank.addPage(new PDPage());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blank.save(out);
        blank.close();
        // The blank page is saved and loaded again, so the signer works on a document parsed from
        // bytes.
        PDDocument document = PDDocument.load(out.toByteArray());
        PdfSigner signer = new PdfSigner(document);
        signer.setStampAppearance(0, 0, 0, 0, 0, null, null, null, "Mario Rossi", null, "Signature1", "ETSI.CAdES.detached", null);
        SignatureProvider provider = new SignatureProvider() {
            @Override
            public byte[] sign(byte[] digestInfo) {
                try {
                    // NONEwithRSA pads and signs the given bytes without hashing them, so the
                    // caller must pass a ready DigestInfo.
                    Signature rsa = Signature.getInstance("NONEwithRSA");
                    rsa.initSign(key().getPrivate());
                    rsa.update(digestInfo);
                    return rsa.sign();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public org.spongycastle.asn1.x509.Certificate getCertificate() {
                return cert.toASN1Structure();
            }

            @Override
            public byte[] getEncodedCertificate() {
                try {
                    return cert.getEncoded();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public boolean isTimestamped() {
                return true;
            }
        };
        // Both creator methods return the same provider, so whichever one PdfSigner calls signs
        // with the test key and certificate.
        byte[] signed = signer.sign(new SignatureCreator() {
            @Override
            public SignatureProvider createSigner(SignRequest req) {
                return provider;
            }

            @Override
            public SignatureProvider createSignerForCertificate(X509CertificateHolder certificate) {
                return provider;
            }
        }, null, true, false, null);
        document.close();
        return signed;
    }

    static File file(String name, byte[] bytes) throws Exception {
        // Written into the app's cache directory under the given name, replacing any earlier file
        // of that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A provider's stream: available() gives less than its length and each read at most 4 bytes. */
    public static InputStream trickle(byte[] bytes, Runnable onClose) {
        return new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int available() {
                // Gives 1 while bytes remain and 0 at the end, so a reader that trusts available()
                // for the length gets far too few bytes.
                return Math.min(1, super.available());
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps each read at 4 bytes, so only a reader that loops until end of stream gets
                // the whole content.
                return super.read(b, off, Math.min(4, len));
            }

            @Override
            public void close() {
                // Only runs the callback, letting a test see when the stream is closed.
                onClose.run();
            }
        };
    }

    private VerifyActivity activity;

    /** Opens the list as the viewer's link does and waits for every row's verification. */
    private RecyclerView list(File file, String mime) throws Exception {
        // Sets the field, so the test can also read views outside the list.
        activity = Robolectric.buildActivity(VerifyActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime)).setup().get();
        return awaitVerified(activity.findViewById(R.id.recycler));
    }

    /** Waits for every row of a signer list to show its verification. */
    public static RecyclerView awaitVerified(RecyclerView list) throws Exception {
        // verification runs on a background thread: 30 s leaves room for a slow Arm machine
        for (long end = System.currentTimeMillis() + 30000; !verified(list); ) {
            if (System.currentTimeMillis() > end) {
                fail("rows not verified within 30 s");
            }
            // The sleep gives the background thread time, and idleFor then advances the paused
            // main looper 20 ms so results it posted reach the rows.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return list;
    }

    private static boolean verified(RecyclerView list) {
        // Rows not yet laid out, or no adapter at all, count as unfinished.
        if (list.getAdapter() == null || list.getChildCount() < list.getAdapter().getItemCount()) {
            return false;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // An empty signature text counts as a verification still running.
            if (text(list, i, R.id.signatureText).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * One PDF signature by MARIO: the list shows the given and family names, the tax code from CN
     * and the test CA. The signature and certificate are valid. No CRL was put in the file, so the
     * revocation status is reported as undeterminable.
     */
    @Test
    public void signedPdfShowsItsSigner() throws Exception {
        RecyclerView list = list(file("doc.pdf", signedPdf(MARIO)), "application/pdf");
        assertEquals("Il file doc.pdf ha 1 firma", ((TextView) activity.findViewById(R.id.fileName)).getText().toString());
        assertEquals(1, list.getChildCount());
        assertEquals("MARIO ROSSI", text(list, 0, R.id.signerText));
        assertEquals("RSSMRA80A01H501U", text(list, 0, R.id.codfisText));
        assertTrue(text(list, 0, R.id.caText).contains("CN=Test CA"));
        assertEquals("La firma \u00e8 valida", text(list, 0, R.id.signatureText));
        assertEquals("Il certificato \u00e8 valido", text(list, 0, R.id.certificateText));
        assertEquals("Impossibile stabilire lo stato del certificato", text(list, 0, R.id.revocationText));
    }

    /**
     * The PDF is served from a content URI through trickle(), so the signer's name appears only if
     * the activity reads to the end of the stream rather than relying on available() or on a
     * single read.
     */
    @Test
    public void pdfFromAProviderStreamIsReadWhole() throws Exception {
        Uri uri = Uri.parse("content://docs/doc.pdf");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, trickle(signedPdf(MARIO), () -> { }));
        activity = Robolectric.buildActivity(VerifyActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")).setup().get();
        assertEquals("MARIO ROSSI", text(awaitVerified(activity.findViewById(R.id.recycler)), 0, R.id.signerText));
    }

    /**
     * Two rows share one adapter. A row bound to the slow signer and at once rebound to MARIO must
     * end up showing MARIO's result, not the late result for the signer it left.
     */
    @Test
    public void rowBoundAgainShowsOnlyItsNewSigner() throws Exception {
        // the expired signer's verification digests 8 MB; MARIO's is already known when the row is bound again
        SignedData data = SignedData.parse(p7m(new byte[8 << 20], true, cert("CN=X,GIVENNAME=ANNA,SURNAME=NERI", -30, -1), MARIO));
        SignerInfoAdapter adapter = new SignerInfoAdapter(Arrays.asList(data.getSignerInfo(0), data.getSignerInfo(1)));
        // The generator need not keep the order of signers, so MARIO's index is found by serial
        // and 1 - mario gives the other one.
        int mario = data.getSignerInfo(0).getSigningCertificate().getSerialNumber().equals(MARIO.getSerialNumber()) ? 0 : 1;
        FrameLayout rows = new FrameLayout(RuntimeEnvironment.getApplication());
        // The rows' parent becomes an activity's content, so the holders' views sit in a real
        // window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(rows);
        SignerInfoAdapter.SignerViewHolder other = adapter.onCreateViewHolder(rows, 0), row = adapter.onCreateViewHolder(rows, 0);
        rows.addView(other.itemView);
        rows.addView(row.itemView);
        adapter.onBindViewHolder(other, mario);
        // MARIO's verification finishes here, before row is ever bound.
        awaitText(other);
        adapter.onBindViewHolder(row, 1 - mario);
        adapter.onBindViewHolder(row, mario);
        // the expired signer again, in the other row: its result comes about when the first one's does
        adapter.onBindViewHolder(other, 1 - mario);
        awaitText(other);
        awaitText(row);
        // Any result still on its way is given time to be posted and delivered before the final
        // check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // MARIO's certificate is valid; the text for the expired signer would differ.
        assertEquals("Il certificato \u00e8 valido", ((TextView) row.itemView.findViewById(R.id.certificateText)).getText().toString());
    }

    private static void awaitText(RecyclerView.ViewHolder row) throws Exception {
        // Unlike awaitVerified, this checks one holder's certificate text and uses idle() without
        // moving the clock on.
        for (long end = System.currentTimeMillis() + 30000; ((TextView) row.itemView.findViewById(R.id.certificateText)).getText().length() == 0; ) {
            assertTrue("row not verified within 30 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void alteredPdfSignatureIsInvalid() throws Exception {
        byte[] pdf = signedPdf(MARIO);
        // the binary comment after the header: inside the signed range, the file still parses
        pdf[new String(pdf, "ISO-8859-1").indexOf('%', 1) + 1] ^= 1;
        RecyclerView list = list(file("altered.pdf", pdf), "application/pdf");
        assertEquals("La firma non \u00e8 valida", text(list, 0, R.id.signatureText));
    }

    /**
     * Expected rows: LUCA (outer signature, with signing time, no CRL), then MARIO and the office
     * in either order. The inner P7M has no signing times. The office's certificate expired
     * yesterday and has no names or tax code. MARIO is revoked by the inner CRL.
     */
    @Test
    public void nestedP7mListsEverySignerOutermostFirst() throws Exception {
        X509CertificateHolder office = cert("CN=Ufficio Firme,OU=Firme,O=Ente,L=Roma,C=IT", -30, -1);
        // the inner P7M carries a CRL of the CA that revokes MARIO's certificate
        byte[] inner = withCrl(p7m("contenuto".getBytes(), false, MARIO, office), MARIO);
        byte[] outer = p7m(inner, true, cert("CN=BNCLCU70A01F205X,GIVENNAME=LUCA,SURNAME=BIANCHI", -1, 365));
        RecyclerView list = list(file("doc.txt.p7m.p7m", outer), "application/pkcs7-mime");
        assertEquals(3, list.getChildCount());
        assertEquals("LUCA BIANCHI", text(list, 0, R.id.signerText));
        assertTrue(text(list, 0, R.id.dateText).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Rows 1 and 2 are the two inner signers in either order, so 3 - officeRow is always the
        // other one.
        int officeRow = text(list, 1, R.id.signerText).equals("MARIO ROSSI") ? 2 : 1;
        assertEquals("MARIO ROSSI", text(list, 3 - officeRow, R.id.signerText));
        TextView name = list.getChildAt(officeRow).findViewById(R.id.signerText);
        // With no given name or surname the row shows the full subject, allowed up to five lines.
        assertEquals(5, name.getMaxLines());
        assertTrue(name.getText().toString().contains("CN=Ufficio Firme"));
        assertEquals(View.GONE, list.getChildAt(officeRow).findViewById(R.id.codfisText).getVisibility());
        assertEquals("DATA DI FIRMA Non disponibile", text(list, officeRow, R.id.dateText));
        assertEquals("La firma \u00e8 valida", text(list, officeRow, R.id.signatureText));
        assertEquals("Il certificato \u00e8 scaduto", text(list, officeRow, R.id.certificateText));
        // The CRL lists only MARIO's serial, so the office's certificate is checked against it and
        // found not revoked.
        assertEquals("Il certificato non \u00e8 stato revocato", text(list, officeRow, R.id.revocationText));
        assertEquals("Il certificato \u00e8 stato revocato", text(list, 3 - officeRow, R.id.revocationText));
        // The CRL sits only in the inner P7M, so the outer signer's status cannot be determined.
        assertEquals("Impossibile stabilire lo stato del certificato", text(list, 0, R.id.revocationText));
    }

    /**
     * The viewer's link text uses the singular for one signature and the plural for two, for a PDF
     * and for a P7M alike.
     */
    @Test
    public void viewerCountsSignatures() throws Exception {
        assertEquals("Questo file contiene 1 firma.\nClicca qui per vederla.", link(file("a.pdf", signedPdf(MARIO)), "application/pdf").getText().toString());
        // The second signer's certificate runs from yesterday to tomorrow, so both signers are
        // current.
        byte[] twoSigners = p7m("x".getBytes(), true, MARIO, cert("CN=Other,GIVENNAME=A,SURNAME=B", -1, 1));
        assertEquals("Questo file contiene 2 firme.\nClicca qui per vederle.", link(file("b.p7m", twoSigners), "application/pkcs7-mime").getText().toString());
    }

    private TextView link(File file, String mime) {
        PDFNativeViewerActivity viewer = Robolectric.buildActivity(PDFNativeViewerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime)).setup().get();
        return viewer.findViewById(R.id.signaturesLink);
    }
}
