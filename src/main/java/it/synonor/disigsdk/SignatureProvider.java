/*
 * Signer used by signature creation: signs data, gives its certificate parsed or encoded, and
 * tells whether it timestamps.
 */
package it.synonor.disigsdk;

public interface SignatureProvider {

    byte[] sign(byte[] data) throws SignatureException;

    org.spongycastle.asn1.x509.Certificate getCertificate() throws SignatureException;

    byte[] getEncodedCertificate();

    boolean isTimestamped();
}
