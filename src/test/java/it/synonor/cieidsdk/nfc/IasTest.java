/*
 * Exercises the card layer against a simulated CIE under Robolectric. setUp resets the card,
 * connects an IsoDep on its tag and wraps it in an Ias. The tests drive that Ias directly or hand
 * it to a CieAuthenticator or CieSignatureProvider. They check the codes callers see for a blocked
 * PIN, for signing without a verified PIN and for a card without the application. They also check
 * a signature through SignerVerifier's flags and the re-encoding of a certificate read with
 * indefinite lengths.
 */
package it.synonor.cieidsdk.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.nfc.tech.IsoDep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.BERSequence;

import it.synonor.disigsdk.CieAuthenticator;
import it.synonor.disigsdk.CieSignatureProvider;
import it.synonor.disigsdk.SignatureException;
import it.synonor.disigsdk.util.ASN1Element;
import it.synonor.stubs.card.SimulatedCie;

@RunWith(RobolectricTestRunner.class)
public class IasTest {
    private SimulatedCie card;
    private Ias ias;

    @Before
    public void setUp() throws Exception {
        // Tests change the card's tries left and whether its application is present, so each test
        // starts from a reset card.
        card = SimulatedCie.reset();
        IsoDep isoDep = IsoDep.get(card.tag());
        // The IsoDep must be connected before the Ias sends anything through it.
        isoDep.connect();
        ias = new Ias(isoDep);
    }

    private CieAuthenticator authenticator() {
        CieAuthenticator authenticator = new CieAuthenticator(RuntimeEnvironment.getApplication());
        authenticator.setIas(ias);
        return authenticator;
    }

    @Test
    public void blockedPinIsAStatusWordNotACount() throws Exception {
        // With no tries left the card answers status word 69 83, which the exception carries as
        // eight hex digits, giving "00006983".
        card.setTriesLeft(0);
        ias.selectApplication();
        try {
            ias.verifyPin("12345678");
            fail();
        } catch (Ias.SendApduException e) {
            assertEquals("00006983", e.getMessage());
        }
        // the signing screen gets the status word, never 0 (success)
        assertEquals(0x6983, authenticator().verifyPinAndRead("12345678"));
    }

    @Test
    public void otherCardsAndUnverifiedSigningGiveTheirCodes() {
        try {
            authenticator().sign(new byte[51]);
            fail();
        } catch (SignatureException e) {
            assertEquals(102, e.getErrorCode()); // no PIN verified in this session
        }
        // Without the application on the card, PIN verification returns 101 instead of a status
        // word.
        card.setApplicationPresent(false);
        assertEquals(101, authenticator().verifyPinAndRead("12345678"));
    }

    @Test
    public void signatureWithoutSha256OptionVerifies() throws Exception {
        CieSignatureProvider provider = new CieSignatureProvider(RuntimeEnvironment.getApplication());
        provider.setIas(ias);
        assertEquals(0, provider.verifyPin("12345678"));
        // Only bit 0x08, SignerVerifier.SIGNATURE_VALID, is asserted; the certificate-date and
        // revocation bits are left unchecked.
        int flags = provider.createSignature("ciao".getBytes(), null, false, false, false).getSignerInfo(0).verify();
        assertEquals(0x08, flags & 0x08); // signature valid
    }

    @Test
    public void certificateWithIndefiniteLengthsReadsAsDer() throws Exception {
        byte[] der = card.getCertificate().getEncoded();
        ASN1Sequence certificate = ASN1Sequence.getInstance(der);
        ASN1EncodableVector parts = new ASN1EncodableVector();
        // The certificate is rebuilt with BER sequences for the TBS part and for the whole, which
        // encode with indefinite lengths; the algorithm and signature value parts are kept as they
        // were.
        parts.add(new BERSequence(ASN1Sequence.getInstance(certificate.getObjectAt(0)).toArray()));
        parts.add(certificate.getObjectAt(1));
        parts.add(certificate.getObjectAt(2));
        // ASN1Element must turn that BER back into exactly the DER bytes the card gave.
        assertArrayEquals(der, new ASN1Element(new BERSequence(parts).getEncoded()).getEncoded());
    }
}
