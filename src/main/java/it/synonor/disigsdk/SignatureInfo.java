/*
 * Wraps one signer of a SignedData and gives its certificate, its signing time and its
 * verification result. The work goes to SignerVerifier, which receives the signer together with
 * data from the whole SignedData: the digests to find the certificate, and every certificate and
 * CRL to check the signature.
 */
package it.synonor.disigsdk;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cms.SignerInformation;

public class SignatureInfo {
    private SignedData signedData;
    private SignerInformation cms;

    private SignatureInfo() {
    }

    /**
     * The certificate SignerVerifier finds is re-encoded and parsed by the platform X.509 factory
     * to give a java.security certificate; any failure becomes SignatureException.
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
     * First value of the signingTime signed attribute, read as UTCTime; null when signed
     * attributes or that attribute are absent or the value is not a UTCTime, since each throws
     * inside the try.
     */
    public Date getSigningTime() {
        try {
            return ASN1UTCTime.getInstance(this.cms.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
        } catch (Exception exception) {
            return null;
        }
    }

    public int verify() throws SignatureException {
        return this.verifyAt(null);
    }

    /**
     * A null date is passed through unchanged; verify relies on this. Certificates and CRLs come
     * from the whole signed data.
     */
    public int verifyAt(Date date) throws SignatureException {
        try {
            // A null selector matches every entry, so the store holds all certificates and CRLs
            // the signed data carries.
            java.util.List<Object> carried = new java.util.ArrayList<Object>(this.signedData.getCms().getCertificates().getMatches(null));
            carried.addAll(this.signedData.getCms().getCRLs().getMatches(null));
            org.spongycastle.util.Store store = new org.spongycastle.util.CollectionStore(carried);
            return SignerVerifier.verifySigner(this.cms, store, date);
        } catch (Exception e) {
            throw new SignatureException(-2130706262L, e.getMessage());
        }
    }

    SignatureInfo(SignedData signedData, SignerInformation cms) {
        this.signedData = signedData;
        this.cms = cms;
    }

}
