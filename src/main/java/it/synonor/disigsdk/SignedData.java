package it.synonor.disigsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.spongycastle.asn1.a2.y;
import org.spongycastle.cms.l0;
import org.spongycastle.cms.m0;

public class SignedData {
   private org.spongycastle.cms.k cms;

    private SignedData() {
    }

    /**
     * Accepts DER, PEM or Base64 bytes. Any failure, including null or empty input, ends in the
     * same SignatureException code.
     */
    public static SignedData parse(byte[] encoded) throws SignatureException {
        try {
            // se in pem lo trasforma in der
            if(encoded[0]!=0x30) { // non è in der
                try{
                    org.spongycastle.util.io.pem.c_2 pemReader = new org.spongycastle.util.io.pem.c_2(new StringReader(new String(encoded)));
                    encoded = pemReader.b().a();
                    pemReader.close();
                }catch (Exception e){
                    encoded = org.spongycastle.util.encoders.a_2.b(encoded);
                }
            }
            return wrap(new org.spongycastle.cms.k(encoded));
        } catch (Exception e) {
            throw new SignatureException(-2130706266L);
        }
    }

    static SignedData wrap(org.spongycastle.cms.k cms) {
        SignedData sd = new SignedData();
        sd.cms = cms;

        return sd;
    }

    public static SignedData fromContentInfo(org.spongycastle.asn1.a2.f_2 ci) throws SignatureException {
        try {
            return wrap(new org.spongycastle.cms.k(ci));
        } catch (Exception e) {
            throw new SignatureException(-2130706266L);
        }
    }

    public static SignedData read(InputStream in) throws SignatureException {
        SignedData sd = null;
        try {
            sd = wrap(new org.spongycastle.cms.k(in));
        } catch (Exception e) {
            e.printStackTrace();
            throw new SignatureException(-2130706266L);
        }
        return sd;
    }

    org.spongycastle.util.g_2 getDigests() {
        return cms.a();
    }

    public byte[] getContent() {
        // Returns null whenever isDetached() reports true, so callers must handle null.
        if (this.isDetached()) return null;
        y sd = y.r(cms.d().k());
        org.spongycastle.asn1.n octets = ((org.spongycastle.asn1.n) sd.q().k());
        return octets.u();
    }

    org.spongycastle.cms.k getCms() {
        return cms;
    }

    public SignatureInfo getSignerInfo(int idx) {
        m0 signerInfos = cms.c();
        // idx follows the iteration order of the signer collection; an index out of range throws
        // ArrayIndexOutOfBoundsException.
        return new SignatureInfo(this, (l0) signerInfos.c().toArray()[idx]);
    }

    public int getSignerCount() {
        return cms.c().size();
    }

    public boolean isDetached() {
        // Starts as detached: if reading the content throws, the exception is swallowed and true
        // is returned.
        boolean ret = true;

        try {
            if (cms.d().k() != null)
                ret = false;
            else
                ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public byte[] getEncoded() {
        try {
            System.gc();
            // Returns null if encoding fails.
            return cms.d().j("DER");
        } catch (IOException e) {
            return null;
        }

    }

}
