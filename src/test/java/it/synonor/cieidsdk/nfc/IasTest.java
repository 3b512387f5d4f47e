package it.synonor.cieidsdk.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.nfc.tech.IsoDep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;

import it.synonor.disigsdk.CieAuthenticator;
import it.synonor.disigsdk.SignatureException;
import it.synonor.stubs.card.SimulatedCie;

@RunWith(RobolectricTestRunner.class)
public class IasTest {
    private SimulatedCie card;
    private Ias ias;

    @Before
    public void setUp() throws Exception {
        card = SimulatedCie.reset();
        IsoDep isoDep = IsoDep.get(card.tag());
        isoDep.connect();
        ias = new Ias(isoDep);
    }

    private CieAuthenticator authenticator() {
        CieAuthenticator authenticator = new CieAuthenticator(RuntimeEnvironment.getApplication());
        authenticator.setIas(ias);
        return authenticator;
    }

    @Test
    public void readsVerifiesAndSigns() throws Exception {
        ias.selectApplication();
        assertEquals(card.getServiceId(), ias.readServiceId());
        assertEquals(2, ias.verifyPin("00000000"));
        assertEquals(3, ias.verifyPin("12345678"));
        assertEquals(3, card.getTriesLeft());
        // longer than one READ BINARY
        assertArrayEquals(card.getCertificate().getEncoded(), ias.readCertificate());

        byte[] data = "documento".getBytes(StandardCharsets.UTF_8);
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(card.getCertificate());
        verifier.update(data);
        assertTrue(verifier.verify(ias.sign(digestInfo)));
    }

    @Test
    public void blockedPinIsAStatusWordNotACount() throws Exception {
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
        card.setApplicationPresent(false);
        assertEquals(101, authenticator().verifyPinAndRead("12345678"));
    }
}
