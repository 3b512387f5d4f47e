package it.synonor.disigsdk;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.y;
import org.spongycastle.cms.l0;

/**
 * Pairs one signer entry with the signed data it came from. Instances are created only inside this
 * package.
 */
public class SignatureInfo {
    private SignedData signedData;
    private l0 cms;

    private SignatureInfo() {
    }

    /**
     * Finds the signer certificate using the stored digests, then rebuilds it with the platform
     * X.509 factory. Any failure becomes SignatureException.
     */
    public X509Certificate getSigningCertificate() throws SignatureException {
        try {
            byte[] encoded = SignerVerifier.findSignerCertificate(this.cms, this.signedData.getDigests()).getEncoded();
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new SignatureException(-2130706265L, e.getMessage());
        }
    }

    /**
     * Returns null on any failure, including a missing value.
     */
    public Date getSigningTime() {
        try {
            return y.v(this.cms.h().b(org.spongycastle.asn1.a2.d_2.c).l().w(0)).u();
        } catch (Exception exception) {
            return null;
        }
    }

    public int verify() throws SignatureException {
        return this.verifyAt(null);
    }

    /**
     * A null date is passed through unchanged; verify relies on this. Certificates come from the
     * whole signed data.
     */
    public int verifyAt(Date date) throws SignatureException {
        try {
            org.spongycastle.util.g_2<org.spongycastle.cert.b_2> store = this.signedData.getCms().a();
            return SignerVerifier.verifySigner(this.cms, store, date);
        } catch (Exception e) {
            throw new SignatureException(-2130706262L, e.getMessage());
        }
    }

    SignatureInfo(SignedData signedData, l0 cms) {
        this.signedData = signedData;
        this.cms = cms;
    }

}
