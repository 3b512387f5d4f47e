/*
 * Stand-in for the CIE card (the Italian electronic identity card) that the app reads through
 * android.nfc.tech.IsoDep, for runs under Robolectric (ShadowCieIsoDep hands it every APDU).
 * It holds a service id, an 8-digit PIN with three tries and an RSA key with its X.509
 * certificate, issued at first use by the CA of src/main/assets/chain.pem (whose private key is
 * below), and answers each ISO 7816-4 command from the command itself: SELECT (AID, file id),
 * READ BINARY, VERIFY, MSE SET and INTERNAL AUTHENTICATE (RSA, PKCS#1 v1.5 over the data given).
 */
package it.synonor.stubs.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

/**
 * reset() swaps in a fresh card, current() makes one on first need, and ShadowCieIsoDep always
 * talks to whatever current() returns. Each connect() clears the session, and transceive() splits
 * the APDU into header, data and Le before it dispatches on INS. The commands depend on one
 * another in order. Selecting the AID enables file selection and PIN verification, a selected file
 * enables READ BINARY, and INTERNAL AUTHENTICATE needs both a verified PIN and an earlier MSE SET.
 */
public final class SimulatedCie {

    /** PKCS#8 (DER, Base64) private key of the CA certificate in src/main/assets/chain.pem. */
    private static final String CA_PRIVATE_KEY =
            "MIIEvYEXGQZZHrvycceO5d2TDCFZRQOGXTuznfLfDtBFEmHHKTNeQ45AsT1l1obaPbeHOm2zTQ0J93ynCKKH2JypuKQ5VClE3mff"
            + "wqe1/+hORCbJo2q3OQiTlZg91a9t/jB+QlWKku7BIZXOQ0JN1YJPvQobamddZ4Vor3/FU/rY2SSTJJkKq7+p/e6/jBDN4VpEmF0U"
            + "rGyiXNTu0oIKWdhqMJa4l+4Z8rcmkc78yx/SIITPb7ocMFf4W5o5Nb/Nk3/vdBTPQYiGqEQxuHREl5LQkRLI7HwfGUidyNmJ8hU6"
            + "wDZaEZpjeqAFoWGw43oa+dwdd65mSSidrHC2ZR7qnGL8WP1ge0Ni1gKkrkNv4rh+hMcNza19P1QZXfw5UTop4ZBzUYYfWkUWXETS"
            + "ggEAAUbfM+x9PESl+g6CknoKHYntNBMC9peEiwh1Utvldje23UYEYmh7DEebe5TXGgI0AE2IEdgCXlevcRLoEGenM2lKLbmf3DFZ"
            + "HTy5lkAzsXDjnykrK5h9NvtyhH1sEMXpncJBZ0DMVqAJwYKqOrD31YV0Mgx35Pfsyw209FEqFibsBkTPMFiHoNeXGhfyWQmowO2K"
            + "Muv/zHhQJPFz3NowNHRAjyc3uyNzYHUlXYspctPMD2CPr/gV3MaIqP9+hzse6f54QUQWEW8y+Fl/TdAy1sFZt2Hh2LVVO/erQRsB"
            + "y8pEuzaVVcv92cDZ6o0GpgvghdWReesY+NQBJbTBuvjLZBLRyBPgZTFl6NicjU8Xkw1yQARj6hSvoR6hFOxj82aPqnNEBjyFb2DD"
            + "l0IM2DmWK1JQcDtJ57QAcHSgOAYt6NHYADXJQz3mHASP/3+ppwvUKQVDezC4OTMgc3LADinu4fwIBUsdT1Bc8k3wqmq9MMwFruvk"
            + "0xNaGD0LDD7KqMigVr5f7IMNaCYYFW+ucsUG3uSC6V+r6ry3zzrVzgtq2N902zApXeouvhD0v4/OjfQamapc3JIQ4PHf3VA8yZzv"
            + "XESTMRBFtl9EXeGWRPskTu43tZtSwHaBdGCIZYLNFI8PfpfLl25cPk1mtw0mJn90PBmnAMPxmneMqzYQ1sNkAdJ7qU3bGoicYTQS"
            + "gQCvMshizsDpDGebiiimqWgHidw9J0HdYLw2wtN1ou33W/QIdmlMuDL5li17iEw2JvX9jojAnEFnQQJZjYhsHg5PyRfGXQaYQGmN"
            + "kS1R4iPBiZgJI11bzVmZ2ngwMfCFu6ingtxQ4nvfJnHc13EhlLE/d0NGrOLQ1zN86AYCiChMHBYLrXC9MkVjO45a7yP/rQd6jT8X"
            + "dPJKhB1LGJ7nbeuqW+kfI4CYiIfQwVOhfw9iCc9Y/bzSQmi1r+fIGtYl+8Rcjebe3HL9A0tXLLJeahnf4bo5oVuH4mO28J3tFeEP"
            + "yX//MCjCsmXZVsXHfsgKeo/lmEhZW2AU5CGNDNSkvAFL0AQGDcUDFYaELncNVeXB+HBqtaD9qGnWZgl/LPiHqfWwrUKlTGve2n7A"
            + "SsHfw3PsZDSletAb4yoFz1xvNXwqKY/grfdvv1e16Vv5uJ/UTTduBVqpXkffbqYfQzHAaQIjscxKEOyQyNl68HDAxN4opfn2tJaf"
            + "KZu85whYY0utThrRPUt1Fja=";

    public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x00, 0x39};
    public static final int SERVICE_ID_FILE = 0x1001;
    public static final int CERTIFICATE_FILE = 0x1003;
    public static final String FISCAL_CODE = "CGNNMO80A01H501M";

    private static SimulatedCie current;
    /**
     * Real cards each hold their own key, but every SimulatedCie in one run signs with this same
     * key pair and shows the same certificate.
     */
    private static KeyPair keyPair;
    private static X509Certificate certificate;

    // What the card holds
    private String serviceId = "5432109876543";
    private String pin = "12345678";
    private int triesLeft = 3;
    private boolean hasApplication = true;
    private boolean removed;
    // The session, reset at each connection
    private boolean connected;
    private boolean applicationSelected;
    private byte[] selectedFile;
    private boolean pinVerified;
    private boolean keySet;

    /** A fresh card (PIN 12345678, 3 tries), made the one in the field. */
    public static synchronized SimulatedCie reset() {
        current = new SimulatedCie();
        return current;
    }

    public static synchronized SimulatedCie current() {
        return current != null ? current : reset();
    }

    private SimulatedCie() {
        issueCertificate();
    }

    /** A tag as Android delivers it, with IsoDep (tech 3) only. */
    public Tag tag() {
        return Tag.createMockTag(new byte[] {0x08, 0x12, 0x34, 0x56}, new int[] {3}, new Bundle[] {new Bundle()}, 0L);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getTriesLeft() {
        return triesLeft;
    }

    public void setTriesLeft(int triesLeft) {
        this.triesLeft = triesLeft;
    }

    /** A card without the CIE application answers "not found" to its selection. */
    public void setApplicationPresent(boolean present) {
        hasApplication = present;
    }

    /** A removed card fails every connection and command with TagLostException. */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public synchronized void connect() throws IOException {
        if (removed) throw new TagLostException("Tag was lost.");
        connected = true;
        applicationSelected = false;
        selectedFile = null;
        pinVerified = false;
        keySet = false;
    }

    public synchronized void close() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected && !removed;
    }

    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (removed) throw new TagLostException("Tag was lost.");
        if (!connected) throw new IllegalStateException("Call connect() first!");
        if (apdu.length < 4) return sw(0x6700);
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        Integer le = null;
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc) return sw(0x6700);
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length == 6 + lc) le = apdu[5 + lc] & 0xFF;
        }
        // Only class byte 00 is served, so commands sent with ISO 7816-4 secure messaging or any
        // other class get 6E00. The length parsing above knows only short Lc and Le, so an
        // extended-length APDU already ends in 6700 before this check.
        if (apdu[0] != 0x00) return sw(0x6E00);
        switch (ins) {
            case 0xA4: return select(p1, data);
            case 0xB0: return readBinary(p1, p2, le);
            case 0x20: return verify(p1, p2, data);
            case 0x22: return manageSecurityEnvironment(p1, p2, data);
            case 0x88: return internalAuthenticate(data);
            default: return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) {
            if (!hasApplication || !Arrays.equals(data, AID)) return sw(0x6A82);
            applicationSelected = true;
            selectedFile = null;
            pinVerified = false;
            keySet = false;
            return sw(0x9000);
        }
        if (p1 == 0x02) {
            if (!applicationSelected || data.length != 2) return sw(0x6A82);
            int fileId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            if (fileId == SERVICE_ID_FILE) selectedFile = serviceId.getBytes(StandardCharsets.US_ASCII);
            else if (fileId == CERTIFICATE_FILE) selectedFile = encoded(certificate);
            else return sw(0x6A82);
            return sw(0x9000);
        }
        return sw(0x6A86);
    }

    private byte[] readBinary(int p1, int p2, Integer le) {
        if (selectedFile == null) return sw(0x6986);
        if ((p1 & 0x80) != 0) return sw(0x6A81);
        int offset = (p1 << 8) | p2;
        if (offset >= selectedFile.length) return sw(0x6B00);
        int wanted = le == null || le == 0 ? 256 : le;
        return withSw(Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + wanted)), 0x9000);
    }

    private byte[] verify(int p1, int p2, byte[] data) {
        if (p1 != 0x00 || p2 != 0x81) return sw(0x6A88);
        if (!applicationSelected) return sw(0x6985);
        if (triesLeft == 0) return sw(0x6983);
        if (Arrays.equals(data, pin.getBytes(StandardCharsets.US_ASCII))) {
            triesLeft = 3;
            pinVerified = true;
            return sw(0x9000);
        }
        triesLeft--;
        pinVerified = false;
        return sw(0x63C0 | triesLeft);
    }

    private byte[] manageSecurityEnvironment(int p1, int p2, byte[] data) {
        if (p1 != 0x41 || p2 != 0xA4) return sw(0x6A86);
        int algorithm = -1, key = -1;
        for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            if ((data[i + 1] & 0xFF) != 1 || i + 2 >= data.length) return sw(0x6A80);
            if ((data[i] & 0xFF) == 0x80) algorithm = data[i + 2] & 0xFF;
            if ((data[i] & 0xFF) == 0x84) key = data[i + 2] & 0xFF;
        }
        if (algorithm != 0x02 || key != 0x81) return sw(0x6A80);
        keySet = true;
        return sw(0x9000);
    }

    /** Pads the data as PKCS#1 v1.5 block type 1 and applies the private key. */
    private byte[] internalAuthenticate(byte[] data) {
        if (!keySet) return sw(0x6985);
        if (!pinVerified) return sw(0x6982);
        RSAPrivateKey key = (RSAPrivateKey) keyPair.getPrivate();
        int k = (key.getModulus().bitLength() + 7) / 8;
        if (data.length == 0 || data.length > k - 11) return sw(0x6700);
        byte[] block = new byte[k];
        block[1] = 0x01;
        Arrays.fill(block, 2, k - data.length - 1, (byte) 0xFF);
        System.arraycopy(data, 0, block, k - data.length, data.length);
        byte[] signature = new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        byte[] out = new byte[k];
        int len = Math.min(k, signature.length);
        System.arraycopy(signature, signature.length - len, out, k - len, len);
        return withSw(out, 0x9000);
    }

    private static byte[] sw(int sw) {
        return withSw(new byte[0], sw);
    }

    private static byte[] withSw(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }

    private static byte[] encoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The card's key and certificate, made once per run and kept by every fresh card. */
    private static synchronized void issueCertificate() {
        if (certificate != null) return;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("chain.pem")) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate ca = (X509Certificate) factory.generateCertificate(in);
            PrivateKey caKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CA_PRIVATE_KEY)));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.C, "IT")
                    .addRDN(BCStyle.SURNAME, "Cognome")
                    .addRDN(BCStyle.GIVENNAME, "Nome")
                    .addRDN(BCStyle.CN, FISCAL_CODE);
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca,
                    BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 5 * 365 * 86_400_000L),
                    subject.build(), pair.getPublic());
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
            certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
            keyPair = pair;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in card cannot make its certificate", e);
        }
    }
}
