/*
 * Builds CMS signed data for content. A subclass supplies the SignatureProvider, chosen either
 * from a sign request or from a certificate, and the one shared SignedDataBuilder produces the
 * content info that SignedData.fromContentInfo wraps. The three flags and the optional transformer
 * reach the builder unchanged. Checked IOException and TSPException are rethrown as
 * SignatureException with their message.
 */
package it.synonor.disigsdk;

import java.io.IOException;

import org.spongycastle.tsp.TSPException;

public abstract class SignatureCreator {
    private SignedDataBuilder builder = new SignedDataBuilder();

    public abstract SignatureProvider createSigner(SignRequest req);

    /**
     * Same as createSignatureWithTransform with a null transformer.
     */
    public SignedData createSignature(byte[] contentToSign, SignRequest req, boolean addContent, boolean addCert, boolean signerInfoAttrIsSignedAttr) throws SignatureException {
        try {
            // lets the IOException handler compile
            if (false) {
                throw (IOException) null;
            }
            return this.createSignatureWithTransform(contentToSign, req, addContent, addCert, signerInfoAttrIsSignedAttr, null);
        } catch (IOException iOException) {
            throw new SignatureException(-2130706265L, iOException.getMessage());
        }
    }

    /**
     * Asks the subclass for a provider for req and builds with it; t may be null, as
     * createSignature passes.
     */
    public SignedData createSignatureWithTransform(byte[] contentToSign, SignRequest req, boolean addContent, boolean addCert, boolean signerInfoAttrIsSignedAttr, ByteTransformer t) throws SignatureException {
        try {
            // lets the TSPException handler compile
            if (false) {
                throw (TSPException) null;
            }
            SignatureProvider provider = this.createSigner(req);
            return SignedData.fromContentInfo(this.builder.createSignedData(contentToSign, provider, addContent, addCert, signerInfoAttrIsSignedAttr, t));
        } catch (TSPException e) {
            throw new SignatureException(-2130706265L, e.getMessage());
        }
    }

    public abstract SignatureProvider createSignerForCertificate(org.spongycastle.cert.X509CertificateHolder certClaim);

    /**
     * Like createSignatureWithTransform, but the provider comes from createSignerForCertificate
     * for the given certificate instead of from a request.
     */
    public SignedData createSignatureWithCertificate(byte[] contentToSign, org.spongycastle.cert.X509CertificateHolder certClaim, boolean addContent, boolean addCert, boolean signerInfoAttrIsSignedAttr, ByteTransformer t) throws SignatureException {
        try {
            // lets the TSPException handler compile
            if (false) {
                throw (TSPException) null;
            }
            SignatureProvider provider = this.createSignerForCertificate(certClaim);
            return SignedData.fromContentInfo(this.builder.createSignedData(contentToSign, provider, addContent, addCert, signerInfoAttrIsSignedAttr, t));
        } catch (TSPException e) {
            throw new SignatureException(-2130706265L, e.getMessage());
        }
    }
}
