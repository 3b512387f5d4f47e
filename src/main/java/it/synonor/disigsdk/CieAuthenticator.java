/*
 * Wraps an Ias card channel, supplied through setIas, as a SignatureProvider. verifyPinAndRead
 * selects the card application, reads the service id, checks the PIN, then reads the signer
 * certificate, re-encodes it and caches it in certBytes. getEncodedCertificate and getCertificate
 * serve that cached certificate, and sign forwards a digest to the card. The two card paths map
 * the Ias exceptions to the same numeric codes: verifyPinAndRead returns the code as an int, and
 * sign throws it inside a SignatureException. setIas must be called before either card path.
 */
package it.synonor.disigsdk;

import android.content.Context;
import android.nfc.TagLostException;

import it.synonor.cieidsdk.exceptions.NoCieException;
import it.synonor.cieidsdk.nfc.Ias;
import it.synonor.disigsdk.util.ASN1Element;
import it.synonor.disigsdk.util.HexUtil;

import java.io.IOException;

public class CieAuthenticator implements SignatureProvider {
    /**
     * Card channel used by sign and verifyPinAndRead. It is null until setIas runs, so an earlier
     * call ends in the generic catch with code 100.
     */
    private Ias ias;
    /**
     * Holds the re-encoded certificate from the last verifyPinAndRead that reached the card read,
     * and stays null until then.
     */
    private byte[] certBytes;
    public CieAuthenticator(Context ctx) {

    }

    public void reset() {
    }


    @Override
    public byte[] getEncodedCertificate() {
        // The certificate bytes stored by verifyPinAndRead, and
        // null before a successful read.
        return certBytes;
    }

    @Override
    public org.spongycastle.asn1.x509.Certificate getCertificate() throws SignatureException {
        // Without a prior certificate read there is nothing to parse, so this case throws the same
        // code as a parse failure.
        if(certBytes==null)
            throw new SignatureException(-2130706268L);

        try {
            return org.spongycastle.asn1.x509.Certificate.getInstance(org.spongycastle.asn1.ASN1Primitive.fromByteArray(certBytes));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SignatureException(-2130706268L);
        }
    }

    @Override
    public byte[] sign(byte[] digest) throws SignatureException {
        // The card computes the signature over the bytes it is given. The specific Ias exceptions
        // are caught before the generic Exception: a SendApduException's message is converted with
        // HexUtil.hexToInt, the other Ias failures get fixed codes 101 to 104, and anything else
        // gets 100.
        try {
            // invio i dati per la firma
            byte [] response = this.ias.sign(digest);
            return response;
        } catch (Ias.SendApduException e) {
            e.printStackTrace();
            throw new SignatureException(HexUtil.hexToInt(e.getMessage()));
        } catch (TagLostException e) {
            e.printStackTrace();
            throw new SignatureException(103L);
        } catch (NoCieException e) {
            e.printStackTrace();
            throw new SignatureException(101L);
        } catch (Ias.InternalAuthenticationException e){
            e.printStackTrace();
            throw new SignatureException(102L);
        } catch (Ias.ReadFileException e) {
            e.printStackTrace();
            throw new SignatureException(104L);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SignatureException(100L);
        }

    }

    public int verifyPinAndRead(String pin) {
        try {

            this.ias.selectApplication();
            this.ias.readServiceId();
            // verifico il pin
            int retVal = this.ias.verifyPin(pin);
            // Any verifyPin result other than 3 is returned unchanged and the certificate is not
            // read. On success the method returns 0 rather than 3.
            if (retVal != 3)
                return retVal;
            // leggo il certificato
            certBytes = this.ias.readCertificate();
            String hexString = HexUtil.toHex(certBytes);
            System.out.println(hexString);
            // normalizzo la codifica del certificato
            try{
                // The bytes are re-encoded through X509CertificateHolder, with ASN1Element as a
                // fallback when that parse throws. If the fallback also throws, the generic catch
                // returns 100 while certBytes keeps the raw bytes read from the card.
                org.spongycastle.cert.X509CertificateHolder bcCert = new org.spongycastle.cert.X509CertificateHolder(certBytes);
                certBytes = bcCert.getEncoded();
            }catch (Exception e){
                ASN1Element element = new ASN1Element(certBytes);
                certBytes = element.getEncoded();
            }
            hexString = HexUtil.toHex(certBytes);
            System.out.println(hexString);
            // torno 0
            return 0;

        } catch (Ias.SendApduException e) {
            e.printStackTrace();
            // The card status travels as the exception message and is turned into the returned int
            // by HexUtil.hexToInt.
            return HexUtil.hexToInt(e.getMessage());
        } catch (TagLostException e) {
            e.printStackTrace();
            return 103;
        } catch (NoCieException e) {
            e.printStackTrace();
            return 101;
        } catch (Ias.InternalAuthenticationException e){
            e.printStackTrace();
            return 102;
        } catch (Ias.ReadFileException e) {
            e.printStackTrace();
            return 104;
        }catch (Exception e){
            e.printStackTrace();
            return 100;
        }
    }

    @Override
    public boolean isTimestamped() {
        // Returning true makes SignedDataBuilder wrap the attribute hash in a DigestInfo before
        // passing it to sign.
        return true;
    }

    public int getStatus() {
        // CieSignatureProvider.getStatus passes this constant through unchanged.
        return 0;
    }

    public void setIas(Ias ias) {
        this.ias = ias;
    }

}
