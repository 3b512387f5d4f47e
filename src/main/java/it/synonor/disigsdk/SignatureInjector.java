/*
 * Rebuilds a parsed SignedData with replacement encapsulated content. The constructor keeps the
 * object and its current content when it is not detached, and setSignature swaps in new bytes.
 * encode copies the digest algorithms, certificates, CRLs and signer infos from the original into
 * a fresh signed-data ContentInfo.
 */
package it.synonor.disigsdk;

import java.io.IOException;

import org.spongycastle.asn1.DEROctetString;

class SignatureInjector {
       private SignedData cms;
       private byte[] signature;

    public SignatureInjector(SignedData sd) {
        cms = sd;
        try {
            if(!sd.isDetached()) signature = sd.getContent();
        } catch (Exception ignored) { }
    }

    public void setSignature(byte[] signed) {
        signature = signed;
    }

    public byte[] encode() {
        org.spongycastle.asn1.cms.SignedData prev = org.spongycastle.asn1.cms.SignedData.getInstance(cms.getCms().toASN1Structure().getContent());
        // A null signature produces a ContentInfo with no content, so the encoded result is
        // detached.
        org.spongycastle.asn1.cms.ContentInfo ci = new org.spongycastle.asn1.cms.ContentInfo(org.spongycastle.asn1.cms.CMSObjectIdentifiers.data, signature != null ? new DEROctetString(signature) : null);
        org.spongycastle.asn1.cms.SignedData signSeq = new org.spongycastle.asn1.cms.SignedData(prev.getDigestAlgorithms(), ci, prev.getCertificates(), prev.getCRLs(), prev.getSignerInfos());
        org.spongycastle.asn1.ASN1Object tmp = new org.spongycastle.asn1.cms.ContentInfo(org.spongycastle.asn1.cms.CMSObjectIdentifiers.signedData, signSeq);

        try {
            return tmp.getEncoded();
        } catch (IOException e) {
            // An encoding failure returns null instead of throwing.
            return null;
        }
    }
}
