/*
 * Wraps a parsed CMS signed-data object behind a private constructor, created through parse,
 * fromContentInfo, read or wrap. parse accepts DER, PEM or bare Base64, and each public factory
 * turns any failure into a SignatureException with one shared code. The accessors expose the
 * encapsulated content, the signers, the certificate store and the DER encoding. getContent uses
 * isDetached to return null when no content is embedded.
 */
package it.synonor.disigsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;

public class SignedData {
   private CMSSignedData cms;

    private SignedData() {
    }

    public static SignedData parse(byte[] encoded) throws SignatureException {
        try {
            // se in pem lo trasforma in der
            if(encoded[0]!=0x30) { // non è in der
                try{
                    org.spongycastle.util.io.pem.PemReader pemReader = new org.spongycastle.util.io.pem.PemReader(new StringReader(new String(encoded)));
                    encoded = pemReader.readPemObject().getContent();
                    pemReader.close();
                }catch (Exception e){
                    encoded = org.spongycastle.util.encoders.Base64.decode(encoded);
                }
            }
            return wrap(new CMSSignedData(encoded));
        } catch (Exception e) {
            throw new SignatureException(-2130706266L);
        }
    }

    static SignedData wrap(CMSSignedData cms) {
        SignedData sd = new SignedData();
        sd.cms = cms;

        return sd;
    }

    public static SignedData fromContentInfo(org.spongycastle.asn1.cms.ContentInfo ci) throws SignatureException {
        try {
            return wrap(new CMSSignedData(ci));
        } catch (Exception e) {
            throw new SignatureException(-2130706266L);
        }
    }

    public static SignedData read(InputStream in) throws SignatureException {
        SignedData sd = null;
        try {
            sd = wrap(new CMSSignedData(in));
        } catch (Exception e) {
            e.printStackTrace();
            throw new SignatureException(-2130706266L);
        }
        return sd;
    }

    /**
     * Returns the certificate store of the CMS object.
     */
    org.spongycastle.util.Store<org.spongycastle.cert.X509CertificateHolder> getDigests() {
        return cms.getCertificates();
    }

    public byte[] getContent() {
        if (this.isDetached()) return null;
        org.spongycastle.asn1.cms.SignedData sd = org.spongycastle.asn1.cms.SignedData.getInstance(cms.toASN1Structure().getContent());
        // The encapsulated content is cast to an octet string, so content of any other ASN.1 type
        // throws a ClassCastException here.
        org.spongycastle.asn1.ASN1OctetString octets = ((org.spongycastle.asn1.ASN1OctetString) sd.getEncapContentInfo().getContent());
        return octets.getOctets();
    }

    CMSSignedData getCms() {
        return cms;
    }

    public SignatureInfo getSignerInfo(int idx) {
        SignerInformationStore signerInfos = cms.getSignerInfos();
        // Signers are indexed in the store's collection order. An index outside 0 to
        // getSignerCount()-1 throws.
        return new SignatureInfo(this, (SignerInformation) signerInfos.getSigners().toArray()[idx]);
    }

    public int getSignerCount() {
        return cms.getSignerInfos().size();
    }

    public boolean isDetached() {
        boolean ret = true;

        try {
            // The object counts as detached when the encapsulated content is absent. An exception
            // during the check leaves ret true, so the object is then treated as detached.
            if (cms.toASN1Structure().getContent() != null)
                ret = false;
            else
                ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public byte[] getEncoded() {
        try {
            // Requests garbage collection before producing the DER bytes; an IOException yields
            // null.
            System.gc();
            return cms.toASN1Structure().getEncoded("DER");
        } catch (IOException e) {
            return null;
        }

    }

}
