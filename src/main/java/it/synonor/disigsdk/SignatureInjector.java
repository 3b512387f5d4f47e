package it.synonor.disigsdk;

import java.io.IOException;

import org.spongycastle.asn1.a2.y;
import org.spongycastle.asn1.w0;

/**
 * Re-encodes sd with every other field kept and the content replaced by signature.
 */
class SignatureInjector {
       private SignedData cms;
       private byte[] signature;

    public SignatureInjector(SignedData sd) {
        cms = sd;
        try {
            // Starts from sd's current content. It stays null if sd is detached or reading fails.
            if(!sd.isDetached()) signature = sd.getContent();
        } catch (Exception ignored) { }
    }

    public void setSignature(byte[] signed) {
        signature = signed;
    }

    public byte[] encode() {
        y prev = y.r(cms.getCms().d().k());
        // A null signature yields a structure with no content.
        org.spongycastle.asn1.a2.f_2 ci = new org.spongycastle.asn1.a2.f_2(org.spongycastle.asn1.a2.e_2.f, signature != null ? new w0(signature) : null);
        y signSeq = new y(prev.p(), ci, prev.o(), prev.n(), prev.s());
        org.spongycastle.asn1.l tmp = new org.spongycastle.asn1.a2.f_2(org.spongycastle.asn1.a2.e_2.g, signSeq);

        try {
            return tmp.i();
        } catch (IOException e) {
            return null;
        }
    }
}
