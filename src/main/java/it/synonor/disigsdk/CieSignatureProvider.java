/*
 * Serves one CieAuthenticator, built in the constructor, as the signer for every request and every
 * certificate. PIN verification, reset, status queries and the Ias channel are all forwarded to
 * it. verifyPin must succeed before getCertificate, because the certificate is cached only during
 * that step.
 */
package it.synonor.disigsdk;

import android.content.Context;

import it.synonor.cieidsdk.nfc.Ias;

import java.io.IOException;

public class CieSignatureProvider extends SignatureCreator {
    CieAuthenticator cieSigner;

    public CieSignatureProvider(Context appCtx){
        cieSigner = new CieAuthenticator(appCtx);
    }

    @Override
    public SignatureProvider createSigner(SignRequest req) {
        // per la cie si usa sempre lo stesso signer
        return cieSigner;
    }

    @Override
    public SignatureProvider createSignerForCertificate(org.spongycastle.cert.X509CertificateHolder certificate) {
        return cieSigner;
    }

    public void reset() {
        cieSigner.reset();
    }

    /**
     * Parses the bytes cached by the last successful verifyPin, and turns an IOException from
     * parsing into a SignatureException.
     */
    public org.spongycastle.cert.X509CertificateHolder getCertificate(SignRequest req) throws SignatureException {
        byte[] encoded = cieSigner.getEncodedCertificate();
        try {
            // se va in errore esco
            org.spongycastle.cert.X509CertificateHolder certificateStructure = new org.spongycastle.cert.X509CertificateHolder(encoded);
            // ritorno il cert
            return certificateStructure;
        } catch (IOException ex) {
            throw new SignatureException(-2130706268L);
        }
    }



    public int verifyPin(String pin) {
        return cieSigner.verifyPinAndRead(pin);
    }

    /**
     * userMessageId is not used; the status comes straight from the authenticator.
     */
    public int getStatus(int userMessageId) {
        return cieSigner.getStatus();
    }

    public void setIas(Ias ias) {
        cieSigner.setIas(ias);
    }

    public void release() {

    }
}
